/*
 * The four kinds of dimension that the other types key their id maps by.
 */
package com.telletix.dpa.findsql.domain;

public enum FindSqlDimension {
    PROGRAM,
    MACHINE,
    DB_USER,
    DATABASE
}
