/*
 * Manages MySQL accounts, grants and databases for a setup wizard by building SQL text with
 * MessageFormat and running it through the JdbcTemplate from getJdbcTemplate. Values placed inside
 * quoted literals pass through escapeStringLiteral first, and database names inside backticks pass
 * through escapeIdentifier. When a caller gives no host, the methods that create, drop or grant
 * use the host part of USER(), while the privilege checks use the host part of CURRENT_USER(). The
 * privilege checks count matching INFORMATION_SCHEMA rows and report false when that count query
 * fails. Statements that change accounts, grants or databases let exceptions propagate.
 */
package com.zaltadex.idc.wizard.dao.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.MySQLSetupDao;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.sqlserver.DatabaseState;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.core.utils.SpringJdbcUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * MySQL implementation of the MySQLSetupDao.
 *
 */
public class MySQLSetupDaoImpl extends ThreadLocalDataSourceDao implements MySQLSetupDao {

    /**
     * Named after the runtime class, so a subclass logs under its own name.
     */
    private final Logger localLogger = LoggerFactory.getLogger(this.getClass());

    /**
     * MessageFormat turns each doubled quote in the pattern into one quote, so the arguments bob,
     * % and pw give CREATE USER 'bob'@'%' IDENTIFIED BY 'pw'. MessageFormat does not alter
     * argument text, so the arguments must be escaped before formatting.
     */
    static final String CREATE_USER_PATTERN_SQL = "CREATE USER ''{0}''@''{1}'' IDENTIFIED BY ''{2}''";

    /**
     * Uses the same quoting as the create pattern, so bob and localhost give DROP USER
     * 'bob'@'localhost'.
     */
    static final String DROP_USER_PATTERN_SQL = "DROP USER ''{0}''@''{1}''";

    /**
     * NamedParameterJdbcTemplate expands each list parameter into one placeholder per element.
     * STATISTICS returns one row per column of each index, so a two-column index yields two rows.
     */
    private static final String TABLE_INDEXES_SQL = " SELECT TABLE_SCHEMA,TABLE_NAME,INDEX_NAME,COLUMN_NAME FROM INFORMATION_SCHEMA.STATISTICS where TABLE_SCHEMA in (:dbList) and TABLE_NAME in (:tableList) ";

    @Override
    public String getMachineName() {
        String query = "SELECT @@HOSTNAME";
        // Exceptions from this query propagate to the caller, unlike in the global-variable
        // lookups below.
        return getJdbcTemplate().queryForObject(query, String.class);
    }

    @Override
    public String getServerName() {
        // Always returns null for MySQL, so callers must handle a missing server name.
        return null;
    }

    @Override
    public String getGlobalVariable(final String column) {
        
        String query = null;

        final String patternSql = "SELECT @@GLOBAL.{0}";
        // The column is inserted as written, so max_connections yields SELECT
        // @@GLOBAL.max_connections.
        query = MessageFormat.format(patternSql, column);

       try {
            return getJdbcTemplate().queryForObject(query, String.class);
       } catch (final DataAccessException e) {
            // An unknown variable surfaces as a DataAccessException. The formatted query fills the
            // log placeholder, and the exception is logged as the throwable.
            this.localLogger.debug("The MySQL global variable {} was not found.", query, e);
       }
        // An empty string, not null, signals a variable that could not be read; getUUID below
        // follows the same convention.
        return "";
    }

    @Override
    public String getUUID() {
        final String query = "SELECT @@GLOBAL.SERVER_UUID";

        try {
            return getJdbcTemplate().queryForObject(query, String.class);
           } catch (final DataAccessException e) {
                this.localLogger.debug("The MySQL global variable SERVER_UUID could not be retrieved.");
           }
           return "";
    }

    @Override
    public void createDatabaseUser(final String userName, String host, final String password, final DatabaseVersion version) {
        
        // With no host given, this falls back to the host the current connection comes from, as
        // reported by USER().
        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }

        // Escaping happens on the arguments before formatting, so a name such as O'Brien reaches
        // the server as 'O''Brien'.
        final String userStmt = MessageFormat.format(CREATE_USER_PATTERN_SQL, escapeStringLiteral(userName), escapeStringLiteral(host), escapeStringLiteral(password));

        // Runs as a single statement, and any server error propagates as a DataAccessException.
        getJdbcTemplate().execute(userStmt);
    }

    @Override
    public void dropDatabaseUser(final String userName, String host, final DatabaseVersion version) {
        
        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }
        
        final String userStmt = MessageFormat.format(DROP_USER_PATTERN_SQL, escapeStringLiteral(userName), escapeStringLiteral(host));

        getJdbcTemplate().execute(userStmt);
    }

    @Override
    public void grantRepositoryPrivilegesToUser(final String user, final String repoDatabaseName, String host, final DatabaseVersion version) {
        
        if (StringUtils.isEmpty(host)) {
            host = getHostFromUser();
        }
        
        // Backticks quote the database name, and escapeIdentifier doubles any backtick inside it,
        // so repo`x becomes `repo``x`.
        final String patternSql = "GRANT ALL PRIVILEGES ON `{0}`.* TO ''{1}''@''{2}''";
        final String sql = MessageFormat.format(patternSql, escapeIdentifier(repoDatabaseName), escapeStringLiteral(user), escapeStringLiteral(host));
        getJdbcTemplate().update(sql);
    }

    @Override
    public void grantMonitoringPrivilegesToUser(final String user, String host, final DatabaseVersion version) {
        
        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }
        
        // *.* targets every database, the scope at which MySQL grants PROCESS.
        final String patternSql = "*.*";
        
        // Global Process
        grantProcessToUser(patternSql, user, host);
        
        // Select performance_schema tables
        final String patternSelectSql = "performance_schema.*";
        grantSelectToUser(patternSelectSql, user, host);
        // Each grant runs as its own statement, and GRANT commits implicitly in MySQL. A failure
        // therefore throws while leaving the earlier grants in place.
        grantUpdateToUser(patternSelectSql, user, host);
    }

    @Override
    public void grantExplainPrivilegesToUser(final String user, String host, final MonitoredDatabaseRegistrationProperties props, final DatabaseVersion version) {
        
        if (host == null || host.isEmpty()) {
            host = getHostFromUser();
        }
        
        final String objects = "*.*";

        // Each option flag adds its grant independently; with no flag set, no statement runs.
        if (props.isMysqlEPSelectOption()) {
            grantSelectToUser(objects, user, host);
        }

        if (props.isMysqlEPInsertOption()) {
            grantInsertToUser(objects, user, host);
        }

        if (props.isMysqlEPUpdateOption()) {
            grantUpdateToUser(objects, user, host);
        }

        if (props.isMysqlEPDeleteOption()) {
            grantDeleteToUser(objects, user, host);
        }
    }

    @Override
    public boolean hasMonitoringPrivileges(final String userName, String host, final DatabaseVersion version, final boolean enableInstrumentation) {
        
        final DatabaseVersion version5610 = new DatabaseVersion(DatabaseType.MYSQL, "5.6.10");
        // Only servers whose DatabaseVersion compares at or above 5.6.10 get the
        // performance_schema probe.
        final boolean isSupportedVersion56 = version.compareTo(version5610) >= 0;

        // PROCESS without grant option is the base requirement. An empty host is resolved through
        // CURRENT_USER() inside that check.
        boolean hasPrivileges = hasGlobalProcessPrivileges(userName, host, version, false);
        
        // On older versions, without PROCESS, or when performance_schema is off, the result is the
        // PROCESS check alone.
        if (isSupportedVersion56 && hasPrivileges) {
            if (isPerformanceSchemaEnabled()) {
           
                final String threadsSQL = "select count(*) from performance_schema.threads";
                final String currentEventsSQL = "select count(*) from performance_schema.events_waits_current";
                final String currentStmtSQL = "select count(*) from performance_schema.events_statements_current";
                final String digestSQL = "select count(*) from performance_schema.events_statements_summary_by_digest";
                // WHERE 1=2 matches no rows, so these updates change nothing but still make the
                // server check UPDATE privilege on each table.
                final String updateThreadsSQL = "update performance_schema.threads set instrumented='NO' where 1=2";
                final String updateConsumerSQL = "update performance_schema.setup_consumers set enabled='YES' where 1=2";
                final String updateInstrumentSQL = "update performance_schema.setup_instruments set enabled='YES' where 1=2";
                
                try {
                    // Each SELECT fails with an error if the user lacks SELECT on that table; the
                    // counts themselves are never read.
                    getJdbcTemplate().execute(threadsSQL);
                    getJdbcTemplate().execute(currentEventsSQL);
                    getJdbcTemplate().execute(currentStmtSQL);
                    getJdbcTemplate().execute(digestSQL);
                    
                    if (enableInstrumentation) {
                        getJdbcTemplate().execute(updateThreadsSQL);
                        getJdbcTemplate().execute(updateConsumerSQL);
                        getJdbcTemplate().execute(updateInstrumentSQL);                    
                    }
                } catch (final Exception e) {
                    // Any failure in the probe, including a missing UPDATE privilege when
                    // instrumentation is requested, turns the result to false.
                    this.localLogger.warn("Could not determine if user has monitoring privileges.", e);
                    hasPrivileges = false;
                }
            }
        }
        
        return hasPrivileges; 
    }

    @Override
    public boolean hasGlobalSelectPrivileges(final String userName, String host, final DatabaseVersion version, final boolean withGrant) {
        String sql = null;

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }
        
        String patternSql = null;

        if (withGrant) {
            // After MessageFormat, each eight-quote run becomes '''', a SQL literal holding one
            // quote, and MySQL joins adjacent literals. The arguments bob and % therefore build
            // 'bob'@'%', the text form stored in GRANTEE. The withGrant variant also requires
            // IS_GRANTABLE='YES'.
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' AND IS_GRANTABLE=''YES'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        } else {
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        }

        int count = 0;

        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            // User does not have privileges to query INFORMATION_SCHEMA
            this.localLogger.warn("Failed to lookup SELECT privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }

        // Only exactly one matching row counts as true. A failed lookup leaves count at 0, so the
        // method returns false.
        return count == 1;
    }

    @Override
    public boolean hasGlobalUpdatePrivileges(final String userName, String host, final DatabaseVersion version, final boolean withGrant) {
        String sql = null;

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }
        
        String patternSql = null;

        if (withGrant) {
            // Same GRANTEE construction and count rule as the SELECT check, here for global
            // UPDATE.
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' AND IS_GRANTABLE=''YES'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        } else {
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        }
       
        int count = 0;
                     
        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            this.localLogger.warn("Failed to lookup UPDATE privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }
        
        return count == 1;
    }

    @Override
    public boolean hasPSSelectPrivileges(final String userName, String host, final DatabaseVersion version, final boolean withGrant) {
        String sql = null;

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }
        
        String patternSql = null;

        if (withGrant) {
            // Reads SCHEMA_PRIVILEGES, so only grants made on performance_schema itself match; a
            // global SELECT grant listed in USER_PRIVILEGES is not counted here.
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' AND IS_GRANTABLE=''YES'' AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        } else {
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''SELECT'' AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        }

        int count = 0;

        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            // User does not have privileges to query INFORMATION_SCHEMA
            this.localLogger.warn("Failed to lookup SELECT privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }

        return count == 1;
    }

    @Override
    public boolean hasPSUpdatePrivileges(final String userName, String host, final DatabaseVersion version, final boolean withGrant) {
        String sql = null;

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }
        
        String patternSql = null;

        if (withGrant) {
            // Mirrors the schema-level SELECT check for UPDATE on performance_schema.
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' AND IS_GRANTABLE=''YES'' AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        } else {
            patternSql = "SELECT COUNT(1) FROM INFORMATION_SCHEMA.SCHEMA_PRIVILEGES where PRIVILEGE_TYPE=''UPDATE'' AND TABLE_SCHEMA=''performance_schema'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        }

        int count = 0;

        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            this.localLogger.warn("Failed to lookup UPDATE privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }

        return count == 1;
    }

    @Override
    public boolean hasCreateUserPrivileges(final String userName, String host, final DatabaseVersion version) {
        String sql = null;

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }
        
        // CREATE USER is a global privilege, so USER_PRIVILEGES is the table to search.
        final String patternSql = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''CREATE USER'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));

        int count = 0;

        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            this.localLogger.warn("Failed to lookup CREATE USER privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }

        return count == 1;
    }

    @Override
    public boolean hasGlobalProcessPrivileges(final String userName, String host, final DatabaseVersion version, final boolean withGrant) {
        String sql = null;

        if (host == null || host.isEmpty()) {
            host = getHostFromCurrentUser();
        }
        
        String patternSql = null;

        if (withGrant) {
            // With withGrant, the PROCESS grant must also be grantable; hasMonitoringPrivileges
            // passes false.
            patternSql = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''PROCESS'' AND IS_GRANTABLE=''YES'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        } else {
            patternSql = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''PROCESS'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
            sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));
        }

        int count = 0;

        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            // User does not have privileges to query INFORMATION_SCHEMA
            this.localLogger.warn("Failed to lookup PROCESS privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }

        return count == 1;
    }

    @Override
    public boolean hasCreatePrivileges(final String userName, String host, final DatabaseVersion version) {
        String sql = null;

        if (StringUtils.isEmpty(host)) {
            host = getHostFromCurrentUser();
        }
        
        // Only a global CREATE grant matches; CREATE granted on a single database does not appear
        // in USER_PRIVILEGES.
        final String patternSql = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''CREATE'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));

        int count = 0;

        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            this.localLogger.warn("Failed to lookup CREATE privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }

        return count == 1;
    }

    @Override
    public boolean hasDropPrivileges(final String userName, String host, final DatabaseVersion version) {
        String sql = null;

        if (StringUtils.isEmpty(host)) {
            host = getHostFromCurrentUser();
        }
        
        // Same rule as the CREATE check: only a global DROP grant counts.
        final String patternSql = "SELECT COUNT(1) from INFORMATION_SCHEMA.USER_PRIVILEGES where PRIVILEGE_TYPE=''DROP'' AND GRANTEE =  CONCAT('''''''', ''{0}'', '''''''' ''@'', '''''''', ''{1}'', '''''''')";
        sql = MessageFormat.format(patternSql, escapeStringLiteral(userName), escapeStringLiteral(host));

        int count = 0;

        try {
            count = SpringJdbcUtils.queryForInt(getJdbcTemplate(), sql);
        } catch (final DataAccessException e) {
            this.localLogger.warn("Failed to lookup DROP privileges for user:  '{}'.  Message={}", userName, e.getLocalizedMessage());
        }

        return count == 1;
    }

    /**
     * Returns the host name of the current user.
     * @return a string containing the host name of the current user.
     */
    @Override
    public String getHostFromUser() {
        return getUser().split("@")[1];
    }

    /**
     * Returns the current user's host name.
     * @return a string containing the host name of the current user.
     */
    @Override
    public String getHostFromCurrentUser() {
        // CURRENT_USER() returns the account the server matched. A login accepted through
        // 'bob'@'%' therefore gives %, the same host form that appears in GRANTEE.
        return getCurrentUser().split("@")[1];
    }

    @Override
    public Map<String, DatabaseState> getEmptyDatabases() {
        // The LEFT JOIN with TABLE_SCHEMA IS NULL keeps only schemas that have no table at all.
        final String query = "SELECT S.SCHEMA_NAME, T.TABLE_SCHEMA FROM INFORMATION_SCHEMA.SCHEMATA S LEFT OUTER JOIN INFORMATION_SCHEMA.TABLES T ON S.SCHEMA_NAME=T.TABLE_SCHEMA WHERE TABLE_SCHEMA IS NULL";

        final Map<String, DatabaseState> databaseNames = new HashMap<>();

        try {
            getJdbcTemplate().query(query, new RowCallbackHandler() {

                @Override
                public void processRow(final ResultSet rs) throws SQLException {
                    // Each empty schema gets UNKNOWN as its state; its name is the map key.
                    databaseNames.put(rs.getString(1), DatabaseState.UNKNOWN);
                }
            });
        } catch (final Exception e) {
            // The error is only logged. The map holds any rows read before the failure, so an
            // empty result can mean either no empty databases or a failed query.
            this.localLogger.warn("Error retrieving MySQL empty database names. {}", e.getLocalizedMessage());
        }

        return databaseNames;
    }

    @Override
    public boolean databaseExists(final String databaseName) {
        final String query = "SELECT DISTINCT(SCHEMA_NAME) FROM INFORMATION_SCHEMA.SCHEMATA";
        final List<String> databaseNames = new ArrayList<>();

        try {
            getJdbcTemplate().query(query, new RowCallbackHandler() {

                @Override
                public void processRow(final ResultSet rs) throws SQLException {
                    // Collects every schema name so the check below can run in Java.
                    databaseNames.add(rs.getString(1));
                }
            });
        } catch (final Exception e) {
            this.localLogger.warn("Error retrieving MySQL database names. {}", e.getLocalizedMessage());
        }

        // The match is exact and case-sensitive. If the query failed, the list is empty or partial
        // and the answer may be false.
        return databaseNames.contains(databaseName);
    }

    @Override
    public void createDatabase(final String databaseName) {
        // Creates the database with the utf8 character set and utf8_unicode_ci collation. CREATE
        // DATABASE without IF NOT EXISTS fails when the database already exists, and that error
        // propagates.
        final String patternSql = "CREATE DATABASE `{0}` CHARACTER SET utf8 COLLATE utf8_unicode_ci";
        final String sql = MessageFormat.format(patternSql, escapeIdentifier(databaseName));
        getJdbcTemplate().execute(sql);
    }

    @Override
    public void alterDatabaseSetUTF8(final String databaseName) {
        final String patternSql = "ALTER DATABASE `{0}` CHARACTER SET utf8 COLLATE utf8_unicode_ci";
        final String sql = MessageFormat.format(patternSql, escapeIdentifier(databaseName));
        // Changes only the database defaults; existing tables keep their own character sets.
        getJdbcTemplate().execute(sql);
    }

    @Override
    public void dropDatabase(final String databaseName) {
        // IF EXISTS makes dropping a missing database a no-op instead of an error.
        final String patternSql = "DROP DATABASE IF EXISTS `{0}`";
        final String sql = MessageFormat.format(patternSql, escapeIdentifier(databaseName));
        getJdbcTemplate().execute(sql);
    }

    @Override
    public Map<String, Object> getDatabaseSettings() {
        Map<String, Object> dbSettings = new HashMap<>();
        // Expects one row, the InnoDB engine row, returned under the keys INNODB_SUPPORT and
        // FILE_PER_TABLE.
        final String sql = "select SUPPORT as INNODB_SUPPORT, " + "@@GLOBAL.innodb_file_per_table as FILE_PER_TABLE from information_schema.ENGINES where ENGINE = 'InnoDB'";
        try {
            // queryForMap throws a DataAccessException unless exactly one row is returned; in that
            // case the empty map is returned.
            dbSettings = getJdbcTemplate().queryForMap(sql);
        } catch (final DataAccessException e) {
            // The error is written only when trace logging is enabled for this logger.
            if (this.localLogger.isTraceEnabled()) {
                this.localLogger.error("Error retrieving database options for repository database.", e);
            }
        }

        return dbSettings;
    }

    private void grantSelectToUser(final String objects, final String user, final String host) {
        final String patternSql = "GRANT SELECT ON {0} TO ''{1}''@''{2}''";
        // The objects argument goes into the statement unescaped; callers in this class pass only
        // *.* or performance_schema.*.
        final String sql = MessageFormat.format(patternSql, objects, escapeStringLiteral(user), escapeStringLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantInsertToUser(final String objects, final String user, final String host) {
        final String patternSql = "GRANT INSERT ON {0} TO ''{1}''@''{2}''";
        final String sql = MessageFormat.format(patternSql, objects, escapeStringLiteral(user), escapeStringLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantUpdateToUser(final String objects, final String user, final String host) {
        final String patternSql = "GRANT UPDATE ON {0} TO ''{1}''@''{2}''";
        final String sql = MessageFormat.format(patternSql, objects, escapeStringLiteral(user), escapeStringLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantDeleteToUser(final String objects, final String user, final String host) {
        // Only grantExplainPrivilegesToUser calls this, always with *.*.
        final String patternSql = "GRANT DELETE ON {0} TO ''{1}''@''{2}''";
        final String sql = MessageFormat.format(patternSql, objects, escapeStringLiteral(user), escapeStringLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private void grantProcessToUser(final String objects, final String user, final String host) {
        final String patternSql = "GRANT PROCESS ON {0} TO ''{1}''@''{2}''";
        final String sql = MessageFormat.format(patternSql, objects, escapeStringLiteral(user), escapeStringLiteral(host));
        getJdbcTemplate().update(sql);
    }

    private static String escapeStringLiteral(final String value) {
        if (value == null) {
            return null;
        }
        // Doubles backslashes and single quotes, so C:\x becomes C:\\x and O'Brien becomes
        // O''Brien. A null value passes through, and MessageFormat then renders it as the text
        // null.
        return value.replace("\\", "\\\\").replace("'", "''");
    }

    private static String escapeIdentifier(final String value) {
        if (value == null) {
            return null;
        }
        // Doubles backticks so the value stays one identifier inside the backtick-quoted pattern.
        return value.replace("`", "``");
    }

    private String getUser() {
        String query = "SELECT USER()";
        return getJdbcTemplate().queryForObject(query, String.class);
    }

    private String getCurrentUser() {
        String query = "SELECT CURRENT_USER()";
        return getJdbcTemplate().queryForObject(query, String.class);
    }

    private boolean isPerformanceSchemaEnabled() {
        final String query = "select @@global.performance_schema";
        int result = 0; 
        
        try {
            // The variable reads as 1 when performance_schema is ON.
            result = getJdbcTemplate().queryForObject(query, Integer.class);
        } catch (final DataAccessException e) {
            this.localLogger.warn("The MySQL global variable PERFORMANCE_SCHEMA could not be retrieved.  Message={}", e.getLocalizedMessage());
        }
        
        // A failed lookup leaves the result at 0, so an unreadable variable counts as disabled.
        return result == 1;
    }

    @Override
    public Map<String, List<String>> getIndexMap(final Map<String, List<String>> tableMap) {
        this.localLogger.info("Get the list of indexes ..");
        final Map<String, List<String>> indexMap = new HashMap<>();

        final Map<String, Object> namedParameters = new HashMap<>();
        // The database and table names are merged into two separate sets. For example, {a:[t1],
        // b:[t2]} also returns indexes of a.t2 and b.t1 if those tables exist.
        final Set<String> databases = new HashSet<>(tableMap.keySet());
        final Set<String> tables = new HashSet<>();
        for (final Map.Entry<String, List<String>> entry : tableMap.entrySet()) {
            tables.addAll(entry.getValue());
        }

        namedParameters.put("dbList", new ArrayList<>(databases));
        namedParameters.put("tableList", new ArrayList<>(tables));

        // Wraps the same template, so the named query runs on the same data source as the rest of
        // this class.
        final NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
        this.localLogger.trace("indexdataMap query execution :{} ", TABLE_INDEXES_SQL);
        // Called once per row; the result set is already positioned on the current row
        namedParameterJdbcTemplate.query(TABLE_INDEXES_SQL, namedParameters, (RowCallbackHandler) rs -> {
            final String indexName = rs.getString("INDEX_NAME");
            final String tableName = rs.getString("TABLE_NAME");
            final String columnName = rs.getString("COLUMN_NAME");
            final String databaseName = rs.getString("TABLE_SCHEMA");
            // The key joins schema, table and index, so shop.orders.PRIMARY maps to [id], and a
            // composite index collects its columns in the order the rows arrive.
            final String key = String.join(".", databaseName, tableName, indexName);
            indexMap.computeIfAbsent(key, k -> new ArrayList<>()).add(columnName);
        });
        return indexMap;
    }

    @Override
    public JdbcTemplate getMonitoringDatasource() {
        // Returns the same template used by every other query in this class.
        return getJdbcTemplate();
    }
}
