/*
 * SQL Server checks covering the model database's tables, databases, users, logins and db_owner
 * membership.
 */
package com.telletix.dpa.repository.validation.sqlserver.dao;

import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerTable;

import java.util.List;

public interface SqlServerRepositoryValidationDao {

    List<SQLServerTable> getTablesInModelDatabase();

    boolean databaseExists(String databaseName);

    boolean userExists(String userName);

    List<SQLServerTable> getDatabaseTables(String databaseName);

    boolean isDbOwner(String databaseName);

    boolean loginExists(String loginName);

}
