/*
 * Runs the MariaDB-side SQL for a setup wizard. It creates and drops accounts, grants monitoring
 * and explain privileges, checks an account's privileges through INFORMATION_SCHEMA, and creates,
 * alters or drops databases. Every statement goes through the JdbcTemplate inherited from
 * ThreadLocalDataSourceDao, so the work runs as whatever connection that template holds. User and
 * host values are escaped with escapeSqlLiteral and placed into MessageFormat patterns. When no
 * host is given, create, drop and grant paths take it from USER(), while privilege checks take it
 * from CURRENT_USER(). Lookups catch data access failures and answer false, an empty map or an
 * empty string, whereas create, drop, alter and grant calls let exceptions reach the caller.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.MariaDBSetupDao;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class MariaDBSetupDaoImpl extends ThreadLocalDataSourceDao implements MariaDBSetupDao {

    private final Logger localLogger = LoggerFactory.getLogger(getClass());

    /**
     * In a MessageFormat pattern each doubled quote becomes one literal quote, so user alice, host
     * % and password pw give CREATE USER 'alice'@'%' IDENTIFIED BY 'pw'. The arguments must
     * already be escaped, because they land inside SQL string literals.
     */
    static final String CREATE_USER_PATTERN_SQL = "CREATE USER ''{0}''@''{1}'' IDENTIFIED BY ''{2}''";
    /**
     * Same quoting rules as the create pattern, with no password argument.
     */
    static final String DROP_USER_PATTERN_SQL = "DROP USER ''{0}''@''{1}''";

    @Override
    public String getMachineName() {
        // @@HOSTNAME is the host name of the machine the server runs on; a failed query is not
        // caught and reaches the caller.
        String sql = "SELECT @@HOSTNAME";
        return getJdbcTemplate().queryForObject(sql, String.class);
    }

    @Override
    public String getServerName() {
        // Returns null on every call without querying the server.
        return null;
    }

    @Override
    public String getGlobalVariable(String variableName) {
        // variableName is substituted unescaped and unquoted, so it must be a bare variable name;
        // for example max_connections gives SELECT @@GLOBAL.max_connections.
        String pattern = "SELECT @@GLOBAL.{0}";
        String sql = MessageFormat.format(pattern, variableName);

        try {
            return getJdbcTemplate().queryForObject(sql, String.class);
        } catch (DataAccessException e) {
            localLogger.debug("The MariaDB global variable {} was not found.", sql, e);
            // An unknown variable makes the server reject the query; the failure is logged at
            // debug level and an empty string, not null, is returned.
            return "";
        }
    }

    @Override
    public String getUUID() {
        String sql = "SELECT @@GLOBAL.SERVER_UUID";
        try {
            return getJdbcTemplate().queryForObject(sql, String.class);
        } catch (DataAccessException e) {
            localLogger.debug("The MariaDB global variable SERVER_UUID could not be retrieved.");
            // Any DataAccessException, such as a server lacking this variable, yields an empty
            // string rather than null.
            return "";
        }
    }

    @Override
    public void createDatabaseUser(String user, String host, String password, DatabaseVersion version) {

        // A null or empty host falls back to the host part of USER(), so the account is created
        // for the address this connection came from.
        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }

        // Each value is escaped before formatting; a password such as it's becomes it''s inside
        // the literal, which the server reads back as it's.
        String sql = MessageFormat.format(CREATE_USER_PATTERN_SQL, escapeSqlLiteral(user), escapeSqlLiteral(host),
                escapeSqlLiteral(password));
        // Failures, for example an account that already exists, are not caught here.
        getJdbcTemplate().execute(sql);
    }

    @Override
    public void dropDatabaseUser(String user, String host, DatabaseVersion version) {

        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }

        // Host resolution matches createDatabaseUser, so an account created without a host is
        // dropped from the same connection origin.
        String sql = MessageFormat.format(DROP_USER_PATTERN_SQL, escapeSqlLiteral(user), escapeSqlLiteral(host));
        getJdbcTemplate().execute(sql);
    }

    @Override
    public void grantMonitoringPrivilegesToUser(String user, String host, DatabaseVersion version) {

        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }

        String objectName = "performance_schema.*";
        // PROCESS is a global privilege, so it goes on *.* while SELECT and UPDATE are limited to
        // performance_schema. The grants run one by one; if one throws, the later ones are skipped
        // and earlier ones are not undone here.
        grantProcessToUser("*.*", user, host);
        grantSelectToUser(objectName, user, host);
        grantUpdateToUser(objectName, user, host);
    }

    @Override
    public void grantExplainPrivilegesToUser(String user, String host,
            MonitoredDatabaseRegistrationProperties dbProperties, DatabaseVersion version) {

        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }

        // Each enabled option adds one grant on every database and table; with no option set no
        // statement runs.
        String objectName = "*.*";
        if (dbProperties.isMysqlEPSelectOption()) {
            grantSelectToUser(objectName, user, host);
        }
        if (dbProperties.isMysqlEPInsertOption()) {
            grantInsertToUser(objectName, user, host);
        }
        if (dbProperties.isMysqlEPUpdateOption()) {
            grantUpdateToUser(objectName, user, host);
        }
        if (dbProperties.isMysqlEPDeleteOption()) {
            grantDeleteToUser(objectName, user, host);
        }
    }

    @Override
    public boolean hasMonitoringPrivileges(String user, String host, DatabaseVersion version,
            boolean enableInstrumentation) {

        // Below 5.6.10 the performance_schema probes are skipped and only the PROCESS check
        // decides the answer.
        boolean versionSupported = (version.compareTo(new DatabaseVersion(DatabaseType.MARIADB, "5.6.10")) >= 0);
        // host may still be null or empty here; hasGlobalProcessPrivileges resolves it from
        // CURRENT_USER(). Passing false means any PROCESS grant counts, grantable or not.
        boolean hasMonitoringPrivileges = hasGlobalProcessPrivileges(user, host, version, false);
        // An older version returns the PROCESS result as it is; a missing PROCESS grant returns
        // false.
        if (!versionSupported || !hasMonitoringPrivileges) {
            return hasMonitoringPrivileges;
        }

        // When performance_schema is off or unreadable, the answer stays true on PROCESS alone and
        // no table is probed.
        if (hasMonitoringPrivileges && isPerformanceSchemaEnabled()) {
            String tableName = "performance_schema.threads";
            String waitName = "performance_schema.events_waits_current";
            String statementName = "performance_schema.events_statements_current";
            String historyTable = "performance_schema.events_statements_summary_by_digest";
            // the updates match no rows; they only test the UPDATE privilege
            String threadsUpdate = "update performance_schema.threads set instrumented='NO' where 1=2";
            String setupConsumersUpdate =
                    "update performance_schema.setup_consumers " + "set enabled='YES' where 1=2";
            String setupInstrumentsUpdate =
                    "update performance_schema.setup_instruments " + "set enabled='YES' where 1=2";

            // The probes run as this connection's own account, not as user. The first failing
            // statement jumps to the catch, skips the rest and turns the answer to false.
            try {
                getJdbcTemplate().execute("select count(*) from " + tableName);
                getJdbcTemplate().execute("select count(*) from " + waitName);
                getJdbcTemplate().execute("select count(*) from " + statementName);
                getJdbcTemplate().execute("select count(*) from " + historyTable);

                // Only when enableInstrumentation is set does the check also require UPDATE access
                // on threads, setup_consumers and setup_instruments.
                if (enableInstrumentation) {
                    getJdbcTemplate().execute(threadsUpdate);
                    getJdbcTemplate().execute(setupConsumersUpdate);
                    getJdbcTemplate().execute(setupInstrumentsUpdate);
                }
            } catch (Exception e) {
                localLogger.warn("Could not determine if user has monitoring privileges.", e);
                hasMonitoringPrivileges = false;
            }
        }

        return hasMonitoringPrivileges;

    }

    @Override
    public boolean hasGlobalSelectPrivileges(String user, String host, DatabaseVersion version,
            boolean withGrantOption) {

        // Privilege checks fall back to CURRENT_USER(), the matched account whose host may be a
        // wildcard such as %, because GRANTEE rows record the account and not the client address.
        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }
        // After MessageFormat each run of eight quotes becomes four, so the SQL reads CONCAT('''',
        // 'u', '''' '@', '''', 'h', ''''). Adjacent literals join, so user u and host % give
        // 'u'@'%', the quoted form GRANTEE holds.
        String stmtWithGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' "
                        + "AND IS_GRANTABLE=''YES'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String stmtWithNoGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' "
                        + "AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        // withGrantOption adds IS_GRANTABLE='YES', so only a grant the user may pass on is
        // counted.
        String query = null;
        if (withGrantOption) {
            query = MessageFormat.format(stmtWithGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        } else {
            query = MessageFormat.format(stmtWithNoGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        }

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup SELECT privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }
        // Exactly one matching row means the privilege is held; a count of zero or a failed query
        // yields false.
        return (count == 1);
    }

    @Override
    public boolean hasGlobalUpdatePrivileges(String user, String host, DatabaseVersion version,
            boolean withGrantOption) {

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }

        // Same lookup as hasGlobalSelectPrivileges with PRIVILEGE_TYPE UPDATE; the GRANTEE is
        // built the same way.
        String stmtWithGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' "
                        + "AND IS_GRANTABLE=''YES'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String stmtWithNoGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' "
                        + "AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String query = null;
        if (withGrantOption) {
            query = MessageFormat.format(stmtWithGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        } else {
            query = MessageFormat.format(stmtWithNoGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        }

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup UPDATE privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }
        return (count == 1);
    }

    @Override
    public boolean hasPSSelectPrivileges(String user, String host, DatabaseVersion version, boolean withGrantOption) {

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }

        // SCHEMA_PRIVILEGES holds database-level grants, so only a grant on performance_schema.*
        // matches; a global SELECT on *.* appears in USER_PRIVILEGES instead and is not counted
        // here.
        String stmtWithGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' "
                        + "AND IS_GRANTABLE=''YES'' AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  "
                        + "CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', "
                        + "''{1}'', '''''''')";
        String stmtWithNoGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' "
                        + "AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  CONCAT('''''''', ''{0}'', "
                        + "'''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String query = null;
        if (withGrantOption) {
            query = MessageFormat.format(stmtWithGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        } else {
            query = MessageFormat.format(stmtWithNoGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        }

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup SELECT privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }
        return (count == 1);
    }

    @Override
    public boolean hasPSUpdatePrivileges(String user, String host, DatabaseVersion version, boolean withGrantOption) {

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }

        // Schema-level counterpart for UPDATE; a global UPDATE grant is not seen by this query.
        String stmtWithGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' "
                        + "AND IS_GRANTABLE=''YES'' AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  "
                        + "CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', "
                        + "''{1}'', '''''''')";
        String stmtWithNoGrant =
                "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' "
                        + "AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  CONCAT('''''''', ''{0}'', "
                        + "'''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String query = null;
        if (withGrantOption) {
            query = MessageFormat.format(stmtWithGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        } else {
            query = MessageFormat.format(stmtWithNoGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        }

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup UPDATE privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }
        return (count == 1);
    }

    @Override
    public boolean hasCreateUserPrivileges(String user, String host, DatabaseVersion version) {

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }

        // This check has no grant-option variant: any CREATE USER row for the account counts.
        String stmt =
                "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''CREATE USER'' "
                        + "AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String query = MessageFormat.format(stmt, escapeSqlLiteral(user), escapeSqlLiteral(host));

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup CREATE USER privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }

        return (count == 1);
    }

    @Override
    public boolean hasGlobalProcessPrivileges(String user, String host, DatabaseVersion version,
            boolean withGrantOption) {

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }

        // With withGrantOption false, as hasMonitoringPrivileges passes, any PROCESS row counts;
        // with true only a grantable one does.
        String queryWithGrant =
                "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''PROCESS'' "
                        + "AND IS_GRANTABLE=''YES'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String queryWithNoGrant = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES "
                + "where PRIVILEGE_TYPE=''PROCESS'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String query = null;
        if (withGrantOption) {
            query = MessageFormat.format(queryWithGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        } else {
            query = MessageFormat.format(queryWithNoGrant, escapeSqlLiteral(user), escapeSqlLiteral(host));
        }

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup PROCESS privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }

        return (count == 1);
    }

    @Override
    public boolean hasCreatePrivileges(String user, String host, DatabaseVersion version) {

        if (StringUtils.isEmpty(host)) {
            host = getHostFromCurrentUser();
        }

        // Only the global CREATE privilege in USER_PRIVILEGES counts; CREATE granted on a single
        // database is not found by this query.
        String stmt = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''CREATE'' "
                + "AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String query = MessageFormat.format(stmt, escapeSqlLiteral(user), escapeSqlLiteral(host));

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup CREATE privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }

        return (count == 1);
    }

    @Override
    public boolean hasDropPrivileges(String user, String host, DatabaseVersion version) {

        if (StringUtils.isEmpty(host)) {
            host = getHostFromCurrentUser();
        }

        // As with CREATE, only a global DROP grant is found; database-level DROP grants are not
        // counted.
        String stmt = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''DROP'' "
                + "AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        String query = MessageFormat.format(stmt, escapeSqlLiteral(user), escapeSqlLiteral(host));

        int count = 0;
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), query);
        } catch (DataAccessException e) {
            localLogger.warn("Failed to lookup DROP privileges for user:  '{}'.  Message={}", user,
                    e.getLocalizedMessage());
        }

        return (count == 1);
    }

    @Override
    public String getHostFromUser() {
        return getUser().split("@")[1];
    }

    @Override
    public String getHostFromCurrentUser() {
        // CURRENT_USER() returns the matched account, such as monitor@%, which gives %, the host
        // form under which grants are recorded.
        return getCurrentUser().split("@")[1];
    }

    @Override
    public boolean databaseExists(String dbName) {
        // Loads every schema name and matches in Java; List.contains uses equals, so the match is
        // exact and case-sensitive.
        String getDatabaseNamesSql = "SELECT DISTINCT(SCHEMA_NAME) FROM INFORMATION_SCHEMA.SCHEMATA";
        final List<String> databaseNames = new ArrayList<String>();
        try {
            getJdbcTemplate().query(getDatabaseNamesSql, new RowCallbackHandler() {

                @Override
                public void processRow(ResultSet rs) throws SQLException {
                    databaseNames.add(rs.getString(1));
                }
            });
        } catch (Exception e) {
            // A failed query is logged and leaves only the names read so far, usually none, so the
            // answer is then false.
            localLogger.warn("Error retrieving MariaDB database names. {}", e.getLocalizedMessage());
        }
        return databaseNames.contains(dbName);
    }

    @Override
    public void createDatabase(String dbName) {
        // dbName goes in as an unquoted identifier, so it must be a valid bare name; the new
        // database defaults to utf8 with utf8_unicode_ci.
        String pattern = "CREATE DATABASE {0} CHARACTER SET utf8 COLLATE utf8_unicode_ci";
        String sql = MessageFormat.format(pattern, dbName);
        getJdbcTemplate().execute(sql);
    }

    @Override
    public void alterDatabaseSetUTF8(String dbName) {
        // Changes the database defaults used by tables created later; existing tables keep their
        // character set.
        String pattern = "ALTER DATABASE {0} CHARACTER SET utf8 COLLATE utf8_unicode_ci";
        String sql = MessageFormat.format(pattern, dbName);
        getJdbcTemplate().execute(sql);
    }

    @Override
    public void dropDatabase(String dbName) {
        // IF EXISTS makes dropping a missing database a no-op instead of an error.
        String pattern = "DROP DATABASE IF EXISTS {0}";
        String sql = MessageFormat.format(pattern, dbName);
        getJdbcTemplate().execute(sql);
    }

    @Override
    public Map<String, Object> getDatabaseSettings() {
        Map<String, Object> settings = new HashMap<String, Object>();
        // queryForMap needs exactly one row, the InnoDB row of ENGINES, which gives the keys
        // INNODB_SUPPORT and FILE_PER_TABLE.
        String sql = "select SUPPORT as INNODB_SUPPORT, " + "@@GLOBAL.innodb_file_per_table as FILE_PER_TABLE "
                + "from information_schema.ENGINES where ENGINE = 'InnoDB'";

        try {
            // Any DataAccessException, including a missing or repeated InnoDB row, leaves the
            // empty map, so callers must treat missing keys as unknown.
            settings = getJdbcTemplate().queryForMap(sql);
        } catch (DataAccessException e) {
            if (localLogger.isTraceEnabled()) {
                localLogger.error("Error retrieving database options for repository database.", e);
            }
        }
        return settings;
    }

    private void grantSelectToUser(String objectName, String user, String host) {
        // objectName is an object spec such as *.* or performance_schema.* and is inserted
        // unescaped; only user and host sit inside string literals and are escaped.
        String pattern = "GRANT SELECT ON {0} TO ''{1}''@''{2}''";
        String sql = MessageFormat.format(pattern, objectName, escapeSqlLiteral(user), escapeSqlLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantInsertToUser(String objectName, String user, String host) {
        String pattern = "GRANT INSERT ON {0} TO ''{1}''@''{2}''";
        String sql = MessageFormat.format(pattern, objectName, escapeSqlLiteral(user), escapeSqlLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantUpdateToUser(String objectName, String user, String host) {
        String pattern = "GRANT UPDATE ON {0} TO ''{1}''@''{2}''";
        String sql = MessageFormat.format(pattern, objectName, escapeSqlLiteral(user), escapeSqlLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantDeleteToUser(String objectName, String user, String host) {
        String pattern = "GRANT DELETE ON {0} TO ''{1}''@''{2}''";
        String sql = MessageFormat.format(pattern, objectName, escapeSqlLiteral(user), escapeSqlLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantProcessToUser(String objectName, String user, String host) {
        String pattern = "GRANT PROCESS ON {0} TO ''{1}''@''{2}''";
        String sql = MessageFormat.format(pattern, objectName, escapeSqlLiteral(user), escapeSqlLiteral(host));
        getJdbcTemplate().update(sql);
    }

    /**
     * Doubles each backslash, because MariaDB reads backslashes as escapes in string literals
     * unless NO_BACKSLASH_ESCAPES is set. It then doubles each quote, so a'b\c becomes a''b\\c.
     * Null passes through, and MessageFormat then prints it as null.
     */
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private String getUser() {
        // USER() gives the name used at login plus the host the client connected from.
        String sql = "SELECT USER()";
        return getJdbcTemplate().queryForObject(sql, String.class);
    }

    private String getCurrentUser() {
        // CURRENT_USER() gives the account the server matched for this session, which can differ
        // from USER() in host or name.
        String sql = "SELECT CURRENT_USER()";
        return getJdbcTemplate().queryForObject(sql, String.class);
    }

    private boolean isPerformanceSchemaEnabled() {
        String sql = "select @@global.performance_schema";
        int performanceSchema = 0;
        try {
            performanceSchema = getJdbcTemplate().queryForObject(sql, Integer.class);
        } catch (DataAccessException e) {
            localLogger.warn("The MariaDB global variable PERFORMANCE_SCHEMA could not be retrieved.  Message={}",
                    e.getLocalizedMessage());
        }
        // The variable reads 1 when enabled; a failed read leaves 0, so the answer is then false.
        return (performanceSchema == 1);
    }
}
