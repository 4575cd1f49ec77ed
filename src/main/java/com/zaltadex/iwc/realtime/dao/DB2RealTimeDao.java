/*
 * Builds and runs DB2 monitoring SQL for a real-time view: counting active sessions, listing
 * sessions with their current statement, listing locks, and forcing an application off the server.
 * Each query's text depends on the database version through Db2Utils.isTenOneOrHigher and
 * isNineSevenOrHigher, and on a partition number read from the monitored database's parameters,
 * which falls back to -2. Single-database monitors rewrite queries with
 * Db2Utils.convertQueryToSingleDb. Below 10.1, the multi-database lock path joins one query per
 * active database, and the list of active databases is cached per DataSource. For 10.1 and above,
 * each lock row gets extra columns from a second query per lock name, and static maps turn lock
 * codes into descriptions.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.BoundedTimeoutHashMap;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.core.dao.MultiDatabaseTypeSQLExceptionTranslator;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * Implementation of the RealTimeDao based on Db2 database.
 */
public class DB2RealTimeDao extends AbstractRealTimeDao {

    /**
     * Key column name handed to SessionRowMapper; every session query selects its handle or agent
     * id under the alias agent_id.
     */
    public static final String DB2_COL_KEY_NAME = "AGENT_ID";
    /**
     * Status column name handed to SessionRowMapper; the 10.1 session queries alias
     * WORKLOAD_OCCURRENCE_STATE to appl_status so this name still matches.
     */
    public static final String DB2_COL_STATUS_NAME = "APPL_STATUS";
    /**
     * Alias of the statement-text column in every session query, cut to the first 199 characters
     * of the text.
     */
    public static final String DB2_COL_SQL_TEXT_NAME = "Last_Executed";
    /**
     * Passed to SessionRowMapper together with the status column name, for every DB2 session row.
     */
    public static final String DB2_IDLE_VALUE = "4";
    /**
     * Alias under which each session query repeats the handle or agent id as a second column, next
     * to agent_id.
     */
    public static final String DB2_ZALTADEX_AGENT_ID = "AGENTIDCONFIOREALTIME";

    /**
     * Used with matches(), so the whole session id must be digits; the check runs before the id is
     * placed in the force-application command text.
     */
    private static final Pattern SESSION_FORMAT_PATTERN = Pattern.compile("\\d+");
    /**
     * The four lock-detail names used twice: they are appended as empty defaults to each 10.1+
     * lock row, and they filter which MON_FORMAT_LOCK_NAME rows are copied into that row.
     */
    private static final List<String> REQUIRED_COLUMNS = new ArrayList<>(Arrays.asList("TABNAME", "TABSCHEMA", "TBSP_NAME", "DATA_PARTITION_ID"));

    /**
     * Active database names per monitored DataSource, shared by all calls on this instance; only
     * the multi-database lock path below 10.1 reads or fills it, so repeated polls can skip
     * Db2Utils.getActiveDatabases while an entry is held.
     */
    private BoundedTimeoutHashMap<DataSource, List<String>> activeDbCache =
            new BoundedTimeoutHashMap<>(60000L, 50);

    /**
     * Picks the count query for the version, converts it for single-database monitoring when that
     * flag is set, and reads the single count as an Integer.
     */
    @Override
    public int getSessionCount(MonitoredDatabase monitoredDatabase, DataSource monitoredDs,
                               RealTimeSessionProperties settings) throws DataAccessException {
        int dbPartitionNum = getDbPartitionNum(monitoredDatabase);
        String query = getDb2ActiveSessionsCount(monitoredDatabase.getDatabaseVersion(), dbPartitionNum);

        if (monitoredDatabase.isDb2MonitorSingleDatabase()) {
            // The conversion is applied after the version-specific text is chosen, so all three
            // count queries go through it the same way.
            query = Db2Utils.convertQueryToSingleDb(query);
        }

        logger.trace("Session Count sql {}", query);
        return queryForObject(query, null, monitoredDs, monitoredDatabase.getDatabaseType(), Integer.class);
    }

    @Override
    public List<List<RealTimeNameValuePair>> getSessions(MonitoredDatabase monitoredDatabase, DataSource monitoredDs,
                                                         RealTimeSessionProperties settings) throws DataAccessException {
        // Both flags only shape the SQL text; no filtering happens in Java after the query runs.
        boolean showInternalSessions = settings.showInternalSessions();
        boolean showInactiveSessions = settings.showInactiveSessions();

        int dbPartitionNum = getDbPartitionNum(monitoredDatabase);

        // The partition number is concatenated into every table function call in the returned
        // text.
        String query = getDb2SessionQuery(monitoredDatabase.getDatabaseVersion(), showInternalSessions,
                showInactiveSessions, dbPartitionNum);

        if (monitoredDatabase.isDb2MonitorSingleDatabase()) {
            query = Db2Utils.convertQueryToSingleDb(query);
        }
        // TODO create real realTimeSessionId
        String realTimeSessionId = getRealTimeSessionId(monitoredDatabase, monitoredDs);
        logger.debug("The realTimeSessionId is {}", realTimeSessionId);
        // Each result row becomes one list of name/value pairs; the mapper gets the key and status
        // column names plus the idle value and the monitored database, with null as its first
        // argument.
        RowMapper<List<RealTimeNameValuePair>> rowMapper = new
                SessionRowMapper(null, DB2_COL_KEY_NAME, DB2_COL_STATUS_NAME, realTimeSessionId, DB2_IDLE_VALUE,
                monitoredDatabase);

        return queryForList(query,
                null, monitoredDs, monitoredDatabase.getDatabaseType(), rowMapper);
    }

    /**
     * Three paths, chosen in this order: 10.1 and above use the MON_GET_LOCKS based query whatever
     * the single-database flag says; otherwise single-database monitoring runs one snapshot query;
     * otherwise one snapshot query per active database is joined with UNION ALL. locksNA is always
     * set to false here. The multi-database path returns null when no active databases are found,
     * so callers may receive null rather than an empty list.
     */
    @Override
    public List<List<RealTimeNameValuePair>> getLockingData(MonitoredDatabase monitoredDatabase,
                                                            DataSource monitoredDs,
                                                            MutableBoolean locksNA) throws DataAccessException {
        // Cleared before any query runs, so even a call that ends in an exception leaves it false.
        locksNA.setValue(false);
        // Stays null unless one of the snapshot branches assigns it.
        List<List<RealTimeNameValuePair>> locks = null;
        int dbPartitionNum = getDbPartitionNum(monitoredDatabase);
        RowMapper<List<RealTimeNameValuePair>> rowMapper = new LockingRowMapper(monitoredDatabase);

        DatabaseVersion dbVersion = monitoredDatabase.getDatabaseVersion();
        // This version check comes before the single-database flag, so a 10.1+ single-database
        // monitor never reaches the snapshot branches.
        if (Db2Utils.isTenOneOrHigher(dbVersion)) {
            return getSessionLockingList(monitoredDs, monitoredDatabase, rowMapper);
        } else if (monitoredDatabase.isDb2MonitorSingleDatabase()) {
            String query = getDb2LockingQuery(dbPartitionNum);
            // Fills the ${dbName} placeholder with a subselect, so each lock row also carries the
            // database name.
            Map<String, String> substitutions = Map.of("dbName", getQueryBasedOnDb2Version(dbPartitionNum));
            String updatedQuery = Db2Utils.convertQueryToSingleDb(query, substitutions);
            locks = queryForList(updatedQuery, null, monitoredDs, monitoredDatabase.getDatabaseType(), rowMapper);
        } else {
            // On a cache miss the list is fetched and stored; the next call for the same
            // DataSource reuses it while the cache still holds the entry.
            List<String> activeDatabases = activeDbCache.get(monitoredDs, false);
            if (activeDatabases == null) {
                activeDatabases =
                        Db2Utils.getActiveDatabases(monitoredDs, dbPartitionNum, monitoredDatabase.getDatabaseVersion());
                activeDbCache.put(monitoredDs, activeDatabases);
            }
            // With a null or empty list no query runs and locks stays null.
            if (activeDatabases != null && !activeDatabases.isEmpty()) {
                String query = getDb2LockingQuery(dbPartitionNum);
                // Unlike the single-database path, the database name here is a quoted '<DB_NAME>'
                // token that Db2Utils.convertQueryToUnionAll receives for each database it
                // expands.
                Map<String, String> substitutions = Map.of("dbName", ", '<DB_NAME>' DB_NAME");
                String updatedQuery = Db2Utils.convertQueryToUnionAll(query, activeDatabases, substitutions);
                try {
                    // First attempt: one combined UNION ALL statement across all active databases.
                    locks = queryForList(updatedQuery, null, monitoredDs, monitoredDatabase.getDatabaseType(), rowMapper);
                } catch (DataAccessException dae) {
                    // The per-database retry only happens when there are at least two databases
                    // and the error is a database-unavailable error; with one database, or any
                    // other error, the original exception is rethrown.
                    if (activeDatabases.size() > 1 && (Db2Utils.isDatabaseUnavailableError(dae))) {
                        // if query fails on combined query across database
                        // If query fails attempt to run per database.  If error thrown is a connection error on a database that has been deactivated skip query
                        // else throw exception
                        List<List<RealTimeNameValuePair>> allLocks = new ArrayList<>();
                        // Each database is queried on its own. A database-unavailable error skips
                        // that database and the loop moves on; any other error stops the loop and
                        // propagates, dropping the rows gathered so far.
                        for (String activeDatabase: activeDatabases) {
                            // Rebuilds the same template text; only the single-element database
                            // list differs between iterations.
                            query = getDb2LockingQuery(dbPartitionNum);
                            updatedQuery = Db2Utils.convertQueryToUnionAll(query,
                                    Collections.singletonList(activeDatabase), substitutions);
                            try {
                                allLocks.addAll(queryForList(updatedQuery, null, monitoredDs,
                                        monitoredDatabase.getDatabaseType(), rowMapper));
                            } catch (DataAccessException e) {
                                if (!Db2Utils.isDatabaseUnavailableError(e)) {
                                    throw e;
                                }
                            }
                        }
                        // Holds the rows from every database that answered, in the order of
                        // activeDatabases.
                        locks = allLocks;
                    } else {
                        throw dae;
                    }

                }
            }
        }
        return locks;
    }


    /**
     * Text for the ${dbName} placeholder in single-database mode; the leading comma is needed
     * because it follows snap_lk.* in the select list. With partition -2 it gives ", (select
     * DISTINCT(DB_NAME) from table(SNAP_GET_DB('', -2)) as DB) DB_NAME".
     */
    private static String getQueryBasedOnDb2Version(int dbPartitionNum) {
        return ", (select DISTINCT(DB_NAME) from table(SNAP_GET_DB('', " + dbPartitionNum + ")) as DB) DB_NAME";
    }



    /**
     * The lock name is placed between single quotes in the SQL text as it came back from the lock
     * query; a value holding a quote would change the statement.
     */
    private String getLockNameTableQuery(String lockName) {
        return "select * from TABLE( MON_FORMAT_LOCK_NAME('" + lockName + "')) as LOCK";
    }

    /**
     * Order matters: run the lock query, append the four empty default columns to every row, find
     * the LOCK_NAME position from the first row, then for each row run MON_FORMAT_LOCK_NAME and
     * append only the NAME/VALUE pairs whose NAME is in REQUIRED_COLUMNS. So a row can hold a name
     * twice: the empty default first, then the real value after it.
     */
    private List<List<RealTimeNameValuePair>> getSessionLockingList(DataSource monitoredDs,
                                                                    MonitoredDatabase monitoredDatabase,
                                                                    RowMapper<List<RealTimeNameValuePair>> rowMapper) throws DataAccessException {
        List<List<RealTimeNameValuePair>> lockDataResult = null;
        String query = getLockQuery();
        lockDataResult = queryForList(query, null, monitoredDs, monitoredDatabase.getDatabaseType(), rowMapper);
        // Skipping an empty result also keeps getLockNameIndex from reading the first row of an
        // empty list.
        if (!lockDataResult.isEmpty()) {
            modifyLockDataWithDefaultValues(lockDataResult);
            // Worked out once from the first row, on the basis that every row has the same column
            // layout.
            int lockNameIndex = getLockNameIndex(lockDataResult);
            for (List<RealTimeNameValuePair> rowList : lockDataResult) {
                String lockName = rowList.get(lockNameIndex).getValue();
                // A row without a lock name keeps only the empty defaults for the four extra
                // columns.
                if (lockName == null) continue;
                String lockNameTableQuery = getLockNameTableQuery(lockName);
                // The mapper works only by side effect, appending to the current rowList and
                // returning null, so the list this call returns is discarded.
                this.queryForList(lockNameTableQuery, null, monitoredDs, monitoredDatabase.getDatabaseType(),
                        (rs, rowNum) -> {
                            String name = rs.getString("NAME");
                            if (REQUIRED_COLUMNS.contains(name)) {
                                rowList.add(new RealTimeNameValuePair(rs.getString("NAME"), rs.getString("VALUE")));
                            }
                            return null;
                        });
            }
        }
        return lockDataResult;
    }

    /**
     * The same four pair objects, each with an empty value, are appended to every row, so the rows
     * share those instances.
     */
    private void modifyLockDataWithDefaultValues(List<List<RealTimeNameValuePair>> lockDataResult) {
        List<RealTimeNameValuePair> newColumns = new ArrayList<>();
        for (String column: REQUIRED_COLUMNS) {
            newColumns.add(new RealTimeNameValuePair(column, ""));
        }
        for (List<RealTimeNameValuePair> row : lockDataResult) {
            row.addAll(newColumns);
        }
    }

    /**
     * Walks the first row, counting positions until a name matches LOCK_NAME in any case. If no
     * name matches, the loop runs to the end and returns the last index: a row of 20 pairs gives
     * 19.
     */
    private int getLockNameIndex(List<List<RealTimeNameValuePair>> lockDataResult) {
        int lockNameIndex = -1;
        String colName = "LOCK_NAME";
        for (RealTimeNameValuePair realTimeNameValuePair : lockDataResult.get(0)) {
            lockNameIndex++;
            if (realTimeNameValuePair.getName().equalsIgnoreCase(colName)) {
                break;
            }
        }
        return lockNameIndex;
    }

    /**
     * Joins every lock with its lock-wait (left), the memory pool row that supplies db_name
     * (left), and the agent row (inner, so a lock without a matching agent row is left out),
     * ordered by agent_id. Member -2 is written into the text, so the configured partition number
     * plays no part here.
     */
    private String getLockQuery() {
        return  "  SELECT  current_timestamp AS snapshot_timestamp,  lock.application_handle AS agent_id, lock.tab_file_id, lock.lock_object_type, " +
                "lock.lock_mode, lock.lock_status, wait.lock_escalation, lock.lock_attributes, " +
                "lock.lock_count, lock.lock_current_mode, lock.lock_hold_count, " +
                "lock.lock_name, lock.lock_release_flags, agent.dbpartitionnum, lock.member,  work.db_name  FROM " +
                "TABLE ( mon_get_locks('', - 2) ) as lock LEFT JOIN TABLE ( mon_get_appl_lockwait(NULL, - 2) )  wait " +
                "  ON lock.APPLICATION_HANDLE = wait.hld_application_handle and lock.MEMBER = wait.HLD_MEMBER " +
                "left outer join  table(MON_GET_MEMORY_POOL(null, null,-2)  )" +
                " as work on work.APPLICATION_HANDLE = lock.APPLICATION_HANDLE and work.member = lock.member" +
                " AND work.APPLICATION_HANDLE IS NOT NULL " +
                " INNER JOIN " +
                "table(MON_GET_AGENT('','',cast(NULL as bigint), -2)) agent ON lock.member = agent.member AND lock.application_handle = agent.application_handle order by agent_id"
                ;
    }

    /**
     * Only a session id made entirely of digits reaches the database. Long.valueOf then normalises
     * it: "0012345" becomes "CALL SYSPROC.ADMIN_CMD('force application (12345)')". A digit string
     * too long for a long throws NumberFormatException instead of IllegalArgumentException's
     * message.
     */
    @Override
    public void killSession(MonitoredDatabase monitoredDatabase, DataSource monitoredDs, String sessionId)
            throws DataAccessException {
        if (!SESSION_FORMAT_PATTERN.matcher(sessionId).matches()) {
            throw new IllegalArgumentException("The Session ID " + sessionId + " is not in the correct format");
        }
        String sql = "CALL SYSPROC.ADMIN_CMD('force application (" + Long.valueOf(sessionId) + ")')";

        logger.info("Kill session sql: [{}]", sql);

        // Runs through a CallableStatement because ADMIN_CMD is a stored procedure call rather
        // than a query.
        executeCallable(sql, monitoredDs, monitoredDatabase.getDatabaseType());

    }

    /**
     * A missing or empty DB2_DB_PARTITION_NUM parameter gives -2; otherwise the parameter's
     * integer value is used unchanged in every query built here.
     */
    private int getDbPartitionNum(MonitoredDatabase monitoredDatabase) {
        ParameterValue partitionParam = monitoredDatabase.getParameter(Parameter.DB2_DB_PARTITION_NUM);
        if (partitionParam == null || partitionParam.isEmpty()) {
            return -2;
        }
        return partitionParam.getInteger();
    }

    private String getRealTimeSessionId(MonitoredDatabase monitoredDatabase, DataSource monitoredDs) {
        //TODO need to get correct identifier value based on type of database.  Database identifier.
        return "dummydb2value";
    }

    /**
     * Gets the connection through DataSourceUtils, so a connection bound to the current Spring
     * transaction is reused, then prepares and executes the call. An SQLException is translated
     * into a DataAccessException by the translator for this database type, with
     * "StatementCallback" as the task name. The statement is closed and the connection released in
     * every case.
     */
    private void executeCallable(String sql, DataSource dataSource, DatabaseType databaseType) throws DataAccessException {
        CallableStatement stmt = null;
        Connection dataSourceConnection = null;

        try {
            dataSourceConnection = DataSourceUtils.getConnection(dataSource);
            stmt = dataSourceConnection.prepareCall(sql);
            stmt.execute();
        } catch (SQLException ex) {
            // JdbcUtils.closeStatement ignores null and logs rather than throws on close errors,
            // so the finally block closing the statement again does not mask the translated
            // exception.
            JdbcUtils.closeStatement(stmt);
            throw MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(databaseType)
                                                         .translate("StatementCallback", sql, ex);
        } finally {
            JdbcUtils.closeStatement(stmt);
            // Releasing rather than closing lets DataSourceUtils leave a transaction-bound
            // connection open for its transaction.
            DataSourceUtils.releaseConnection(dataSourceConnection, dataSource);
        }
    }

    /**
     * The ${dbName} placeholder sits right after snap_lk.*, and callers always replace it; with
     * partition 0 the template reads "select snap_lk.*${dbName} from table(SNAPSHOT_LOCK(CAST(NULL
     * as VARCHAR(1)), 0)) as snap_lk".
     */
    private String getDb2LockingQuery(int dbPartitionNum) {
        String query = "select snap_lk.*${dbName} from table(SNAPSHOT_LOCK(CAST(NULL as VARCHAR(1)), " + dbPartitionNum +
                ")) as snap_lk";
        return query;
    }

    /**
     * Three versions of the count query, tried newest first, so a version passing both checks gets
     * the MON_GET_CONNECTION form. Each one drops the connection running the query by excluding
     * application_id() from sysibm.sysdummy1. The 10.1 form also requires a non-null
     * client_wrkstnname, and the oldest form filters on numeric status codes instead of state
     * names.
     */
    private String getDb2ActiveSessionsCount(DatabaseVersion databaseVersion, int dbPartitionNum) {
        boolean isTenOneOrHigher = (Db2Utils.isTenOneOrHigher(databaseVersion));
        boolean nineSeven = (Db2Utils.isNineSevenOrHigher(databaseVersion));

        if (isTenOneOrHigher) {
            return "select count(1) from table(MON_GET_CONNECTION(cast(NULL as bigint), " + dbPartitionNum + ")) as mon "
                    + "where WORKLOAD_OCCURRENCE_STATE not in ('INIT', 'CONNECTED', 'UOWWAIT') and "
                    + "APPLICATION_ID not in (select application_id() as appl_id from sysibm.sysdummy1) AND "
                    + " client_wrkstnname IS NOT NULL ";
        } else if (nineSeven) {
            return "select count(1) from table(SNAP_GET_APPL_INFO_V95(CAST(NULL as VARCHAR(1)), " + dbPartitionNum +
                    ")) as snap_ai "
                    + "where appl_status not in ('INIT', 'CONNECTED', 'UOWWAIT') and "
                    + "appl_id not in (select application_id() as appl_id from sysibm.sysdummy1)";
        } else {
            return "select count(1) from table(SNAPSHOT_APPL_INFO(CAST(NULL as VARCHAR(1)), " + dbPartitionNum +
                    ")) as snap_ai "
                    + "where appl_status not in (0,2,4) and "
                    + "appl_id not in (select application_id() as appl_id from sysibm.sysdummy1)";
        }


    }
    /**
     * Two outer branches times three version tiers. The first outer branch excludes system
     * applications and is taken only when internal sessions are hidden and the version is 9.5 or
     * higher (major 9 with minor at least 5, or any major above 9); for a 9.1 server the check
     * fails, so internal sessions stay visible even when showInternalSessions is false. Every
     * branch must end inside a WHERE clause, because the shared tail below adds " and ..."
     * conditions and an ORDER BY.
     */
    public String getDb2SessionQuery(DatabaseVersion databaseVersion,
                                     boolean showInternalSessions,
                                     boolean showInactiveSessions,
                                     int dbPartitionNum) {
        boolean isTenOneOrHigher = Db2Utils.isTenOneOrHigher(databaseVersion);
        boolean nineSevenOrHigher = Db2Utils.isNineSevenOrHigher(databaseVersion);
        // 1500 is only the starting capacity; the builder grows as needed.
        StringBuilder query = new StringBuilder(1500);
        int majorNumber = databaseVersion.getMajorVersionNumber();
        int minorNumber = databaseVersion.getMinorVersionNumber();
		if (!showInternalSessions && (majorNumber == 9 && minorNumber >= 5 || majorNumber > 9)) {
			if (isTenOneOrHigher) {
				// Uses the 10.1 monitor functions: connections inner-joined to MON_GET_ACTIVITY,
				// so only connections with a current activity and a workstation name show up.
				// Codepage and country come from a per-member pivot of DB_GET_CFG, defaulting to
				// '0'; the coordinator agent comes from MON_GET_AGENT and the unit of work from
				// MON_GET_UNIT_OF_WORK. Columns are aliased to the snapshot names used by the 9.7
				// branch.
				query.append("SELECT snap_ai95.APPLICATION_HANDLE as agent_id, ")
						.append("snap_ai95.APPLICATION_HANDLE ").append(DB2_ZALTADEX_AGENT_ID).append(", ")
						.append("snap_ai95.SYSTEM_AUTH_ID as primary_auth_id, snap_ai95.APPLICATION_NAME as appl_name, snap_ai95.CLIENT_HOSTNAME as client_nname, snap_ai95.WORKLOAD_OCCURRENCE_STATE as appl_status, ")
						.append("CAST(substr(coalesce(STMT_TEXT, ' '), 1,199) AS VARCHAR(200)) ").append(DB2_COL_SQL_TEXT_NAME).append(", ")
						.append("snap_s.PACKAGE_NAME as package_name, snap_s.MEMBER as stmt_node_number,")
						.append("COALESCE(cfg_code.CODEPAGE_VALUE, '0') codepage_id,")
						.append("snap_ai95.NUM_ASSOC_AGENTS as num_assoc_agents,")
						.append("snap_ai95.COORD_MEMBER as coord_node_num, snap_ai95.CLIENT_PID as client_pid, agent.agent_tid as coord_agent_pid, ")
						.append("agent.AGENT_STATE_LAST_UPDATE_TIME as status_change_time,")
						.append("snap_ai95.CLIENT_PLATFORM as client_platform,")
						.append("snap_ai95.CLIENT_PROTOCOL as client_protocol,")
						.append("COALESCE(cfg_code.COUNTRY_VALUE, '0') AS territory_code,")
						.append("snap_ai95.APPLICATION_ID as appl_id, ag.uow_id as sequence_no, snap_ai95.CLIENT_PRDID as client_prdid, ")
						.append("work.DB_NAME as db_name,").append("db.DB_PATH as db_path , ")
						.append("snap_ai95.EXECUTION_ID as execution_id,")
						.append("snap_ai95.APPLICATION_ID as corr_token, snap_ai95.CLIENT_USERID as tpmon_client_userid, snap_ai95.CLIENT_WRKSTNNAME as tpmon_client_wkstn, snap_ai95.CLIENT_APPLNAME as tpmon_client_app, snap_ai95.CLIENT_ACCTNG as tpmon_acc_str ")
						.append("from table(MON_GET_CONNECTION(cast(NULL as bigint), ").append(dbPartitionNum).append(")) as snap_ai95 ")
						.append("INNER JOIN table(MON_GET_ACTIVITY(NULL, ").append(dbPartitionNum).append(")) as snap_s ")
						.append("ON snap_s.APPLICATION_HANDLE = snap_ai95.APPLICATION_HANDLE AND snap_ai95.MEMBER = snap_s.member AND snap_ai95.client_wrkstnname IS NOT NULL ")
						.append("left outer JOIN (SELECT MAX(CASE WHEN name = 'codepage' THEN VALUE END) AS CODEPAGE_VALUE, ")
						.append("MAX(CASE WHEN name = 'country' THEN VALUE END) AS COUNTRY_VALUE, MEMBER ")
						.append("FROM TABLE(DB_GET_CFG(").append(dbPartitionNum).append(")) GROUP BY MEMBER) AS cfg_code ")
						.append("ON cfg_code.MEMBER = snap_ai95.MEMBER ")
						.append("left outer join  table(MON_GET_MEMORY_POOL(null, null,").append(dbPartitionNum).append(")) as work on work.APPLICATION_HANDLE = snap_ai95.APPLICATION_HANDLE ")
						.append("AND work.MEMBER = snap_ai95.MEMBER AND work.APPLICATION_HANDLE IS NOT NULL ")
						.append("left outer join table(mon_get_database( ").append(dbPartitionNum).append(")) as db on snap_ai95.member = db.member ")
						.append("left outer JOIN table(MON_GET_AGENT('','',cast(NULL as bigint), ").append(dbPartitionNum).append(" )) as agent ON snap_ai95.MEMBER = agent.MEMBER ")
						.append(" and snap_ai95.APPLICATION_HANDLE = agent.APPLICATION_HANDLE and agent.agent_type = 'COORDINATOR' ")
						.append("left outer join TABLE(MON_GET_UNIT_OF_WORK(NULL, ").append(dbPartitionNum).append(")) ag ON ag.MEMBER = snap_ai95.MEMBER ")
						.append("and ag.APPLICATION_HANDLE = snap_ai95.APPLICATION_HANDLE ")
						.append("left outer JOIN  syscat.statements st ON st.pkgname = snap_s.PACKAGE_NAME AND st.sectno = snap_s.SECTION_NUMBER where snap_ai95.IS_SYSTEM_APPL = 0 ");
			} else if (nineSevenOrHigher) {
				// 9.7 form: application snapshots inner-joined to statement snapshots on agent_id,
				// with system applications filtered out by is_system_appl.
				query.append("select snap_ai95.agent_id, ").append("snap_ai95.agent_id ").append(DB2_ZALTADEX_AGENT_ID).append(", ")
						.append("snap_ai95.primary_auth_id, ")
						.append("snap_ai95.appl_name, snap_ai95.client_nname, snap_ai95.appl_status, ")
						.append("cast(substr(coalesce(stmt_text,' '),1,199) as varchar(200)) ")
						.append(DB2_COL_SQL_TEXT_NAME).append(", ")
						.append("snap_s.package_name, stmt_node_number, ")
						.append("snap_ai95.codepage_id, snap_ai95.num_assoc_agents, ")
						.append("coord_node_num, snap_ai95.client_pid, snap_ai95.coord_agent_pid, ")
						.append("snap_ai95.status_change_time, ")
						.append("snap_ai95.client_platform, snap_ai95.client_protocol, territory_code, snap_ai95.appl_id, snap_ai95.sequence_no, ")
						.append("snap_ai95.client_prdid, ")
						.append("snap_ai95.input_db_alias, snap_ai95.client_db_alias, snap_ai95.db_name, snap_ai95.db_path, ")
						.append("snap_ai95.execution_id, snap_ai95.corr_token, snap_ai95.tpmon_client_userid, snap_ai95.tpmon_client_wkstn, ")
						.append("snap_ai95.tpmon_client_app, snap_ai95.tpmon_acc_str ")
						.append("from table(SNAP_GET_APPL_INFO_V95(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_ai95 ")
						.append("INNER JOIN table(SNAP_GET_STMT(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_s ")
						.append("ON snap_s.agent_id = snap_ai95.agent_id ")
						.append("LEFT OUTER JOIN syscat.statements st ")
						.append("ON st.pkgname = snap_s.package_name and st.sectno = snap_s.section_number ")
						.append("where snap_ai95.is_system_appl = 0 ");
			} else {
				// Oldest form: SNAPSHOT_APPL_INFO and SNAPSHOT_STATEMENT supply the columns,
				// including auth_id, authority_lvl and the partition and country names.
				// SNAP_GET_APPL_INFO_V95 is joined only so that is_system_appl can be tested.
				query.append("select snap_ai.agent_id, ").append("snap_ai.agent_id ").append(DB2_ZALTADEX_AGENT_ID).append(", ")
						.append("snap_ai.auth_id, ").append("snap_ai.appl_name, snap_ai.client_nname, ")
						.append("snap_ai.appl_status, ")
						.append("cast(substr(coalesce(stmt_text,' '),1,199) as varchar(200)) ")
						.append(DB2_COL_SQL_TEXT_NAME).append(", ")
						.append("snap_s.package_name, stmt_partition_number, ").append("snap_ai.codepage_id, ")
						.append("snap_ai.num_assoc_agents, coord_partition_num, ")
						.append("snap_ai.authority_lvl, snap_ai.client_pid, snap_ai.coord_agent_pid, ")
						.append("snap_ai.status_change_time, ")
						.append("snap_ai.client_platform, snap_ai.client_protocol, country_code, snap_ai.appl_id, snap_ai.sequence_no, ")
						.append("snap_ai.client_prdid, ")
						.append("snap_ai.input_db_alias, snap_ai.client_db_alias, snap_ai.db_name, snap_ai.db_path, ")
						.append("snap_ai.execution_id, snap_ai.corr_token, snap_ai.tpmon_client_userid, snap_ai.tpmon_client_wkstn, ")
						.append("snap_ai.tpmon_client_app, snap_ai.tpmon_acc_str ")
						.append("from table(SNAPSHOT_APPL_INFO(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_ai ")
						.append("INNER JOIN table(SNAPSHOT_STATEMENT(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_s ")
						.append("ON snap_s.agent_id = snap_ai.agent_id ")
						.append("INNER JOIN table(SNAP_GET_APPL_INFO_V95(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_ai95 ")
						.append("ON snap_ai95.agent_id = snap_ai.agent_id ")
						.append("LEFT OUTER JOIN syscat.statements st ")
						.append("ON st.pkgname = snap_s.package_name and st.sectno = snap_s.section_number ")
						.append("where snap_ai95.is_system_appl = 0 ");
			}
        } else {
            // Same select list as the filtered 10.1 branch but with no system-application filter.
            // The WHERE compares snap_s.APPLICATION_HANDLE with itself so that later " and"
            // conditions have a clause to join; in SQL that comparison is false for a null handle,
            // so such rows drop out.
            if (isTenOneOrHigher) {
                query.append("SELECT snap_ai95.APPLICATION_HANDLE as agent_id, ").append("snap_ai95.APPLICATION_HANDLE ").append
                        (DB2_ZALTADEX_AGENT_ID).append(", ")
                        .append("snap_ai95.SYSTEM_AUTH_ID as primary_auth_id , snap_ai95.APPLICATION_NAME as appl_name, snap_ai95.CLIENT_HOSTNAME" +
                                " as client_nname, ")
                        .append("snap_ai95.WORKLOAD_OCCURRENCE_STATE as appl_status, ")
                        .append("CAST(substr(coalesce(STMT_TEXT, ' '), 1,199) AS VARCHAR(200)) ").append(DB2_COL_SQL_TEXT_NAME)
                        .append(", ")
                        .append("snap_s.PACKAGE_NAME as package_name, snap_s.MEMBER as stmt_node_number, ")
                        .append("COALESCE(cfg_code.CODEPAGE_VALUE, '0') codepage_id,")
                        .append("snap_ai95.NUM_ASSOC_AGENTS as num_assoc_agents,")
                        .append("snap_ai95.COORD_MEMBER as coord_node_num, snap_ai95.CLIENT_PID as client_pid, agent.agent_tid as " +
                                "coord_agent_pid, ")
                        .append("agent.AGENT_STATE_LAST_UPDATE_TIME as status_change_time,")
                        .append("snap_ai95.CLIENT_PLATFORM as client_platform,")
                        .append("snap_ai95.CLIENT_PROTOCOL as client_protocol, ")
                        .append("COALESCE(cfg_code.COUNTRY_VALUE, '0') AS territory_code,")
                        .append("snap_ai95.APPLICATION_ID as appl_id, ag.uow_id as sequence_no, snap_ai95.CLIENT_PRDID as client_prdid, ")
                        .append("work.DB_NAME as db_name,").append("db.DB_PATH as db_path , ")
                        .append("snap_ai95.EXECUTION_ID as execution_id ,")
                        .append("snap_ai95.APPLICATION_ID as corr_token, snap_ai95.CLIENT_USERID as tpmon_client_userid, " +
                                "snap_ai95.CLIENT_WRKSTNNAME as tpmon_client_wkstn, snap_ai95.CLIENT_APPLNAME as tpmon_client_app, " +
                                "snap_ai95.CLIENT_ACCTNG as tpmon_acc_str ")
                        .append("from table(MON_GET_CONNECTION(cast(NULL as bigint), ").append(dbPartitionNum).append(")) as snap_ai95  ")
                        .append("INNER JOIN table(MON_GET_ACTIVITY(NULL, ").append(dbPartitionNum).append(")) as snap_s ")
                        .append("ON snap_s.APPLICATION_HANDLE = snap_ai95.APPLICATION_HANDLE AND snap_ai95.MEMBER = snap_s.member AND " +
                                "snap_ai95.client_wrkstnname IS NOT NULL ")
                        .append("left outer join table(mon_get_database( ").append(dbPartitionNum).append(")) as db on snap_s.member = db" +
                                ".member ")
                        .append("left outer JOIN (SELECT MAX(CASE ").append("WHEN name = 'codepage' THEN VALUE END) AS CODEPAGE_VALUE, ")
                        .append("MAX(CASE WHEN name = 'country' THEN VALUE END) AS COUNTRY_VALUE, MEMBER ")
                        .append("FROM TABLE(DB_GET_CFG(").append(dbPartitionNum).append(")) ")
                        .append("GROUP BY MEMBER) AS cfg_code ON cfg_code.MEMBER = snap_ai95.MEMBER ")
                        .append("left outer join  table(MON_GET_MEMORY_POOL(null, null,").append(dbPartitionNum).append(")) as work on " +
                                "work.APPLICATION_HANDLE = snap_ai95.APPLICATION_HANDLE AND " +
                                "work.MEMBER = snap_ai95.MEMBER AND work.APPLICATION_HANDLE IS NOT NULL ")
                        .append("left outer JOIN table(MON_GET_AGENT('','',cast(NULL as bigint), ").append(dbPartitionNum).append(" )) as " +
                                "agent ON snap_s.MEMBER = snap_ai95.MEMBER ")
                        .append(" and snap_s.APPLICATION_HANDLE = agent.APPLICATION_HANDLE and agent.agent_type = 'COORDINATOR' ")
                        .append("left outer join TABLE(MON_GET_UNIT_OF_WORK(NULL, ").append(dbPartitionNum).append(")) ag ON " +
                                "ag.MEMBER = snap_s.MEMBER ")
                        .append("and ag.APPLICATION_HANDLE = snap_s.APPLICATION_HANDLE ")
                        .append(" LEFT OUTER JOIN syscat.statements st ")
                        .append("ON st.pkgname = snap_s.PACKAGE_NAME AND st.sectno = snap_s.SECTION_NUMBER")
                        .append(" where  snap_s.APPLICATION_HANDLE = snap_s.APPLICATION_HANDLE ");
            } else if (nineSevenOrHigher) {
                // Here the join condition lives in the WHERE clause of a comma join, which also
                // gives the tail a WHERE to extend.
                query.append("select snap_ai95.agent_id, ").append("snap_ai95.agent_id ").append(DB2_ZALTADEX_AGENT_ID).append(", ")
                        .append("snap_ai95.primary_auth_id, ")
                        .append("snap_ai95.appl_name, snap_ai95.client_nname, snap_ai95.appl_status, ")
                        .append("cast(substr(coalesce(stmt_text,' '),1,199) as varchar(200)) ")
                        .append(DB2_COL_SQL_TEXT_NAME).append(", ")
                        .append("snap_s.package_name, stmt_node_number, ")
                        .append("snap_ai95.codepage_id, snap_ai95.num_assoc_agents, ")
                        .append("coord_node_num, snap_ai95.client_pid, snap_ai95.coord_agent_pid, ")
                        .append("snap_ai95.status_change_time, ")
                        .append("snap_ai95.client_platform, snap_ai95.client_protocol, territory_code, snap_ai95.appl_id, snap_ai95" +
                                ".sequence_no, ")
                        .append("snap_ai95.client_prdid, ")
                        .append("snap_ai95.input_db_alias, snap_ai95.client_db_alias, snap_ai95.db_name, snap_ai95.db_path, ")
                        .append("snap_ai95.execution_id, snap_ai95.corr_token, snap_ai95.tpmon_client_userid, " +
                                "snap_ai95.tpmon_client_wkstn, ")
                        .append("snap_ai95.tpmon_client_app, snap_ai95.tpmon_acc_str ")
                        .append("from table(SNAP_GET_APPL_INFO_V95(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as " +
                                "snap_ai95 , ")
                        .append("table(SNAP_GET_STMT(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_s ")
                        .append("LEFT OUTER JOIN syscat.statements st ")
                        .append("ON st.pkgname = snap_s.package_name and st.sectno = snap_s.section_number ")
                        .append("where snap_s.agent_id = snap_ai95.agent_id ");
            } else {
                // Oldest unfiltered form, again a comma join whose WHERE carries the agent_id
                // match.
                query.append("select snap_ai.agent_id, ").append("snap_ai.agent_id ").append(DB2_ZALTADEX_AGENT_ID).append(", ")
                        .append("snap_ai.auth_id, ").append("snap_ai.appl_name, snap_ai.client_nname, ")
                        .append("snap_ai.appl_status, ")
                        .append("cast(substr(coalesce(stmt_text,' '),1,199) as varchar(200)) ")
                        .append(DB2_COL_SQL_TEXT_NAME).append(", ")
                        .append("snap_s.package_name, stmt_partition_number, ")
                        .append("snap_ai.codepage_id, snap_ai.num_assoc_agents, coord_partition_num, ")
                        .append("snap_ai.authority_lvl, snap_ai.client_pid, snap_ai.coord_agent_pid, ")
                        .append("snap_ai.status_change_time, ")
                        .append("snap_ai.client_platform, snap_ai.client_protocol, country_code, snap_ai.appl_id, snap_ai.sequence_no," +
                                " ")
                        .append("snap_ai.client_prdid, ")
                        .append("snap_ai.input_db_alias, snap_ai.client_db_alias, snap_ai.db_name, snap_ai.db_path, ")
                        .append("snap_ai.execution_id, snap_ai.corr_token, snap_ai.tpmon_client_userid, snap_ai.tpmon_client_wkstn, ")
                        .append("snap_ai.tpmon_client_app, snap_ai.tpmon_acc_str ")
                        .append("from table(SNAPSHOT_APPL_INFO(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_ai, " +
                                "")
                        .append("table(SNAPSHOT_STATEMENT(CAST(NULL as VARCHAR(1)), ").append(dbPartitionNum).append(")) as snap_s ")
                        .append("LEFT OUTER JOIN syscat.statements st ")
                        .append("ON st.pkgname = snap_s.package_name and st.sectno = snap_s.section_number ")
                        .append("where snap_s.agent_id = snap_ai.agent_id ");
            }
        }
        // The tail always adds an ORDER BY, and adds the inactive-session filter only when
        // inactive sessions are hidden; that filter is also what excludes the monitoring
        // connection itself.
        if (isTenOneOrHigher) {
            if (!showInactiveSessions) {
                // 10.1 columns must be referenced by their MON_GET_CONNECTION names, not the
                // aliases, because select aliases are not visible in the WHERE clause.
                query.append(" and snap_ai95.WORKLOAD_OCCURRENCE_STATE NOT IN ('INIT', 'CONNECTED', 'UOWWAIT') and " +
                        "snap_ai95.APPLICATION_ID not in " +
                        "(select application_id() as appl_id from sysibm.sysdummy1)");
            }
            query.append(" ORDER BY snap_ai95.APPLICATION_HANDLE");
        } else {
            if (nineSevenOrHigher) {
                if (!showInactiveSessions) {
                    // For 9.7 the status is compared by name, matching the count query for the
                    // same version.
                    query.append(" and snap_ai95.appl_status NOT IN ('INIT', 'CONNECTED', 'UOWWAIT') and " +
                            "snap_ai95.appl_id not in " +
                            "(select application_id() as appl_id from sysibm.sysdummy1)");
                }
            } else {
                if (!showInactiveSessions) {
                    // Before 9.7 the status is compared as numbers, the same list as the oldest
                    // count query.
                    query.append(" and snap_ai.appl_status not in (0,2,4) and snap_ai.appl_id not in (select application_id() as appl_id from sysibm.sysdummy1)");
                }
            }
            // Every branch before 10.1 selects snap_ai.agent_id or snap_ai95.agent_id; this ORDER
            // BY uses snap_ai95 from 9.7 on and snap_ai before that.
            query.append(nineSevenOrHigher ? " ORDER BY snap_ai95.agent_id" : " ORDER BY snap_ai.agent_id");
        }
        return query.toString();
    }

	/**
	 * For 10.5 and above the keys are the mode codes; below that, or with a null version, they
	 * become positions: "0" is "No Lock" and "5" is "Exclusive Lock".
	 */
	static Map<String, String> getDb2LockModesMap(DatabaseVersion dbVersion) {
		return getLocksMap(dbVersion, getLockModesMap());
	}

	/**
	 * Insertion order is significant because getLocksMap numbers entries in this order for older
	 * versions; adding or moving an entry changes what every later position means.
	 */
	private static Map<String, String> getLockModesMap() {
		Map<String, String> lockModes = new LinkedHashMap<>();
		lockModes.put("", "No Lock");
		lockModes.put("IS", "Intention Share Lock");
		lockModes.put("IX", "Intention Exclusive Lock");
		lockModes.put("S", "Share Lock");
		lockModes.put("SIX", "Share with Intention Exclusive Lock");
		lockModes.put("X", "Exclusive Lock");
		lockModes.put("IN", "Intent None (For Dirty Read)");
		lockModes.put("Z", "Super Exclusive Lock");
		lockModes.put("U", "Update Lock");
		lockModes.put("NS", "Share Lock (CS/RS)");
		lockModes.put("NX", "Next-key Exclusive Lock");
		lockModes.put("OW", "Weak Exclusive Lock");
		lockModes.put("NW", "Next-key Weak Exclusive Lock");

		return lockModes;
	}

    /**
     * Not passed through getLocksMap, so its keys are the status codes at every version; both the
     * four-letter and one-letter forms are listed, giving two keys for each of "Granted" and
     * "Converting".
     */
    static Map<String, String> getDb2LockStatusMap() {
		Map<String, String> lockStatus = new LinkedHashMap<>();

		lockStatus.put("CONV", "Converting");
		lockStatus.put("GRNT", "Granted");
		lockStatus.put("G", "Granted");
		lockStatus.put("C", "Converting");
		lockStatus.put("W", "Waiting");

		return lockStatus;
	}

    /**
     * Keys are full 16-character strings and not version-mapped; a lookup only hits when the value
     * matches one of these texts exactly.
     */
    static Map<String, String> getDb2LockAttributesMap() {
        Map<String, String> lockAttributes = new LinkedHashMap<>();
        lockAttributes.put("0000000000000000", "NONE");
        lockAttributes.put("0000000000000001", "Wait for availability.");
        lockAttributes.put("0000000000000002", "Acquired by escalation");
        lockAttributes.put("0000000000000004", "RR lock in block.");
        lockAttributes.put("0000000000000008", "Insert lock.");
        lockAttributes.put("0000000000000010", "Lock by RR scan.");
        lockAttributes.put("0000000000000020", "Update/delete row lock.");
        lockAttributes.put("0000000000010000", "Lock held by Indoubt Transaction.");
        lockAttributes.put("0000000010000000", "Allow new lock requests.");
        lockAttributes.put("0000000020000000", "A new lock requester.");

        return lockAttributes;
    }

    /**
     * Same version rule as the lock modes: below 10.5 the keys become positions "0" to "59".
     */
    static Map<String, String> getDb2LockObjectTypesMap(DatabaseVersion databaseVersion) {
        return getLocksMap(databaseVersion, getLockObjectTypes());
    }

    /**
     * Both name sets share one ordered map, so each contributes positions for older versions: "Not
     * Defined" is "0", "TABLE_LOCK" is "1", and "TABLE" (Table lock) lands at "26".
     */
    private static Map<String, String> getLockObjectTypes() {
        Map<String, String> lockObjectTypes = new LinkedHashMap<>();
        lockObjectTypes.put("Not Defined", "Not Defined");
        lockObjectTypes.put("TABLE_LOCK", "table lock type");
        lockObjectTypes.put("ROW_LOCK", "table row lock type");
        lockObjectTypes.put("INTERNAL_LOCK", "Internal lock type");
        lockObjectTypes.put("TABLESPACE_LOCK", "Tablespace lock type");
        lockObjectTypes.put("EOT_LOCK", "end of table lock");
        lockObjectTypes.put("KEYVALUE_LOCK", "key value lock");
        lockObjectTypes.put("SYSBOOT_LOCK", "Internal lock on the sysboot table");
        lockObjectTypes.put("INTERNALP_LOCK", "Internal Plan lock");
        lockObjectTypes.put("INTERNALV_LOCK", "Internal Variation lock");
        lockObjectTypes.put("INTERNALS_LOCK", "Internal Sequence lock");
        lockObjectTypes.put("INTERNALJ_LOCK", "Bufferpool lock");
        lockObjectTypes.put("INTERNALL_LOCK", "Internal Long/Lob lock");
        lockObjectTypes.put("INTERNALC_LOCK", "Internal Catalog Cache lock");
        lockObjectTypes.put("INTERNALB_LOCK", "Internal Online Backup lock");
        lockObjectTypes.put("INTERNALO_LOCK", "Internal Object Table lock");
        lockObjectTypes.put("INTERNALT_LOCK", "Internal Table Alter lock");
        lockObjectTypes.put("INTERNALQ_LOCK", "Internal DMS Sequence lock");
        lockObjectTypes.put("INPLACE_REORG_LOCK", "Inplace reorg lock");
        lockObjectTypes.put("BLOCK_LOCK", "Block lock type");
        lockObjectTypes.put("TABLE_PART_LOCK", "Table partition lock type");
        lockObjectTypes.put("AUTORESIZE_LOCK", "Autoresize lock type");
        lockObjectTypes.put("AUTOSTORAGE_LOCK", "Automatic storage lock type");
        lockObjectTypes.put("XML_PATH_LOCK", "XML Path lock type");
        lockObjectTypes.put("INTERNALM_LOCK", "Internal Extent Movement lock");
        lockObjectTypes.put("GLOBAL_DDL_LOCK", "Global DDL lock");
        lockObjectTypes.put("TABLE", "Table lock");
        lockObjectTypes.put("ROW", "Row lock");
        lockObjectTypes.put("TABLESPACE", "Table space lock");
        lockObjectTypes.put("EOT", "End of table lock");
        lockObjectTypes.put("KEYVALUE", "Key value lock");
        lockObjectTypes.put("SYSBOOT", "Sysboot lock");
        lockObjectTypes.put("PLAN", "Plan lock");
        lockObjectTypes.put("VARIATION", "Variation lock");
        lockObjectTypes.put("SEQUENCE", "Sequence lock");
        lockObjectTypes.put("BUFFERPOOL", "Buffer pool lock");
        lockObjectTypes.put("LOB", "LOB/Long region lock");
        lockObjectTypes.put("CATALOG", "Catalog cache lock");
        lockObjectTypes.put("ONLINE_BACKUP", "Online backup lock");
        lockObjectTypes.put("OBJECT_TABLE", "Object table lock");
        lockObjectTypes.put("ALTER_TABLE", "Table alter lock");
        lockObjectTypes.put("DMS_SEQUENCE", "DMS sequence lock");
        lockObjectTypes.put("REORG", "Inplace reorganization lock");
        lockObjectTypes.put("MDC_BLOCK", "MDC block lock");
        lockObjectTypes.put("TABLE_PARTITION", "Table partition lock");
        lockObjectTypes.put("AUTORESIZE", "Autoresize lock");
        lockObjectTypes.put("AUTOSTORAGE", "Autostorage lock");
        lockObjectTypes.put("XMLPATH", "XML path lock");
        lockObjectTypes.put("EXTENT_MOVEMENT", "Extent movement lock");
        lockObjectTypes.put("WORKLOAD", "Workload authorization lock");
        lockObjectTypes.put("FED_SERVER", "Federation server lock");
        lockObjectTypes.put("FED_USER", "Federation user mapping lock");
        lockObjectTypes.put("CHUNK", "Chunk lock");
        lockObjectTypes.put("LOAD_PRE_PART", "Load table pre-partitioning lock");
        lockObjectTypes.put("LOAD_PART", "Load table partitioning lock");
        lockObjectTypes.put("LOAD_TS", "Loading table space lock");
        lockObjectTypes.put("LONG_FIELD_ESC", "Long field escalation lock");
        lockObjectTypes.put("LONG_FIELD_SPACE", "Long field buddy space lock");
        lockObjectTypes.put("INSERT_RANGE", "Insert range lock");
        lockObjectTypes.put("COL_TABLE_SERIALIZE", "Column-organized table update/delete " +
        		"serialization lock.");
        return lockObjectTypes;
    }

    /**
     * From 10.5 on, returns the given map itself, keyed by code. Otherwise, including a null
     * version, it builds a new HashMap whose keys are the decimal positions of the values in
     * iteration order. Callers pass freshly built maps, so returning the same instance shares
     * nothing between calls.
     */
    static Map<String, String> getLocksMap(DatabaseVersion databaseVersion, Map<String, String> locksMap) {
        // The null check comes first, so a missing version never reaches equalsOrGreater and takes
        // the positional branch.
        boolean isTenFiveOrHigher = null != databaseVersion && databaseVersion.equalsOrGreater(new int[]{10, 5});
        if (isTenFiveOrHigher) {
            return locksMap;
        } else {
            // older versions key the descriptions by their position
            Map<String, String> lowerVersionLocksMap = new HashMap<>();
            // For a LinkedHashMap this iterates in insertion order, which is what fixes each
            // description's number.
            Collection<String> lockDescriptions = locksMap.values();
            int count = 0;
            for(String description : lockDescriptions) {
                // The key is the position rather than the value, so repeated descriptions are
                // still kept under separate keys.
                lowerVersionLocksMap.put(Integer.valueOf(count++).toString(), description);
            }
            return lowerVersionLocksMap;
        }
    }

}
