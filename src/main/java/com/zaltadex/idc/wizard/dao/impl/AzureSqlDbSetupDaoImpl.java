/*
 * Adapts the shared SQL Server setup DAO to a single Azure SQL Database, where users are contained
 * in the database and not tied to server logins. Overloads that take a database name or an
 * originalDatabase ignore those arguments and delegate to the single-database methods in the base
 * class. Server roles are mapped onto database roles, and role membership is added with ALTER
 * ROLE. Server-level queries either return fixed answers (isSysAdmin(), isServerRoleMember,
 * getMachineName) or throw UnsupportedOperationException, so callers must avoid the login, file,
 * database-list and server-permission methods on this platform.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabase;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerLogins;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerTable;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;

/**
 * Azure SQL Database DAO
 * for MSSQL Wizard
 */

public class AzureSqlDbSetupDaoImpl extends AbstractBaseSqlServerSetupDao {
    /**
     * {1} is an escaped user name inside brackets, while the role in {0} is placed unbracketed as
     * given.
     */
    private static final String ALTER_ROLE_SQL = "ALTER ROLE {0} ADD MEMBER [{1}]";
    /**
     * The doubled quotes become single after MessageFormat, giving
     * HAS_PERMS_BY_NAME(db_name(),'DATABASE','<permission>') on the current database.
     */
    private static final String HAS_EFFECTIVE_DATABASE_PERMISSION_SQL = "select HAS_PERMS_BY_NAME(db_name(),''DATABASE'',''{0}'')";

    @Override
    public String getServerName() {
        // SERVERPROPERTY results are converted to sysname so they can be read as String.
        return getJdbcTemplate().queryForObject("select convert(sysname, serverproperty('ServerName'))", String.class);
    }

    @Override
    public String getServerCollation() {
        // An EmptyResultDataAccessException from the collation lookup becomes a null return.
        try {
            return getJdbcTemplate().queryForObject("select convert(sysname, serverproperty('collation'))", String.class);
        } catch (EmptyResultDataAccessException x) {
            return null;
        }
    }

    @Override
    public boolean isServerWindowsAuthenticationOnly() {
        // The property converted to text is read as an int; only 1 means integrated security only,
        // and anything else returns false.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select convert(sysname, serverproperty('IsIntegratedSecurityOnly'))") == 1;
    }

    @Override
    public String getMachineName() {
        // Always returns null on this platform.
        return null;
    }

    @Override
    public boolean isSysAdmin(String databaseUser) {
        // Builds the call in two steps: with a user it becomes is_srvrolemember('sysadmin',?) with
        // the user bound, otherwise is_srvrolemember('sysadmin'). Only a result of 1 returns true.
        String sysurAdminSql = "select is_srvrolemember('" + SYSADMIN_SERVER_ROLE_STR + "'";
        if (databaseUser != null) {
            sysurAdminSql += ",?)";
            return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sysurAdminSql, new Object[]{databaseUser}) == 1;
        }
        sysurAdminSql += ")";
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), sysurAdminSql) == 1;
    }

    @Override
    public void createDatabaseUser(String databaseName, String loginName, String userName, String schemaName, String originalDatabase, DatabaseVersion dataSourceType, String password) {
        // loginName, databaseName, originalDatabase and dataSourceType are ignored, and the user
        // is created with its own password instead of being mapped to a login.
        createContainedDatabaseUser(userName, password, schemaName);
    }

    @Override
    public void createDatabaseSchema(String databaseName, String schemaName, String ownerName, String originalDatabase) {
        // The databaseName and originalDatabase arguments are dropped; the schema is created in
        // the database of the current connection.
        createDatabaseSchema(schemaName, ownerName);
    }

    @Override
    public void dropDatabaseUser(String databaseName, String userName, String originalDatabase, DatabaseVersion dataSourceType) {
        // Drops the contained user in the current database; the other arguments are not used.
        dropContainedDatabaseUser(userName);
    }

    @Override
    public void addDatabaseRoleMember(String serverRole, String databaseUser) {
        // For example, role db_owner and user a]b give ALTER ROLE db_owner ADD MEMBER [a]]b].
        String sql = MessageFormat.format(ALTER_ROLE_SQL, serverRole, escapeIdentifier(databaseUser));
        getJdbcTemplate().update(sql);
    }

    @Override
    public void addServerRoleMember(String databaseUser, String serverRole, DatabaseVersion dataSourceType) {
        // The arguments are swapped into the (role, user) order of addDatabaseRoleMember, so a
        // server role is granted as a database role of the same name.
        addDatabaseRoleMember(serverRole, databaseUser);
    }

    @Override
    public void addDatabaseRoleMember(String catalog, String databaseUser, String databaseRole, String originalDatabase) {
        // catalog and originalDatabase are not used.
        addDatabaseRoleMember(databaseRole, databaseUser);
    }

    // Checks a permission effective on the current database
    private boolean hasEffectivePermission(String permissionStr) {
        // For example, "ALTER ANY USER" gives HAS_PERMS_BY_NAME(db_name(),'DATABASE','ALTER ANY
        // USER'), and only a result of 1 returns true.
        String hasEffectivePermissionSql = MessageFormat.format(HAS_EFFECTIVE_DATABASE_PERMISSION_SQL, permissionStr);
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), hasEffectivePermissionSql) == 1;
    }

    @Override
    public SQLServerLogins getLoginInfo(String aLoginName) {
        // Called on this DAO, every method from here through enableOleAutomationProcedures that
        // throws UnsupportedOperationException fails at once, without running any SQL.
        throw new UnsupportedOperationException("getLoginInfo(String) is not implemented for Azure Database.");
    }

    @Override
    public boolean isSysAdmin() {
        //no permission
        return false;
    }

    @Override
    public void setDatabaseParameter(String dbname, String propertyName, String propertyValue) {
        throw new UnsupportedOperationException("setDatabaseParameter(String. String, String) is not implemented for Azure Database.");
    }

    @Override
    public SQLServerTable[] getDatabaseTables(String aServerName) {
        throw new UnsupportedOperationException("getDatabaseTables(String) can't be implemented for Azure Database.");
    }

    @Override
    public List<SQLServerTable> getTablesInModelDatabase() {
        throw new UnsupportedOperationException("getTablesInModelDatabase() can't be implemented for Azure Database.");
    }

    @Override
    public String getDatabaseUserForLogin(String aLoginName, String aDatabaseName) {
        throw new UnsupportedOperationException("getDatabaseUserForLogin(String, String) can't be implemented for Azure Database.");
    }

    @Override
    public String getLoginForDatabaseUser(String aDatabaseName, String aUserName) {
        throw new UnsupportedOperationException("getLoginForDatabaseUser(String, String) can't be implemented for Azure Database.");
    }

    @Override
    public SQLServerDatabase[] getDatabases() {
        throw new UnsupportedOperationException("getDatabases() can't be implemented for Azure Database.");
    }

    @Override
    public boolean databaseExists(String databaseName) {
        throw new UnsupportedOperationException("databaseExists(String) can't be implemented for Azure Database.");
    }

    @Override
    public void createDatabase(String databaseName, String filePath, String logsPath, boolean unlimitedSize) {
        throw new UnsupportedOperationException("createDatabase(String, String, String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public void dropDatabase(String databaseName) {
        throw new UnsupportedOperationException("dropDatabase(String) can't be implemented for Azure Database.");
    }

    @Override
    public boolean fileExists(String filePath) {
        throw new UnsupportedOperationException("fileExists(String) can't be implemented for Azure Database.");
    }

    @Override
    public boolean isExistingLogin(String loginName) {
        throw new UnsupportedOperationException("isExistingLogin(String) is nto implemented for Azure Database, use AbstractBaseSqlServerSetupDao#isExistingUser instead.");
    }

    @Override
    public void createLogin(String loginName, String password, String defaultDatabase, DatabaseVersion dataSourceType) {
        throw new UnsupportedOperationException("createLogin(String, String, String, DatabaseVersion) can't be implemented for Azure Database.");
    }

    @Override
    public void dropLogin(String login, DatabaseVersion dataSourceType) {
        throw new UnsupportedOperationException("dropLogin(String, DatabaseVersion) can't be implemented for Azure Database.");
    }

    /**
     * Answered only from the current database's sysusers through the single-argument overload.
     */
    @Override
    public boolean isExistingUser(String databaseName, String databaseUser) {
        //For Azure database databaseName is redundant
        return isExistingUser(databaseUser);
    }

    @Override
    public boolean isSchemaInDatabase(String databaseName, String schemaName) {
        // Checks sys.schemas of the current connection's database only.
        return isSchemaInDatabase(schemaName);
    }

    @Override
    public boolean isServerRoleMember(String serverRole) {
        // Both server-role overloads return false for any role and user without querying.
        return false;
    }

    @Override
    public boolean isServerRoleMember(String serverRole, String databaseUser) {
        return false;
    }

    @Override
    public boolean isDatabaseRoleMember(String databaseName, String databaseUser, String databaseRole, String originalDatabase) {
        throw new UnsupportedOperationException("isDatabaseRoleMember(String, String, String, String) is not implemented for Azure Database.");
    }

    @Override
    public boolean grantViewServerStateToUser(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("grantViewServerStateToUser(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public boolean hasViewServerStatePermission(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("hasViewServerStatePermission(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public boolean grantViewAnyDefinitionToUser(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("grantViewAnyDefinitionToUser(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public boolean hasViewAnyDefinitionPermission(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("hasViewAnyDefinitionPermission(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public boolean grantViewAnyDatabaseToUser(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("grantViewAnyDatabaseToUser(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public boolean hasViewAnyDatabasePermission(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("hasViewAnyDatabasePermission(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public boolean hasAlterAnyLoginPermission(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("hasAlterAnyLoginPermission(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public boolean hasAlterAnyUserPermission(String userName, boolean withGrantRights) {
        throw new UnsupportedOperationException("hasAlterAnyUserPermission(String, boolean) can't be implemented for Azure Database.");
    }

    @Override
    public void enableOleAutomationProcedures() {
        throw new UnsupportedOperationException("enableOleAutomationProcedures() can't be implemented for Azure Database.");
    }

    /**
     * Looks up the named principal in sys.database_principals and compares its authentication_type
     * to 2; every other value returns false.
     */
    public boolean isContainedDatabaseUser(String userName) {
        // contained database users => type 2
        return 2 == SpringJdbcUtils.queryForInt(
                getJdbcTemplate(),
                "SELECT authentication_type FROM sys.database_principals WHERE name = ?",
                new Object[]{userName});
    }

    /**
     * A private copy of the base class helper, which is private there and not inherited, with the
     * same ] doubling.
     */
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("]", "]]");
    }
}
