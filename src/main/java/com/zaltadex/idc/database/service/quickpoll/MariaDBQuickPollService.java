/*
 * Builds and runs a periodic sampling query against a MariaDB/MySQL server's active sessions. It
 * turns the rows into per-session wait samples, which it sends on as one list, and passes finished
 * statement digests to a fingerprint service. getQuickPollQuery builds the SQL lazily through
 * initQuickPollQuery, which picks performance_schema joins or a processlist-only query from the
 * schema state, enabled consumers, locking and database parameters. After each recheck interval it
 * rebuilds only if the consumer flags changed. The result-set handler reads columns through
 * getters guarded by supportedColumnNames, merges rows per session into sqlWaitEventMap, drops
 * excluded events, sends the rest and empties the map. psEnabled, isLockingEnabled and the length
 * limits are set while the query is built and read while rows are processed, so the query must be
 * built before any rows are handled.
 */
package com.zaltadex.idc.database.service.quickpoll;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.domain.MySQLHashHolder;
import com.zaltadex.idc.database.domain.SQLWaitEvent;
import com.zaltadex.idc.database.domain.SQLWaitEventList;
import com.zaltadex.idc.database.service.PerformanceSchemaService;
import com.zaltadex.idc.database.service.QuickPollService;
import com.zaltadex.idc.database.service.digest.DatabaseFingerprintService;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.util.SQLHashUtils;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.SQLStateSQLExceptionTranslator;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * quickPollQuery is assigned here but not declared, so it is inherited state that
 * getQuickPollQuery and initQuickPollQuery share with the superclass.
 */
public class MariaDBQuickPollService extends AbstractQuickPollService implements QuickPollService {

	/**
	 * The same token is written into the group_concat in the query and searched for in the
	 * handler, so both places must stay in step. Values are ordered by attr_name descending, so
	 * 'program_name' sorts before '_client_name' and is the one kept when both exist.
	 */
	private static final String SEPARATOR = "~^~";
		
	/**
	 * Stripped from event names so that, for example, "wait/io/table/sql/handler" becomes
	 * "io/table/sql/handler", the form tested when the module is refined.
	 */
	private static final String WAIT_SLASH = "wait/";

	/**
	 * The _TS values are compared for equality with trx_state. The _TOS values are searched for as
	 * substrings of trx_operation_state. The _DISPLAY values replace the module text.
	 */
	private static final String COMMITTING_TS = "COMMITTING";
	private static final String COMMITTING_TOS = "committing";
	private static final String COMMITTING_DISPLAY = "commit";
	
	private static final String ROLLING_BACK_TS = "ROLLING BACK";
	private static final String ROLLING_BACK_TOS = "rollback";
	private static final String ROLLING_BACK_DISPLAY = "rollback";

	private static final String LOCK_WAIT_TS = "LOCK WAIT";
	private static final String LOCK_WAIT_DISPLAY = "lock wait";
	
	/**
	 * Default for performance_schema_max_sql_text_length when the variable cannot be parsed. It is
	 * also the processlist limit when SQL text comes from performance_schema.threads. A length at
	 * or above the limit counts as totally truncated.
	 */
	private static final int THREADS_MAX_SQL_LENGTH = 1024;
	/**
	 * Limit used when current SQL comes from information_schema.processlist, either in the joined
	 * form or in the processlist-only query.
	 */
	private static final int PROCESSLIST_MAX_SQL_LENGTH = 65535;
	
	/**
	 * Empty until setIgnoreExampleStrings runs, so by default every non-null fingerprinted SQL is
	 * kept as an example.
	 */
	private String[] ignoreExampleSqlStrings = new String[0];
	/**
	 * Names the object kind behind a wait. Only TABLE, TEMP_TABLE and FILE change the event's
	 * fields; the other two are classified but left alone.
	 */
	private enum WaitResource {
				SYNCHRONIZATION("SYNCHRONIZATION"),
				FILE("FILE"),
				TABLE("TABLE"),
				TEMP_TABLE("TEMP TABLE"),
				SOCKET("SOCKET");

				private WaitResource(final String displayName) {
					this.displayName = displayName;
				}

				private final String displayName;

				public String getDisplayString() {
					return this.displayName;
				}
	}
	
	private PerformanceSchemaService performanceSchemaService;
	/**
	 * Keyed by session id. Rows of one poll merge into one event per session, and the map is
	 * handed to Utils.clearHashMap in the finally block of each poll.
	 */
	private HashMap<String, SQLWaitEvent> sqlWaitEventMap = new HashMap<>();
	private DatabaseFingerprintService fingerprintService;
	/**
	 * This field and the three after it are set in initQuickPollQuery and read by the result-set
	 * handler, so they describe the query most recently built.
	 */
	private boolean isLockingEnabled;
	private int maxStatementSqlTextLength;
	private int maxProcesslistSqlTextLength;
	private boolean psEnabled;
	
	// Cached column names
	private Set<String> supportedColumnNames = new HashSet<>();

	/**
	 * Interval in minutes from a system property, default 10. A non-numeric value throws
	 * NumberFormatException when the instance is created.
	 */
	private Duration qpCheckDuration = Duration.ofMinutes(Integer.parseInt(System.getProperty("com.zaltadex.idc.mysql.qp.recheck.interval", "10")));
	/**
	 * Deadline after which getQuickPollQuery checks the consumer flags again. init and every check
	 * move it forward by qpCheckDuration.
	 */
	private Instant qpRecheckTime = Instant.now().plus(qpCheckDuration);
	/**
	 * Consumer flags seen at the last build. Their equality with fresh flags decides whether a
	 * recheck rebuilds the query.
	 */
	private EventsEnabled lastEventsEnabled;
	
	/**
	 * Prefixes that mark normalized current SQL as ignored. The system property is pipe-separated
	 * and may be wrapped in double quotes, so "\"CALL |DO \"" gives ["CALL ", "DO "] with trailing
	 * spaces kept. Without the property the list is "CALL " and "SET ".
	 */
	static final List<String> ignoreProgramStatements = new ArrayList<>();
	static {
		String igParams = System.getProperty("com.zaltadex.idc.mysql.qp.ignore.statements");
		if (StringUtils.isNotEmpty(igParams)) {
			if (igParams.startsWith("\"")) {
				igParams = igParams.substring(1);
			}
			if (igParams.endsWith("\"")) {
				igParams = igParams.substring(0, igParams.length() - 1);
			}
			String[] statementParams = igParams.split("\\|");
			for(String statementParam : statementParams) {
				ignoreProgramStatements.add(statementParam);
			}
		} else {
			ignoreProgramStatements.add("CALL ");
			ignoreProgramStatements.add("SET ");
		}
	}
	
	public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService) {
		this.performanceSchemaService = performanceSchemaService;
	}
	
	public void setDatabaseFingerprintService(DatabaseFingerprintService fingerprintService) {
		this.fingerprintService = fingerprintService;
	}
	
	/**
	 * Splits a comma-separated list after stripping one leading and one trailing quote, and drops
	 * empty items. For example, "\"SELECT 1,,SHOW \"" yields ["SELECT 1", "SHOW "]. A null
	 * argument keeps the previous array.
	 */
	public void setIgnoreExampleStrings(String ignoreExampleStrings) {

		if (ignoreExampleStrings != null) {
			
			if (ignoreExampleStrings.startsWith("\"")) {
				ignoreExampleStrings = ignoreExampleStrings.substring(1);
			}
			if (ignoreExampleStrings.endsWith("\"")) {
				ignoreExampleStrings = ignoreExampleStrings.substring(0, ignoreExampleStrings.length() - 1);
			}
			String[] elements = ignoreExampleStrings.split(",");
			
			ArrayList<String> stringList = new ArrayList<>(elements.length);
			for (String element : elements) {
				if (StringUtils.isNotEmpty(element)) {
					stringList.add(element);
				}
			}
			
			this.ignoreExampleSqlStrings = stringList.toArray(new String[stringList.size()]);
		}
	}
	
	/**
	 * Restarts the recheck timer before the superclass initializes, so the first recheck is
	 * counted from init rather than from construction.
	 */
	@Override
	public void init() throws Exception {
		this.qpRecheckTime = Instant.now().plus(this.qpCheckDuration);
		super.init();
	}

	@Override
	public String getQuickPollQuery() {

		// A recheck is due only when a query already exists and its deadline has passed. The first
		// call builds with recheck false.
		boolean time = quickPollQuery != null && Instant.now().isAfter(qpRecheckTime);
		if (quickPollQuery == null || time) {
			boolean refreshed = initQuickPollQuery(time);
			// The DAO's query cache is cleared only when a recheck actually produced a different
			// query.
			if (time && refreshed) {
				getSqlWaitEventDao().clearQuickPollQueryCache(); 
				logger.debug("MariaDB Quick Poll Changed.");
			}
			// The deadline moves forward after every check, whether or not the query changed.
			qpRecheckTime = Instant.now().plus(qpCheckDuration);
		}
				
		return getQuickPollQuery(quickPollQuery,  "lastwaittype", false, this.quickPollOrderByClause);
	}

	/**
	 * Returns true only for a recheck that rebuilt the query. A first build returns false, and a
	 * recheck with unchanged consumer flags returns false before anything is touched. A rebuild
	 * also re-reads the parameters, the schema state, the locking setting and the global
	 * variables.
	 */
	private boolean initQuickPollQuery(boolean recheck) {
		
		EventsEnabled eventsEnabled = getEventsEnabled();
		
		if (quickPollQuery != null && recheck && lastEventsEnabled != null && lastEventsEnabled.equals(eventsEnabled)) {
			return false;
		}
		
		// Sleeping sessions idle for at most this many seconds are still sampled. A parameter of
		// zero or more is used as is. A negative value means twice the poll interval in seconds,
		// at least 1: 1000 ms gives round(2.0) = 2, and 200 ms gives round(0.4) = 0, raised to 1.
		long idleTimeShort = 0L;
		long idleTime = getDatabaseParameter(databaseID, Parameter.MYSQL_OR_MARIADB_QUICKPOLL_IDLE_TIME).getLong();
		
		if(idleTime >= 0L) {
			idleTimeShort = idleTime;
		}
		else {
			long quickPollIntervalSeconds = Math.round(getQuickPollIntervalMillis()/1000D * 2);
			idleTimeShort = Math.max(1, quickPollIntervalSeconds);
		}
		
		PerformanceSchemaState psState = performanceSchemaService.getPerformanceSchemaState(databaseID);
		// EFFECTIVELY_DISABLED also selects the performance_schema query shape. The state is
		// stored as a database parameter as well.
		psEnabled = psState == PerformanceSchemaState.ENABLED || psState == PerformanceSchemaState.EFFECTIVELY_DISABLED;
		parameterService.updateDatabaseParameterValue(databaseID, Parameter.MYSQL_OR_MARIADB_PS_STATE, new ParameterValue(psState.toString()));
	
		// Forces the handler to re-read column labels, because the rebuilt query may select
		// different columns.
		supportedColumnNames.clear();
		
		isLockingEnabled = isLockingEnabled();
			
		boolean useAttrsTable = getUseAttrsTable();
		maxStatementSqlTextLength = getGlobalVariable("performance_schema_max_sql_text_length", THREADS_MAX_SQL_LENGTH);
		// Starts at the processlist limit and drops to the threads limit below when current SQL
		// comes from performance_schema.threads.
		maxProcesslistSqlTextLength = PROCESSLIST_MAX_SQL_LENGTH;

		StringBuilder sb = new StringBuilder();
		boolean isDummyFromClause = true;
		
		if(psEnabled) {
			
			// When true, information_schema.processlist is the base table and threads is
			// left-joined to it. Otherwise threads alone supplies the session columns.
			boolean joinOnPL = getJoinOnProcesslist();
			if(!joinOnPL) {
				maxProcesslistSqlTextLength = THREADS_MAX_SQL_LENGTH;
			}

			String connectAttribsSelect = "";
			String connectAttribsJoin = "";
			// One row per connection, holding its program_name and _client_name attribute values
			// joined by SEPARATOR. The handler later keeps only the first value.
			if (useAttrsTable) {
				connectAttribsSelect = "conn.PROGRAM_NAME as program_name, ";
				connectAttribsJoin = "LEFT JOIN (select processlist_id, group_concat(attr_value order by attr_name desc SEPARATOR '" + SEPARATOR + "') PROGRAM_NAME from performance_schema.session_connect_attrs where attr_name in ('program_name','_client_name') group by processlist_id ) conn on t.PROCESSLIST_ID = conn.PROCESSLIST_ID ";
			}
			
			sb.append("SELECT ");
			
			// Both branches use the same column aliases, so one handler reads either form. The
			// processlist host is cut at the first ':' in SQL, dropping the port.
			if(joinOnPL) {
				sb.append("pl.ID AS conn_id, ");
				sb.append("pl.USER as user, ");
				sb.append("substring_index(pl.HOST, ':', 1) as host, ");
				sb.append("pl.DB AS db, ");
				sb.append("lower(pl.STATE) AS state, ");
				sb.append("pl.INFO AS current_sql, ");
				sb.append("length(pl.INFO) AS current_sql_length, ");
				sb.append("MD5(pl.INFO) AS current_sql_md5, ");
				sb.append("pl.COMMAND AS command, ");
			}
			else {
				sb.append("t.PROCESSLIST_ID AS conn_id, ");
				sb.append("t.PROCESSLIST_USER as user, ");
				sb.append("t.PROCESSLIST_HOST as host, ");
				sb.append("t.PROCESSLIST_DB AS db, ");
				sb.append("lower(t.PROCESSLIST_STATE) AS state, ");
				sb.append("t.PROCESSLIST_INFO AS current_sql, ");
				sb.append("length(t.PROCESSLIST_INFO) AS current_sql_length, ");
				sb.append("MD5(t.PROCESSLIST_INFO) AS current_sql_md5, ");
				sb.append("t.PROCESSLIST_COMMAND AS command, ");
			}		
			
			sb.append("w.EVENT_ID AS wait_event_id, ");
			sb.append("w.END_EVENT_ID AS wait_event_end_id, ");
			sb.append("w.EVENT_NAME AS wait_event_name, ");
			sb.append("w.OPERATION as wait_operation, ");
			sb.append("w.OBJECT_SCHEMA as wait_schema, ");
			sb.append("w.OBJECT_NAME as wait_object_name, ");
			sb.append("w.OBJECT_TYPE as wait_type, ");
			sb.append("w.INDEX_NAME as wait_index, ");
			sb.append("s.EVENT_NAME as statement_event, ");
			sb.append("s.SQL_TEXT as statement_sql, ");
			sb.append("MD5(s.SQL_TEXT) as statement_sql_md5, ");
			// Yields 1 when DIGEST_TEXT, after trimming the right side, ends in '...'. The handler
			// compares the value with "1".
			sb.append("case when right(rtrim(s.DIGEST_TEXT), 3) = '...' then 1 else 0 end as statement_digest_truncated, ");			// Check trailing '...' to see if truncated
			sb.append("s.DIGEST as statement_digest, ");
			sb.append("s.EVENT_ID AS statement_event_id, ");
			sb.append("s.END_EVENT_ID AS statement_event_end_id, ");
			sb.append(connectAttribsSelect);
			sb.append("trx.trx_state, ");
			sb.append("trx.trx_operation_state, ");
			
			// A null blocking_id column keeps the select list the same shape when locking is off.
			// The handler reads the column only when locking is enabled.
			if(isLockingEnabled) {
				sb.append("trx.blocking_id ");
			}
			else {
				sb.append("null blocking_id ");				
			}
							
			StringBuilder fromClause = new StringBuilder();
			
			if(joinOnPL) {
				fromClause.append("FROM information_schema.processlist pl ");
				fromClause.append("LEFT JOIN performance_schema.threads AS t on pl.id = t.PROCESSLIST_ID ");
			}
			else {
				fromClause.append("FROM performance_schema.threads AS t ");
			}
			
			// When a consumer is disabled, a one-row derived table of nulls stands in for it. The
			// w.* and s.* aliases still resolve and every row gets nulls, so no wait or digest
			// data is used.
			if (eventsEnabled.isEventsWaitsCurrentEnabled()) {
				// Only open waits (END_EVENT_ID null) that are not 'idle' are joined, though a
				// thread can still match several rows.
				fromClause.append("LEFT JOIN performance_schema.events_waits_current as w on w.thread_id = t.THREAD_ID and w.END_EVENT_ID is null and w.EVENT_NAME <> 'idle' ");
			} else {
				fromClause.append("LEFT JOIN (select null as thread_id, null AS EVENT_ID, null AS END_EVENT_ID, null AS EVENT_NAME, null as OPERATION, null as OBJECT_SCHEMA, null as OBJECT_NAME, null as OBJECT_TYPE, null as INDEX_NAME) as w on w.thread_id = t.THREAD_ID ");
			}
			
			if (eventsEnabled.isEventsStatementsCurrentEnabled()) {
				fromClause.append("LEFT JOIN performance_schema.events_statements_current as s on s.thread_id = t.THREAD_ID and s.DIGEST is not null ");
			} else {
				fromClause.append("LEFT JOIN (select null as thread_id, null AS EVENT_NAME, null AS SQL_TEXT, null AS DIGEST_TEXT, null as DIGEST, null as EVENT_ID, null as END_EVENT_ID) as s on s.thread_id = t.THREAD_ID ");
			}
			
			fromClause.append(connectAttribsJoin);
			// The blocking join is keyed on the threads processlist id even when processlist is
			// the base table.
			fromClause.append(getBlockingJoin("t.PROCESSLIST_ID"));
			isDummyFromClause = appendFromClause(sb, fromClause.toString());
			
			sb.append(" ");
			
			if(joinOnPL) {
				
				// The t.INSTRUMENTED = 'YES' test also drops processlist rows that found no
				// threads match, because a null never equals 'YES'. Each shape excludes the
				// polling connection, needs some SQL text, and keeps Sleep sessions only within
				// idleTimeShort seconds.
				sb.append("WHERE pl.ID is not null ");
				sb.append("AND t.INSTRUMENTED = 'YES' ");
				sb.append("AND pl.ID <> connection_id() ");
				sb.append("AND (pl.INFO is not null or s.SQL_TEXT is not null) ");
				sb.append("AND (pl.COMMAND <> 'Sleep' or pl.TIME <= ").append(idleTimeShort).append(") ");
			}
			else {
				
				sb.append("WHERE t.PROCESSLIST_ID is not null ");
				sb.append("AND t.INSTRUMENTED = 'YES' ");
				sb.append("AND t.PROCESSLIST_ID <> connection_id() ");
				sb.append("AND (t.PROCESSLIST_INFO is not null or s.SQL_TEXT is not null) ");
				sb.append("AND (t.PROCESSLIST_COMMAND <> 'Sleep' or t.PROCESSLIST_TIME <= ").append(idleTimeShort).append(") ");
			}
		}	
		else {
			
			// Without performance_schema only processlist columns are selected. The handler's
			// guarded getters return null for every wait and statement column, so digests are
			// never processed here.
			sb.append("SELECT ");
			sb.append("ID as conn_id, ");
			sb.append("USER as user, ");
			sb.append("HOST as host, ");
			sb.append("DB as db, ");
			sb.append("lower(STATE) as state, ");
			sb.append("INFO as current_sql, ");
			sb.append("length(INFO) current_sql_length, ");
			sb.append("MD5(INFO) AS current_sql_md5, ");
			sb.append("COMMAND as command, ");
			sb.append(isLockingEnabled ? "trx.blocking_id, " : "null blocking_id, ");
			sb.append("trx.trx_state, ");
			sb.append("trx.trx_operation_state ");
			
			StringBuilder fromClause = new StringBuilder();
			
			fromClause.append("FROM information_schema.processlist pl ");
			fromClause.append(getBlockingJoin("pl.ID"));
			isDummyFromClause = appendFromClause(sb, fromClause.toString());
			
			sb.append(" ");
			
			// In this shape Sleep sessions are always excluded, whatever the idle time.
			sb.append("WHERE COMMAND <> 'Sleep' ");
			sb.append("AND ID <> connection_id()");
			
		}		
		quickPollQuery = sb.toString();

		if (isDummyFromClause) {
			logger.warn("Fake quick poll query is [{}]", quickPollQuery);
		}
		// lastEventsEnabled still holds the previous flags here, which lets the message tell a
		// changed consumer from an unchanged one.
		if (recheck && logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder("MySQL enabled events have changed: ");
			String changedValue = eventsEnabled.isEventsWaitsCurrentEnabled() != lastEventsEnabled.isEventsWaitsCurrentEnabled() ? "has changed to" : "is";
			builder.append(String.format("'events_waits_current' %s '%b'", changedValue, eventsEnabled.isEventsWaitsCurrentEnabled())).append(", ");
			changedValue = eventsEnabled.isEventsStatementsCurrentEnabled() != lastEventsEnabled.isEventsStatementsCurrentEnabled() ? "has changed to" : "is";
			builder.append(String.format("'events_statements_current' %s '%b'", changedValue, eventsEnabled.isEventsStatementsCurrentEnabled())).append(".");
			logger.debug(builder.toString());
		}
		lastEventsEnabled = eventsEnabled;
		return recheck;
	}

	/**
	 * Any parse failure, including a null or empty value, returns the default. For example, a
	 * value that cannot be read as an integer gives THREADS_MAX_SQL_LENGTH = 1024.
	 */
	private int getGlobalVariable(String varName, int defalt) {
		
		String varValue = performanceSchemaService.showGlobalVariable(varName);
		
		int value = defalt;
		try {
			value = Integer.parseInt(varValue);
		} catch(Exception e) {
			// Use the default
		}
		return value;
	}

	/**
	 * Produces a LEFT JOIN aliased trx, keyed on the given processlist-id column, so trx_state and
	 * trx_operation_state can be selected in either case. With locking on, each InnoDB
	 * transaction's row also carries the thread id of one blocker. When a transaction waits on
	 * several, the smallest blocking transaction id is used: waits on 12 and 9 give 9's thread.
	 */
	private String getBlockingJoin(String PLIDCol) {
		
		StringBuilder b = new StringBuilder();
		
		if(isLockingEnabled) {
			
			// MySQLUtils decides from the monitored database's properties whether lock waits come
			// from performance_schema.data_lock_waits or from
			// information_schema.INNODB_LOCK_WAITS. The column names differ between the two.
			boolean isUpAndRunning8 = MySQLUtils.usePerformanceLockTables(getMonitoredDatabaseProperties());
			
			b.append("LEFT JOIN (");
			b.append("SELECT trx.trx_mysql_thread_id processlist_id, blocking_trx.trx_mysql_thread_id blocking_id, ");
			b.append("trx.trx_state, trx.trx_operation_state ");
			b.append("FROM information_schema.INNODB_TRX trx ");
			
			if(isUpAndRunning8) {
				b.append("LEFT JOIN (select REQUESTING_ENGINE_TRANSACTION_ID, MIN(BLOCKING_ENGINE_TRANSACTION_ID) blocking_trx_id ");
				b.append("from performance_schema.data_lock_waits ");
				b.append("group by REQUESTING_ENGINE_TRANSACTION_ID) ");
				b.append("lock_waits on trx.trx_id=lock_waits.REQUESTING_ENGINE_TRANSACTION_ID ");
			}
			else {
				b.append("LEFT JOIN (select requesting_trx_id, MIN(blocking_trx_id) blocking_trx_id ");
				b.append("from information_schema.INNODB_LOCK_WAITS ");
				b.append("group by requesting_trx_id) ");
				b.append("lock_waits on trx.trx_id=lock_waits.requesting_trx_id ");
			}
			
			b.append("LEFT OUTER JOIN information_schema.INNODB_TRX blocking_trx on lock_waits.blocking_trx_id=blocking_trx.trx_id) trx ");
			b.append("on trx.processlist_id = ").append(PLIDCol).append(" ");
		}
		else {
			b.append("LEFT JOIN information_schema.INNODB_TRX as trx on trx.trx_mysql_thread_id=").append(PLIDCol).append(" ");
		}
		
		return b.toString();
	}
	
	/**
	 * Each call returns a new handler bound to the database type, which is passed to every
	 * SQLWaitEvent it creates.
	 */
	@Override
	public QuickPollResultSetHandler getQuickPollResultSetHandler(DatabaseType databaseType) {
		return new MySQLQuickPollResultSetHandler(databaseType);
	}
	
	private class MySQLQuickPollResultSetHandler implements QuickPollResultSetHandler {

		private DatabaseType databaseType;
		
		public MySQLQuickPollResultSetHandler(DatabaseType databaseType) {
			this.databaseType = databaseType;
		}
		
		@Override
		public long process(ResultSet rs, Timestamp ts, Long poll) throws SQLException {
			long excluded = 0;
			long processed = 0;
			int sqlTextTotallyTruncatedCount = 0;
			int sqlDigestTotallyTruncatedCount = 0;
			int sqlDigestProcessedCount = 0;

			try {

				// Column names should be the same for all rows, cache these
				if (supportedColumnNames.isEmpty()) {
					int columnCount = rs.getMetaData().getColumnCount();
					for (int i = 1; i <= columnCount; i++) {
						String columnName = rs.getMetaData().getColumnLabel(i);
						supportedColumnNames.add(columnName);
					}
				}

				// sqlHashMap maps each stored SQL hash to the MD5 of its current SQL, for caching
				// after sending. waitEvents holds the highest open wait event id seen per session
				// in this poll.
				Map<Long, String> sqlHashMap = new HashMap<>();
				Map<String, Long> waitEvents = new HashMap<>();

				List<String> excludeTypes = getSqlWaitEventDao().getExcludedEventTypeList();

				while (rs.next()) {
					// Skip rows that have neither current nor statement SQL
					String current_sql_md5 = getString(rs, "current_sql_md5");
					String statement_sql_md5 = getString(rs, "statement_sql_md5");
					// A row without SQL on either path adds nothing, so it is skipped before any
					// other column is read.
					if (StringUtils.isEmpty(current_sql_md5) && StringUtils.isEmpty(statement_sql_md5)) {
						continue;
					}
											
					// Common
					String session_id = getString(rs, "conn_id");
					String dbUsername = getString(rs, "user");
					String machineName = getString(rs, "host");
					machineName = normalizeHost(machineName);
					// The row's database name is carried in the OS-username field of the event,
					// which defaults to "No Database" below.
					String osUsername = getString(rs, "db");
					String event = getString(rs, "state");
					String command = getString(rs, "command");
					String current_sql = getString(rs, "current_sql");
					int currentSqlLength = getInt(rs, "current_sql_length", 0);
					Long wait_event_id = getLong(rs, "wait_event_id");
					Long wait_event_end_id = getLong(rs, "wait_event_end_id");
					String wait_event_name = getString(rs, "wait_event_name");
					if (wait_event_name != null && wait_event_name.startsWith(WAIT_SLASH)) {
						wait_event_name = wait_event_name.substring(WAIT_SLASH.length());
					}
					String module = getString(rs, "wait_operation");
					String wait_type = getString(rs, "wait_type");
					
							
					String schemaName = getString(rs, "wait_schema");
					String objectName = getString(rs, "wait_object_name");
					String indexName = getString(rs, "wait_index");
							
					// Statement details
					String statement_event = getString(rs, "statement_event");
					String statement_sql = getString(rs, "statement_sql");
					int statementSqlLength = 0;
					if(statement_sql != null) {
						statementSqlLength = statement_sql.length();
					}
					String statement_digest_truncated = getString(rs, "statement_digest_truncated");
					String statement_digest = getString(rs, "statement_digest");
					Long statement_event_id = getLong(rs, "statement_event_id");
					Long statement_event_end_id = getLong(rs, "statement_event_end_id");
					String program_name = getString(rs, "program_name");

					// group_concat joined the attribute values with SEPARATOR, so everything from
					// the first separator on is dropped.
					if (StringUtils.isNotEmpty(program_name)) {
						// Concatenated attribute values; keep only the first one
						int sepIndex = program_name.indexOf(SEPARATOR);
						if (sepIndex >= 0) {
							program_name = program_name.substring(0, sepIndex);
						}
					}
					
					Long blocking_session_id = isLockingEnabled ? getLong(rs, "blocking_id") : null;
					String trx_state =  getString(rs, "trx_state");
					String trx_operation_state =  getString(rs, "trx_operation_state");
					// The literal text "null" is treated like SQL NULL so it cannot take part in
					// the substring checks that refine the module.
					if("null".equals(trx_operation_state)) {
						trx_operation_state = null;
					}
					
					// Dumps the whole row on one line, with line breaks removed and
					// non-displayable characters replaced, so SQL text cannot split a log entry.
					if (logger.isTraceEnabled()) {
						int columnCount = rs.getMetaData().getColumnCount();
						StringBuilder b = new StringBuilder();
						for (int i = 1; i <= columnCount; i++) {
							String columnName = rs.getMetaData().getColumnLabel(i);
							String columnValue = rs.getString(i);
							b.append(columnName).append("=").append(columnValue);
							if (i < columnCount) {
								b.append(", ");
							}
						}
						logger.trace(StringUtils.replaceNonDisplayableChars(b.toString().replace("\n", "").replace("\r", ""), " "));
					}
					
					boolean haveCurrentSql = StringUtils.isNotEmpty(current_sql);
					boolean haveStatementSql = StringUtils.isNotEmpty(statement_sql);
					
					// For example, with a limit of 1024 a SQL length of 1024 already counts as
					// totally truncated.
					boolean currentSqlTotallyTruncated = currentSqlLength >= maxProcesslistSqlTextLength;
					boolean sqlTextTotallyTruncated = statementSqlLength >= maxStatementSqlTextLength;
					boolean digestTotallyTruncated = "1".equals(statement_digest_truncated);
					
					boolean isValidState = StringUtils.isNotEmpty(event);
					// Wait time needs a state, current SQL and a command other than Sleep. A row
					// with only statement SQL can still feed the digest path.
					boolean countAsWaitTime = isValidState && haveCurrentSql && StringUtils.isNotEmpty(command) && !"Sleep".equalsIgnoreCase(command);
					
					boolean ignore = false;
					String currentFingerPrintedSql = null;
					Long currentDigestHash = null;
					
					// The processor resolves the SQL hash. Its ignore flag, from the MD5 cache or
					// a matching prefix, removes the row from wait time, examples and the wait
					// sample.
					if(countAsWaitTime) {
						CurrentSqlProcessor proc = new CurrentSqlProcessor(current_sql, current_sql_md5);
						currentFingerPrintedSql = proc.getFingerprintedSql();
						ignore = proc.shouldIgnore();
						currentDigestHash = proc.getSqlHash();
						if(ignore) {
							countAsWaitTime = false;
						}
					}
					
					boolean processExample = countAsWaitTime && processExample(currentFingerPrintedSql);
					// The events_waits_current columns are used only for an open, non-idle wait on
					// a row counted as wait time.
					boolean useEventsWaitsCurrentData = countAsWaitTime && wait_event_id != null && wait_event_end_id == null && !"idle".equalsIgnoreCase(wait_event_name);
					// A digest is used only for a statement with both event ids present and an
					// END_EVENT_ID set, with statement SQL below the length limit and a non-empty
					// digest.
					boolean processDigest = statement_event_id != null && statement_event_end_id != null &&	!sqlTextTotallyTruncated && haveStatementSql && StringUtils.isNotEmpty(statement_digest);
					
					// Check for truncated digest.	
					if (processDigest && digestTotallyTruncated) {
						processDigest = false;
						sqlDigestTotallyTruncatedCount++;
					}
					
					logger.trace("haveCurrentSql={}, haveStatementSql={}, currentSqlLength={}, currentSqlTruncated={}, "
							+ "statementSqlTruncated={}, digestSqlTruncated={}, isValidState={}, countAsWaitTime={}, "
							+ "useEventsWaitsCurrentData={}, ignoreSql={}, processExample={}, processDigest={}",
							haveCurrentSql, haveStatementSql, currentSqlLength, currentSqlTotallyTruncated, 
							sqlTextTotallyTruncated, digestTotallyTruncated, isValidState, countAsWaitTime, 
							useEventsWaitsCurrentData, ignore, processExample, processDigest);
									
					if(countAsWaitTime) {
										
						// Truncated current SQL is counted only for rows that are counted as wait
						// time.
						if(currentSqlTotallyTruncated) {
							sqlTextTotallyTruncatedCount++;
						}
						
						// We may have multiple rows from events_waits_current due to the join with information_schema.innodb_trx on 
						// the processlist_id, so we just get the max last in the interval.
						
						SQLWaitEvent sqlWaitEvent = sqlWaitEventMap.get(session_id);
						if (sqlWaitEvent == null) {
							sqlWaitEvent = new SQLWaitEvent(databaseType, excludeTypes);
						}
						
						// Clear or update the wait fields 
						boolean overrideWaitAction = false;
						// A session's first open wait, or one with a higher event id, takes over
						// the action and resource fields. With ids 100 then 120 both override; a
						// later 110 only fills fields still empty.
						if(useEventsWaitsCurrentData) {
							// Update only if the wait_event_id is bigger than the last one for this session
							Long lastWaitId = waitEvents.get(session_id);
							if(lastWaitId == null || (wait_event_id != null && wait_event_id > lastWaitId)) {
								overrideWaitAction = true;
								waitEvents.put(session_id, wait_event_id);
							}
						}
						
						// Resource fields are filled on any open wait, even without override, but
						// existing values are replaced only on override.
						if(psEnabled && useEventsWaitsCurrentData) {
							
							WaitResource wr = getWaitResource(schemaName, objectName, wait_type);
							
							if(wr != null) {
							
								switch (wr) {
									case TABLE:
									case TEMP_TABLE:
										if(overrideWaitAction || StringUtils.isEmpty(sqlWaitEvent.getTableName())) {
											sqlWaitEvent.setTableName(objectName);
										}
										if(overrideWaitAction || StringUtils.isEmpty(sqlWaitEvent.getIndexName())) {
											sqlWaitEvent.setIndexName(indexName);
										}
										if(overrideWaitAction || StringUtils.isEmpty(sqlWaitEvent.getWaitResource())) {
											sqlWaitEvent.setWaitResource(wr.getDisplayString());
										}
										break;
									case FILE:
										if(overrideWaitAction || StringUtils.isEmpty(sqlWaitEvent.getFileName())) {
											sqlWaitEvent.setFileName(objectName);
										}
										if(overrideWaitAction || StringUtils.isEmpty(sqlWaitEvent.getWaitResource())) {
											sqlWaitEvent.setWaitResource(wr.getDisplayString());
										}
										break;
									case SYNCHRONIZATION:
									case SOCKET:
									default:
										break;
								}
							}
						}

						// These fields are overwritten by every row, so the session's last row
						// decides them.
						sqlWaitEvent.setInterval(poll);
						sqlWaitEvent.setTimestamp(ts);
						sqlWaitEvent.setSessionID(session_id);
						sqlWaitEvent.setWaitEvent(event);
						sqlWaitEvent.setDbUsername(StringUtils.ifNull(dbUsername, "No Login", 700));
						sqlWaitEvent.setOsUsername(StringUtils.ifNull(osUsername, "No Database", 700));
						sqlWaitEvent.setMachineName(StringUtils.ifNull(machineName, "No Host Name", 700));
						sqlWaitEvent.setProgramName(StringUtils.ifNull(program_name,"No Program Name", 700));
						
						// Action and module change only when this row's wait took over for the
						// session.
						if(overrideWaitAction) {
							
							if(StringUtils.isNotEmpty(wait_event_name)) {
								sqlWaitEvent.setAction(wait_event_name);
							}
							if(StringUtils.isNotEmpty(module)) {
								
								// Refine the module with the transaction state
								if(countAsWaitTime && "io/table/sql/handler".equalsIgnoreCase(wait_event_name) && trx_state != null) {
									if(LOCK_WAIT_TS.equals(trx_state)) {
										module = LOCK_WAIT_DISPLAY;
									}
									else if(COMMITTING_TS.equals(trx_state) || (trx_operation_state != null && trx_operation_state.contains(COMMITTING_TOS))) {
										module = COMMITTING_DISPLAY;
									}
									else if(ROLLING_BACK_TS.equals(trx_state) || (trx_operation_state != null && trx_operation_state.contains(ROLLING_BACK_TOS))) {
										module = ROLLING_BACK_DISPLAY;
									}
								}
								sqlWaitEvent.setModule(module);
							}
						}
						
						// The SQL hash and text are set only while the event has no hash or no
						// text. After that, the first row that supplied them keeps them for the
						// rest of the poll.
						boolean hashed = sqlWaitEvent.getSqlHash() == null || StringUtils.isEmpty(sqlWaitEvent.getSqlText());
						if(hashed && currentDigestHash != null) {
							
							sqlWaitEvent.setSqlHash(currentDigestHash);	
							sqlWaitEvent.setSqlTextTruncated(currentSqlTotallyTruncated);			
							sqlWaitEvent.setDatabaseName(osUsername);
							// Remembers the MD5 so that, once the event is sent, the hash can be
							// cached against the raw SQL.
							sqlHashMap.put(currentDigestHash, current_sql_md5);
							
							if(StringUtils.isNotEmpty(currentFingerPrintedSql)) {
								sqlWaitEvent.setSqlText(currentFingerPrintedSql);
							}
						}			
						
						// A blocking id is only ever set, never cleared, so one blocked row marks
						// the session for this poll.
						if(isLockingEnabled) {
							if(blocking_session_id != null) {
								sqlWaitEvent.setBlockingSessionID(blocking_session_id);
							}
						}
						
						if(processExample) {
							getSqlExampleService().addExample(currentDigestHash, current_sql, currentSqlTotallyTruncated);
						}
						
						// An event is stored only once it has a SQL hash, so a new event for a row
						// without a resolved hash is dropped.
						if(sqlWaitEvent.getSqlHash() != null) {
							sqlWaitEventMap.put(session_id, sqlWaitEvent);
						}
					}

					// Process the statement digest independently of the wait event
					if (processDigest && StringUtils.isNotEmpty(statement_sql_md5)) {
						boolean isCallProcedure = "statement/sql/call_procedure".equalsIgnoreCase(statement_event);
						boolean isSetOption = "statement/sql/set_option".equalsIgnoreCase(statement_event);
						if (!isCallProcedure && !isSetOption) {
							fingerprintService.normalizeAndSave(statement_digest, statement_sql, statement_sql_md5);
							sqlDigestProcessedCount++;
						}
					}
				}
				
				// Locking relationships are worked out over all merged events before exclusions,
				// so an excluded event is still passed to updateLockingRelationships below.
				if(isLockingEnabled) {
					setLockingRelationships(sqlWaitEventMap);
				}
				
				long t = TimingService.getStartTime();

				SQLWaitEventList sqlWaitEventList = new SQLWaitEventList(ts);

				for (SQLWaitEvent sqlWaitEvent : sqlWaitEventMap.values()) {

					Long digestHash = sqlWaitEvent.getSqlHash();

					if (isExcluded(sqlWaitEvent)) {
						logger.trace("Ignored {}", sqlWaitEvent);
						updateLockingRelationships(sqlWaitEvent);
						excluded++;
						continue;
					}

					logger.trace("Adding sqlWaitEvent: {}", sqlWaitEvent);
					sqlWaitEventList.add(sqlWaitEvent);
					processed++;

					// Only events that are actually sent have their hash cached against the raw
					// SQL's MD5.
					String unhashedSql = sqlHashMap.get(digestHash);
					if (StringUtils.isNotEmpty(unhashedSql)) {
						fingerprintService.cacheForSqlText(digestHash, unhashedSql, true, false);
					}
				}

				TimingService.end(TimingEvent.QUICKPOLL_EXCLUSIONS, t, databaseID, excluded);

				send(sqlWaitEventList);

				TimingService.count(TimingEvent.QUICKPOLL_TEXT_TRUNCATED, databaseID, sqlTextTotallyTruncatedCount);
				TimingService.count(TimingEvent.QUICKPOLL_DIGESTS_TRUNCATED, databaseID, sqlDigestTotallyTruncatedCount);
				TimingService.count(TimingEvent.QUICKPOLL_DIGESTS_PROCESSED, databaseID, sqlDigestProcessedCount);

			} finally {
				// Runs even when processing throws, so a failed poll cannot leak events into the
				// next one.
				Utils.clearHashMap(sqlWaitEventMap);
			}

			return processed;
		}
	}
		
	/**
	 * Returns null for a column that the current query shape does not select, instead of letting
	 * ResultSet throw, so one handler serves both shapes.
	 */
	public String getString(ResultSet rs, String attr) throws SQLException {	
		return supportedColumnNames.contains(attr) ? rs.getString(attr) : null;
	}
	
	@Override
	public Long getLong(ResultSet rs, String columnName) throws SQLException {
		return supportedColumnNames.contains(columnName) ? super.getLong(rs, columnName) : null;
	}
	
	/**
	 * Returns the default when the column is absent or SQL NULL. A stored value of -1 also maps to
	 * the default, because -1 is the internal marker for "not read".
	 */
	public int getInt(ResultSet rs, String attrName, int defalt) throws SQLException {

		int value = -1;
		
		if (supportedColumnNames.contains(attrName)) {
			value = rs.getInt(attrName);
			if (rs.wasNull()) {
				value = defalt;
			}
		}
		return value == -1 ? defalt : value;
	}
	
	/**
	 * Resolves the hash of one piece of current SQL, using the fingerprint service's MD5 cache
	 * first. On a cache hit already hashed for SQL text, the cached hash is used and
	 * fingerprintedSql stays null. Callers then set no SQL text and keep no example. Otherwise the
	 * SQL is normalized, checked against the ignore prefixes, hashed, and cached by MD5 together
	 * with its ignore flag.
	 */
	class CurrentSqlProcessor {

		private String fingerprintedSql;
		private boolean shouldIgnore;
		private Long sqlhash;
		
		CurrentSqlProcessor(String sql, String md5) {
			
			// Empty SQL is ignored outright and leaves no hash.
			shouldIgnore = StringUtils.isEmpty(sql);
			if(!shouldIgnore) {
				
				MySQLHashHolder mysqlHash = fingerprintService.getSqlhashHolder(md5);
				
				if(mysqlHash != null) {
					sqlhash = mysqlHash.getSqlhash();
					// An ignore flag from the cache stays true even if the SQL is normalized again
					// below.
					if(mysqlHash.getIgnoreSql()) {
						shouldIgnore =  mysqlHash.getIgnoreSql();
					}
				}					
				
				if(mysqlHash == null || !mysqlHash.isHashedForSqlText()) {
					
					fingerprintedSql = fingerprintService.normalize(sql);
					
					// Do we need to discard anything?
					for(String stmt : ignoreProgramStatements) {
						// Prefixes are compared with the normalized text, so normalized "CALL
						// proc(?)" matches "CALL ", including its trailing space.
						if(fingerprintedSql.startsWith(stmt)) {
							shouldIgnore = true;
							break;
						}
					}
					sqlhash = SQLHashUtils.getSQLHashForMySQL(this.fingerprintedSql);
					fingerprintService.cacheForSqlText(sqlhash, md5, false, shouldIgnore);
				}
			}
		}
		
		public String getFingerprintedSql() {
			return fingerprintedSql;
		}
		
		public Long getSqlHash() {
			return sqlhash;
		}
		
		public boolean shouldIgnore() {
			return shouldIgnore;
		}
	}
	
	protected boolean appendFromClause(StringBuilder sb, String fromClause) {
		boolean isDummyFromClause = false;
		String replaceFromClause = getQuickPollFakeFromClause();
		if (StringUtils.hasText(replaceFromClause)) {
			isDummyFromClause = true;
			replaceFromClause = replaceFromClause.trim();
			if (!replaceFromClause.toUpperCase().startsWith("FROM ")) {
				sb.append("FROM ");
			}
			sb.append(replaceFromClause);
			sb.append(" ");
		} else {
			sb.append(fromClause);
		}
		return isDummyFromClause;
	}
	
	/**
	 * A blocking id is set only while locking is enabled, so with locking off no event counts as a
	 * blockee.
	 */
	@Override
	protected boolean isBlockeeEvent(SQLWaitEvent waitEvent) {
		// We have a blocking ID, so we are the blockee
		return waitEvent.getBlockingSessionID() != null;
	}
	
	private String normalizeHost(String machineName) {
		
		String value = machineName;
		
		if(!psEnabled) {
			if(machineName != null) {
				
				int pos = machineName.lastIndexOf(':');
				if(pos >= 0) {
					value = machineName.substring(0, pos);
				}
			}
		}
		return value;
	}
	
	/**
	 * The caller passes schema, object name and object type, in that order. TABLE or TEMPORARY
	 * TABLE need both schema and name. FILE needs a name with no schema. All three empty means
	 * SYNCHRONIZATION, and SOCKET needs a name. For example, ("db1", "orders", "TABLE") gives
	 * TABLE, and any other mix gives null.
	 */
	private WaitResource getWaitResource(String tableName, String indexName, String wait_type) {
		WaitResource wr = null;
		

		if(StringUtils.isNotEmpty(tableName) &&		// tableName is OBJECT_SCHEMA
				StringUtils.isNotEmpty(indexName) &&	// indexName is OBJECT_NAME
				("TABLE".equalsIgnoreCase(wait_type) || "TEMPORARY TABLE".equalsIgnoreCase(wait_type))) {
			
			if("TABLE".equalsIgnoreCase(wait_type)) {
				wr = WaitResource.TABLE;
			}
			else if("TEMPORARY TABLE".equalsIgnoreCase(wait_type)) {
				wr = WaitResource.TEMP_TABLE;
			}
		}
		else if("FILE".equalsIgnoreCase(wait_type) && StringUtils.isEmpty(tableName) && StringUtils.isNotEmpty(indexName)) { 
			wr = WaitResource.FILE;
		}
		else if(StringUtils.isEmpty(tableName) && StringUtils.isEmpty(indexName) && StringUtils.isEmpty(wait_type)) {
			wr = WaitResource.SYNCHRONIZATION;
		}
		else if("SOCKET".equalsIgnoreCase(wait_type) && StringUtils.isNotEmpty(indexName)) { 
			wr = WaitResource.SOCKET;
		}
		logger.trace("Wait resource: {} ({}, {}, {})", wr, tableName, indexName, wait_type);
			
		return wr;
	}
	
	/**
	 * Connection attributes are joined only from server version 5.6.6 onward, and only when the
	 * matching database parameter is also true.
	 */
	private boolean getUseAttrsTable() {
		
		Boolean useAttrsTable = getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[] {5,6,6});
		
		ParameterValue installTriggerParameter = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.MYSQL_OR_MARIADB_USE_SESSION_CONNECT_ATTRS);
		useAttrsTable = useAttrsTable && installTriggerParameter.getBoolean();
		
		return useAttrsTable;
	}
	
	private boolean getJoinOnProcesslist() {
		
		ParameterValue res  = getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.MYSQL_OR_MARIADB_JOIN_PROCESSLIST);
		return res.getBoolean();
	}
	
	/**
	 * A null fingerprint, as left by a cache hit in CurrentSqlProcessor, never yields an example.
	 * Otherwise the SQL is kept unless it starts with one of the configured strings.
	 */
	private boolean processExample(String sql) {
		if (sql == null) {
			return false;
		}
		boolean processExample = true;
		for (String exclusionString : ignoreExampleSqlStrings) {
			if (sql.startsWith(exclusionString)) {
				processExample = false;
				break;
			}
		}
		return processExample;
	}
	
	/**
	 * Reads the two consumer rows through a new JdbcTemplate on the monitored database on every
	 * build and recheck. A missing row leaves its flag false, and "YES" is matched without regard
	 * to case. Query failures are translated by SQLState and propagate to the caller.
	 */
	private EventsEnabled getEventsEnabled() {
		final EventsEnabled eventsEnabled = new EventsEnabled();
		final String sqlQuery = "select NAME, ENABLED from performance_schema.setup_consumers "
				+ "where NAME in ('events_statements_current', 'events_waits_current')";

		JdbcTemplate jdbcTemplate = new JdbcTemplate(getMonitoredDatabaseDataSource());
		jdbcTemplate.setExceptionTranslator(new SQLStateSQLExceptionTranslator());

		SqlRowSet srs = jdbcTemplate.queryForRowSet(sqlQuery);
		if (srs != null) {
			while (srs.next()) {
				String name = srs.getString(1);
				String enabled = srs.getString(2);
				if ("events_statements_current".equals(name)) {
					eventsEnabled.setEventsStatementsCurrentEnabled("YES".equalsIgnoreCase(enabled));
				} else if ("events_waits_current".equals(name)) {
					eventsEnabled.setEventsWaitsCurrentEnabled("YES".equalsIgnoreCase(enabled));
				}
			}
		}
		return eventsEnabled;
	}
	
	/**
	 * equals compares only the two flags, which is all initQuickPollQuery needs to decide whether
	 * to rebuild. hashCode also mixes in the enclosing service's hash.
	 */
	class EventsEnabled {
		boolean eventsWaitsCurrent;
		boolean eventsStatementsCurrent;
		
		void setEventsWaitsCurrentEnabled(boolean eventsWaitsCurrent) {
			this.eventsWaitsCurrent = eventsWaitsCurrent;
		}
		
		boolean isEventsWaitsCurrentEnabled() {
			return eventsWaitsCurrent;
		}
		
		void setEventsStatementsCurrentEnabled(boolean eventsStatementsCurrent) {
			this.eventsStatementsCurrent = eventsStatementsCurrent;
		}
		
		boolean isEventsStatementsCurrentEnabled() {
			return eventsStatementsCurrent;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((MariaDBQuickPollService.this == null) ? 0 : MariaDBQuickPollService.this.hashCode());
			// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
			result = prime * result + (eventsStatementsCurrent ? 1231 : 1237);
			result = prime * result + (eventsWaitsCurrent ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			boolean equals = false;
			if (obj != null && this.getClass().equals(obj.getClass())) {
				EventsEnabled eventsEnabledObj = (EventsEnabled) obj;
				equals = this.isEventsStatementsCurrentEnabled() == eventsEnabledObj.isEventsStatementsCurrentEnabled()
						&& this.isEventsWaitsCurrentEnabled() == eventsEnabledObj.isEventsWaitsCurrentEnabled();
			}
			return equals;
		}
		
	}
}
