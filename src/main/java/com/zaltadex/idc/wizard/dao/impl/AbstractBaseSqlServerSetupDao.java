/*
 * Provides SQL Server setup queries and statements shared by the wizard DAOs, all run through the
 * inherited getJdbcTemplate. Lookups either bind values as JDBC parameters or fill MessageFormat
 * patterns kept in the constants below. DDL and DCL methods build T-SQL text: names go in square
 * brackets after escapeIdentifier, and string literals go in quotes after escapeLiteral.
 * Repository lookups read the CONPRM table in the caller's repository and schema, and turn a
 * missing row into 0 or null. Subclasses override methods such as addDatabaseRoleMember where the
 * platform needs different syntax.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.AgListener;
import com.zaltadex.idc.wizard.dao.BaseSQLServerSetupDao;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.text.MessageFormat;
import java.util.List;

import org.springframework.dao.EmptyResultDataAccessException;

public abstract class AbstractBaseSqlServerSetupDao extends ThreadLocalDataSourceDao implements BaseSQLServerSetupDao {

    /**
     * Role names passed to the role-membership checks; db_owner is the role that isDbOwner asks
     * about.
     */
    public static final String PROCESSADMIN_SERVER_ROLE_STR = "processadmin";
    public static final String SYSADMIN_SERVER_ROLE_STR = "sysadmin";
    public static final String DB_OWNER_DATABASE_ROLE_STR = "db_owner";

    /**
     * Permission names placed into the {0} slot of the GRANT patterns by subclasses through
     * grantViewToUser.
     */
    protected static final String VIEW_SERVER_STATE_STR = "VIEW SERVER STATE";
    protected static final String VIEW_ANY_DEFINITION_STR = "VIEW ANY DEFINITION";
    protected static final String VIEW_ANY_DATABASE_STR = "VIEW ANY DATABASE";
    protected static final String ALTER_ANY_LOGIN_STR = "ALTER ANY LOGIN";
    protected static final String ALTER_ANY_USER_STR = "ALTER ANY USER";

    protected static final String GRANT_WITH_GRANT_OPTION_STR = "GRANT_WITH_GRANT_OPTION";
    protected static final String GRANT_STR = "GRANT";
    /**
     * MessageFormat patterns with no quote characters, so {0} and {1} are filled as written; the
     * caller supplies {1} already escaped.
     */
    protected static final String GRANT_VIEW_PATTERN_SQL = GRANT_STR + " {0} TO [{1}]";
    protected static final String GRANT_VIEW_PATTERN_WITH_GRANT_SQL = GRANT_STR + " {0} TO [{1}] WITH GRANT OPTION";
    /**
     * The table name in {0} is inserted as given, so it must already be a valid, qualified object
     * name.
     */
    protected static final String GRANT_SELECT_PATTERN_SQL = GRANT_STR + " SELECT ON {0} TO [{1}]";

    /**
     * The doubled quotes become single quotes after MessageFormat.format, so 'sysadmin' produces
     * SELECT IS_SRVROLEMEMBER('sysadmin').
     */
    protected static final String IS_SERVER_ROLE_MEMBER_SQL = "SELECT IS_SRVROLEMEMBER(''{0}'')";
    protected static final String IS_SERVER_ROLE_MEMBER_FOR_LOGIN_SQL = "SELECT IS_SRVROLEMEMBER(''{0}'', ''{1}'')";
    /**
     * Run directly rather than through MessageFormat, which is why its quotes are single.
     */
    protected static final String USER_TABLE_COUNT = "SELECT COUNT(*) FROM sys.tables WHERE type = 'U'";
    /**
     * For example, propertyName "Collation" yields SELECT
     * convert(nvarchar(255),DATABASEPROPERTYEX(DB_NAME(), N'Collation')).
     */
    protected static final String GET_CURRENT_DATABASE_PROPERTY = "SELECT convert(nvarchar(255),DATABASEPROPERTYEX(DB_NAME(), N''{0}''))";

    @Override
    public boolean isDbOwner() {
        return isDatabaseRoleMember(AbstractBaseSqlServerSetupDao.DB_OWNER_DATABASE_ROLE_STR);
    }

    @Override
    public int getRepositoryVersion(String repositoryName, String schemaName) {
        // The database and schema are concatenated into a three-part name, and the key
        // P='RepoVersion' selects the row.
        String stringVersion = "select V from " + repositoryName + '.' + schemaName + ".CONPRM with (NOLOCK) where P = 'RepoVersion'";
        try {
            // A V of "12" returns 12. A non-numeric or null V makes parseInt throw
            // NumberFormatException, and a missing row throws EmptyResultDataAccessException; both
            // cases return 0.
            return Integer.parseInt(getJdbcTemplate().queryForObject(stringVersion, String.class));
        } catch (NumberFormatException | EmptyResultDataAccessException x) {
            return 0;
        }
    }

    @Override
    public String getRepositoryCreationStatus(String repositoryName, String schemaName) {
        // Same CONPRM lookup as the version query, but the value is returned as text, and null
        // means no row exists.
        String creationStatus = "select V from " + repositoryName + '.' + schemaName + ".CONPRM with (NOLOCK) where P = 'REPO_CREATION_STATUS'";
        try {
            return getJdbcTemplate().queryForObject(creationStatus, String.class);
        } catch (EmptyResultDataAccessException x) {
            return null;
        }
    }

    @Override
    public boolean isExistingUser(String databaseUser) {
        // Counts matching rows in the sysusers compatibility view, so any count above zero means
        // the user exists.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), "select count(*) from sysusers where name = ?", new Object[]{databaseUser}) > 0;
    }

    @Override
    public void createContainedDatabaseUser(String userName, String password, String defaultSchema) {
        // The name and schema have ] doubled so they stay inside the brackets, and the password
        // has ' doubled inside the N'...' literal.
        String createUserSql = "CREATE USER [" + escapeIdentifier(userName) + "] WITH PASSWORD=N'" + escapeLiteral(password) + "', DEFAULT_SCHEMA = [" + escapeIdentifier(defaultSchema) + "]";
        getJdbcTemplate().execute(createUserSql);
    }

    @Override
    public void dropContainedDatabaseUser(String userName) {
        String dropUserSql = "DROP USER [" + escapeIdentifier(userName) + "]";
        getJdbcTemplate().execute(dropUserSql);
    }

    @Override
    public boolean isSchemaInDatabase(String schemaName) {
        String schemaExistsSql = "select count(*) from sys.schemas with (NOLOCK) where name=?";
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), schemaExistsSql, new Object[]{schemaName}) > 0;
    }

    @Override
    public boolean isSchemaInDatabaseForUser(String schemaName, String ownerName) {
        // USER_ID(ownerName) turns the owner into a principal id, so a schema that exists under
        // another owner counts as absent.
        String schemaOwnerSql = "select count(*) from sys.schemas with (NOLOCK) where name=? AND principal_id = USER_ID(?)";
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), schemaOwnerSql, new Object[]{schemaName, ownerName}) > 0;
    }

    @Override
    public void createDatabaseSchema(String schemaName, String ownerName) {
        String createSchemaSql = "CREATE SCHEMA [" + escapeIdentifier(schemaName) + "] AUTHORIZATION [" + escapeIdentifier(ownerName) + "]";
        getJdbcTemplate().execute(createSchemaSql);
    }

    @Override
    public void setDefaultSchemaForUser(String userName, String schemaName) {
        String setSchemaSql = "ALTER USER [" + escapeIdentifier(userName) + "] WITH DEFAULT_SCHEMA = [" + escapeIdentifier(schemaName) + "]";
        getJdbcTemplate().execute(setSchemaSql);
    }


    @Override
    public boolean isDatabaseRoleMember(String databaseRole) {
        // With one argument, is_rolemember checks the current connection's user; only a result
        // above zero counts as membership.
        String isRoleMemberSql = "select is_rolemember( ? )";
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), isRoleMemberSql, new Object[]{databaseRole}) > 0;
    }

    @Override
    public boolean isDatabaseRoleMember(String databaseUser, String databaseRole) {
        String isRoleMemberForUserSql = "select is_rolemember( ?, ? )"; //paramters are reverse
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), isRoleMemberForUserSql, new Object[]{databaseRole, databaseUser}) > 0;
    }

    @Override
    public void addDatabaseRoleMember(String databaseRole, String databaseUser) {
        // Runs sp_addrolemember with both values as quoted literals. The Azure SQL Database
        // subclass overrides this with ALTER ROLE.
        String sql = "sp_addrolemember '" + escapeLiteral(databaseRole) + "','" + escapeLiteral(databaseUser) + "'";
        getJdbcTemplate().update(sql);
    }

    @Override
    public String getCurrentUser() {
        return getJdbcTemplate().queryForObject("select current_user", String.class);
    }

    @Override
    public void grantSelectToUser(String tableName, String userName) {
        // Only the user name is escaped; the table name goes in verbatim.
        String sql = MessageFormat.format(GRANT_SELECT_PATTERN_SQL, tableName, escapeIdentifier(userName));
        getJdbcTemplate().update(sql);
    }

    /**
     * Chooses between the plain and WITH GRANT OPTION patterns, then executes the resulting GRANT.
     * grantPermission is placed as written, which suits the fixed permission constants.
     */
    protected void grantViewToUser(String grantPermission, String userName, boolean withGrantRights) {
        String sql;
        if (withGrantRights) {
            sql = MessageFormat.format(GRANT_VIEW_PATTERN_WITH_GRANT_SQL, grantPermission, escapeIdentifier(userName));
        } else {
            sql = MessageFormat.format(GRANT_VIEW_PATTERN_SQL, grantPermission, escapeIdentifier(userName));
        }
        getJdbcTemplate().update(sql);
    }

    @Override
    public Integer getNumberOfUserTablesInDatbase() {
        // The int from SpringJdbcUtils is autoboxed into the Integer return type.
        return SpringJdbcUtils.queryForInt(getJdbcTemplate(), USER_TABLE_COUNT);
    }

    @Override
    public String getGetCurrentDatabaseProperty(String propertyName) {
        // propertyName lands inside an N'...' literal through the pattern, without quote escaping.
        String getCurrentDatabasePropertySql = MessageFormat.format(GET_CURRENT_DATABASE_PROPERTY, propertyName);
        return getJdbcTemplate().queryForObject(getCurrentDatabasePropertySql, String.class);
    }

    @Override
    public String getDatabaseVersion() {
        return getJdbcTemplate().queryForObject("SELECT @@version", String.class);
    }

    @Override
    public SqlServerEngineEdition getDatabaseEngineEdition() {
        // The edition is read as text and then requested as an Integer, and that number is handed
        // to SqlServerEngineEdition.fromInt.
        return SqlServerEngineEdition.fromInt(getJdbcTemplate().queryForObject("select CONVERT(nvarchar(128), SERVERPROPERTY('EngineEdition'))",
                Integer.class));
    }

    @Override
    public List<AgListener> getAgListenerList(AbstractWizardPropertyBean wizardPropertyBean) {
        String queryBegin = "select ag.name ag_name, agl.dns_name, agl.port, agip.ip_address ";
        // The left joins keep availability groups that have no listener, leaving dns_name, port
        // and ip_address null. A listener with several IP addresses produces one row per address.
        String queryEnd = "from sys.availability_groups ag "
                + "left join sys.availability_group_listeners agl on ag.group_id=agl.group_id "
                + "left join sys.availability_group_listener_ip_addresses agip on agl.listener_id=agip.listener_id";
        String version;
        // The optional column starts with a comma and ends with a space so it fits between
        // ip_address and "from".
        if (wizardPropertyBean.isDistributedAGsSupportedForVersion()) {
            version = ", ag.Is_Distributed ";
        } else {
            version = "";
        }
        String query = queryBegin + version + queryEnd;
        // The row mapper checks the same flag as the query builder, so Is_Distributed is read only
        // when it was selected; the two checks must stay in step.
        return getJdbcTemplate().query(query, (rs, rowNum) -> {
            String dnsName = rs.getString("dns_name");
            String agName = rs.getString("ag_name");
            String port = rs.getString("port");
            String ipAddress = rs.getString("ip_address");
            boolean isDistributed = false;
            if (wizardPropertyBean.isDistributedAGsSupportedForVersion()) {
                // getInt returns 0 for a SQL NULL, so a null flag maps to false, as does any value
                // other than 1.
                isDistributed = (rs.getInt("Is_Distributed") == 1);
            }
            return new AgListener(dnsName, agName, port, ipAddress, isDistributed);
        });
    }

    /**
     * Doubles each ] so a name stays inside [ ] brackets, e.g. a]b becomes [a]]b]; null passes
     * through.
     */
    private static String escapeIdentifier(String name) {
        return name == null ? null : name.replace("]", "]]");
    }

    /**
     * Doubles each single quote for use inside a T-SQL string literal, e.g. O'Neil becomes
     * O''Neil; null passes through.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
