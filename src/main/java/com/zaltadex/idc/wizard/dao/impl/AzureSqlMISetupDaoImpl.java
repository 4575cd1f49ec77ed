/*
 * Adapts the SQL Server setup DAO to Azure SQL Managed Instance by overriding database, login and
 * user creation and removal with plainer T-SQL. createDatabase uses the platform defaults and
 * ignores the file paths and size flag. The user methods switch to the target database with
 * setCurrentDatabase, run the statement, then switch back to originalDatabase. Names are
 * bracket-escaped and the password is quote-escaped with private helpers.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;

/**
 * Azure SQL Managed Instance DAO
 * for MSSQL Wizard
 */

public class AzureSqlMISetupDaoImpl extends SQLServerSetupDaoImpl {
    @Override
    public void createDatabase(String databaseName, String filePath, String logsPath, boolean unlimitedSize) {
        // filePath, logsPath and unlimitedSize are not used; only the bracketed database name is
        // sent.
        getJdbcTemplate().execute("CREATE DATABASE [" + escapeIdentifier(databaseName) + ']');
    }

    @Override
    public void createLogin(String loginName, String password, String defaultDatabase, DatabaseVersion dataSourceType) {
        // Turns off password expiration and policy checks for the new login; dataSourceType is not
        // used.
        String compatibleLoginSQL = "CREATE LOGIN [" + escapeIdentifier(loginName) + "] WITH PASSWORD=N'" + escapeLiteral(password) + "', DEFAULT_DATABASE=[" + escapeIdentifier(defaultDatabase) + "], CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF";
        getJdbcTemplate().execute(compatibleLoginSQL);
    }

    @Override
    public void dropLogin(String login, DatabaseVersion dataSourceType) {
        String sql = "DROP LOGIN [" + escapeIdentifier(login) + ']';
        getJdbcTemplate().execute(sql);
    }

    @Override
    public void createDatabaseUser(String databaseName, String loginName, String userName, String schemaName, String originalDatabase, DatabaseVersion dataSourceType, String password) {
        // The CREATE USER runs in databaseName. The switch back to originalDatabase happens only
        // after the update returns, so if the statement throws, the connection stays on
        // databaseName.
        setCurrentDatabase(databaseName);
        String createDatabaseUserSql = "CREATE USER [" + escapeIdentifier(userName) + "] FOR LOGIN [" + escapeIdentifier(loginName) + "] WITH DEFAULT_SCHEMA = [" + escapeIdentifier(schemaName) + "]";
        getJdbcTemplate().update(createDatabaseUserSql);
        setCurrentDatabase(originalDatabase);
    }

    @Override
    public void dropDatabaseUser(String databaseName, String userName, String originalDatabase, DatabaseVersion dataSourceType) {
        // Uses the same switch, run, and switch-back order as createDatabaseUser.
        setCurrentDatabase(databaseName);
        String sql = "DROP USER [" + escapeIdentifier(userName) + ']';
        getJdbcTemplate().update(sql);
        setCurrentDatabase(originalDatabase);
    }

    /**
     * Private copies of the bracket and quote escaping, visible only inside this class.
     */
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("]", "]]");
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
