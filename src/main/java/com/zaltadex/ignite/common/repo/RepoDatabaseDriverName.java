/*
 * Four driver name constants, with no fields or behaviour attached.
 */
package com.zaltadex.ignite.common.repo;

public enum RepoDatabaseDriverName
{
    SQLServerDriver,
    OracleDriver,
    MySQLDriver,
    AzureSQLDriver;
}
