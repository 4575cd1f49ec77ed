/*
 * Builds and runs a periodic sampling query against a MySQL or MariaDB server and turns each
 * returned connection row into a per-session SQLWaitEvent that is sent as one list per poll.
 * getQuickPollQuery caches the SQL in quickPollQuery and rebuilds it through initQuickPollQuery on
 * first use and again whenever the recheck interval has passed. The shape of the SQL depends on
 * whether performance_schema is usable, which setup consumers are on, and several per-database
 * parameters. The inner result set handler reads rows only through getString, getLong and getInt,
 * which return null or the default for columns missing from supportedColumnNames, so one handler
 * serves every query shape. CurrentSqlProcessor and fingerprintService turn SQL text into hashes
 * cached by MD5, and sqlWaitEventMap holds the events of a single process call until it is
 * cleared.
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
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.SQLStateSQLExceptionTranslator;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class MySQLQuickPollService extends AbstractQuickPollService implements QuickPollService
{
	/**
	 * Separator placed between connection attribute values by group_concat in the
	 * session_connect_attrs join; the handler keeps only the text before its first occurrence as
	 * the program name.
	 */
	private static final String SEPARATOR = "~^~";

	private static final String WAIT_SLASH = "wait/";

	/**
	 * Each transaction constant set pairs a value matched exactly against INNODB_TRX.trx_state
	 * (TS), a substring searched for in trx_operation_state (TOS), and the text written as the
	 * event module (DISPLAY); only io/table/sql/handler waits are relabelled this way.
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
	 * A statement or thread text at or above this length is treated as truncated; it is the
	 * default when the performance_schema_max_sql_text_length variable cannot be parsed, and the
	 * threshold for thread-table text when processlist is not joined.
	 */
	private static final int THREADS_MAX_SQL_LENGTH = 1024;
	private static final int PROCESSLIST_MAX_SQL_LENGTH = 65535;

	/**
	 * Prefixes from setIgnoreExampleStrings; a normalized SQL text that starts with any of them is
	 * not sent as a SQL example. The array stays empty until that setter gets a non-null value.
	 */
	private String[] ignoreExampleSqlStrings = new String[0];

	/**
	 * Classifies the object a current wait is on, as decided by getWaitResource; the display
	 * string is what gets stored as the event's wait resource.
	 */
	private enum WaitResource
	{
		SYNCHRONIZATION("SYNCHRONIZATION"),
		FILE("FILE"),
		TABLE("TABLE"),
		TEMP_TABLE("TEMP TABLE"),
		SOCKET("SOCKET");

		private final String displayName;

		private WaitResource(String s)
		{
			displayName = s;
		}

		public String getDisplayString()
		{
			return displayName;
		}
	}

	static final List<String> ignoreProgramStatements = new ArrayList<String>();
	static
	{
		//allow user to override the statements that will be excluded from processing by quickpoll.
		//use a pipe to separate each statement, for example:
		//-Dcom.zaltadex.idc.mysql.qp.ignore.statements="CALL |SET "
		String ignoreStatements = System.getProperty("com.zaltadex.idc.mysql.qp.ignore.statements");
		if (StringUtils.isNotEmpty(ignoreStatements))
		{
			if (ignoreStatements.startsWith("\""))
			{
				ignoreStatements = ignoreStatements.substring(1);
			}
			if (ignoreStatements.endsWith("\""))
			{
				ignoreStatements = ignoreStatements.substring(0, ignoreStatements.length() -1);
			}
			// A pair of surrounding double quotes is stripped before splitting on pipes, so "CALL
			// |SET " gives the two prefixes "CALL " and "SET ", spaces kept. These prefixes are
			// compared against fingerprinted SQL in CurrentSqlProcessor.
			final String[] statements = ignoreStatements.split("\\|");
			for (String statement : statements)
			{
				ignoreProgramStatements.add(statement);
			}
		}
		else
		{
			ignoreProgramStatements.add("CALL ");
			ignoreProgramStatements.add("SET ");
		}
	}
	
	private PerformanceSchemaService performanceSchemaService;
	/**
	 * Holds one event per connection id while a single result set is processed; rows for the same
	 * session merge into the same event. It is emptied in the handler's finally block, so nothing
	 * carries over between polls.
	 */
	private HashMap<String, SQLWaitEvent> sqlWaitEventMap = new HashMap<String, SQLWaitEvent>();
	private DatabaseFingerprintService fingerprintService;

	/**
	 * These four values are recomputed on every query rebuild and read by the handler, so they
	 * always describe the query shape currently cached in quickPollQuery.
	 */
	private boolean isLockingEnabled;
	private int maxStatementSqlTextLength;
	private int maxProcesslistSqlTextLength;
	private boolean psEnabled;

	/**
	 * Column labels of the current query, filled from the first result set after a rebuild;
	 * initQuickPollQuery clears it so the next result set refills it with the new labels.
	 */
	private Set<String> supportedColumnNames = new HashSet<String>();

	/**
	 * Recheck interval in minutes, read from a system property that defaults to 10; a value that
	 * is not an integer makes construction fail with NumberFormatException.
	 */
	private Duration qpCheckDuration = Duration.ofMinutes(Integer.parseInt(System.getProperty("com.zaltadex.idc.mysql.qp.recheck.interval", "10")));
	private Instant qpRecheckTime = Instant.now().plus(qpCheckDuration);

	/**
	 * Consumer flags seen at the last rebuild; compared with fresh flags on each recheck to decide
	 * whether the query must change.
	 */
	private EventsEnabled lastEventsEnabled;


	public void setPerformanceSchemaService(PerformanceSchemaService performanceSchemaService)
	{
		this.performanceSchemaService = performanceSchemaService;
	}

	public void setDatabaseFingerprintService(DatabaseFingerprintService fingerprintService)
	{
		this.fingerprintService = fingerprintService;
	}

	/**
	 * Null leaves the current prefixes in place. Otherwise one pair of surrounding quotes is
	 * removed, the text is split on commas and empty pieces are dropped, so "\"SELECT 1,,SHOW \""
	 * yields the two prefixes "SELECT 1" and "SHOW ".
	 */
	public void setIgnoreExampleStrings(String ignoreStrings)
	{
		if (ignoreStrings != null)
		{
			if (ignoreStrings.startsWith("\""))
			{
				ignoreStrings = ignoreStrings.substring(1);
			}
			if (ignoreStrings.endsWith("\""))
			{
				ignoreStrings = ignoreStrings.substring(0, ignoreStrings.length() -1);
			}
			final String [] strings = ignoreStrings.split(",");
			final ArrayList<String> list = new ArrayList<String>(strings.length);
			for (String string : strings)
			{
				if (StringUtils.isNotEmpty(string))
				{
					list.add(string);
				}
			}
			ignoreExampleSqlStrings = list.toArray(new String[list.size()]);
		}
	}
	
	@Override
	public void init() throws Exception
	{
		// Restarts the recheck clock before the base initialisation, so the first recheck comes
		// one full interval after init.
		qpRecheckTime = Instant.now().plus(qpCheckDuration);
		super.init();
	}

	@Override
	public String getQuickPollQuery()
	{
		// A recheck only applies to a query that already exists; the very first call builds the
		// query with needsRecheck false, which makes initQuickPollQuery skip the comparison and
		// report no change.
		boolean needsRecheck = quickPollQuery != null && Instant.now().isAfter(qpRecheckTime);

		if (quickPollQuery == null || needsRecheck)
		{
			// initQuickPollQuery returns true only when it is a recheck and the consumer flags
			// differed, so the cached timestamp query is cleared just when the columns may have
			// changed.
			boolean queryChanged = initQuickPollQuery(needsRecheck);
			
			if (needsRecheck && queryChanged)
			{
				//Clear cached timestamp query, since quick poll columns changed.
				getSqlWaitEventDao().clearQuickPollQueryCache();
				logger.debug("MySQL Quick Poll Changed.");
			}
			// The next recheck is scheduled after every build or recheck, changed or not; with the
			// 10 minute default the consumer table is read at most about once every ten minutes.
			qpRecheckTime = Instant.now().plus(qpCheckDuration);
		}

		return getQuickPollQuery(quickPollQuery, "lastwaittype", false, quickPollOrderByClause);
	}

	/**
	 * Returns false without touching anything when a recheck finds the same consumer flags.
	 * Otherwise it reloads the performance_schema state, locking, attribute and text-length
	 * settings, rebuilds quickPollQuery, and returns needsRecheck, which is true here only when a
	 * recheck saw a change.
	 */
	private boolean initQuickPollQuery(boolean needsRecheck)
	{
		EventsEnabled eventsEnabled = getEventsEnabled();
		
		//all known current enabled settings are still the same
		if (quickPollQuery != null && needsRecheck && lastEventsEnabled != null && lastEventsEnabled.equals(eventsEnabled))
		{
			//no changes
			return false;
		}

		long idleLimit = 0;
		// A non-negative parameter is taken as the idle seconds directly. A negative one means
		// twice the poll interval in seconds, at least 1: a 1000 ms interval gives round(2.0) = 2,
		// a 200 ms interval gives round(0.4) = 0 and then 1.
		long idleSeconds = getDatabaseParameter(databaseID, Parameter.MYSQL_OR_MARIADB_QUICKPOLL_IDLE_TIME).getLong();
		if (idleSeconds >= 0)
		{
			idleLimit = idleSeconds;
		}
		else
		{
			//base it on the quick poll interval
			idleLimit = Math.max(1, Math.round(getQuickPollIntervalMillis() / 1000.0 * 2));
		}

		PerformanceSchemaState psState = performanceSchemaService.getPerformanceSchemaState(databaseID);
		// EFFECTIVELY_DISABLED still counts as enabled here, so the performance_schema query shape
		// is used for both of these states; the state is also stored as a database parameter on
		// every rebuild.
		psEnabled = psState == PerformanceSchemaState.ENABLED || psState == PerformanceSchemaState.EFFECTIVELY_DISABLED;
		parameterService.updateDatabaseParameterValue(databaseID, Parameter.MYSQL_OR_MARIADB_PS_STATE,
			new ParameterValue(psState.toString()));
		supportedColumnNames.clear();
		isLockingEnabled = isLockingEnabled();
		boolean useSessionAttrsTable = getUseAttrsTable();
		maxStatementSqlTextLength = getGlobalVariable("performance_schema_max_sql_text_length", THREADS_MAX_SQL_LENGTH);
		maxProcesslistSqlTextLength = PROCESSLIST_MAX_SQL_LENGTH;

		final StringBuilder query = new StringBuilder();

		boolean usingFakeFromClause = false;

		if (psEnabled)
		{
			boolean useProcessTable = getJoinOnProcesslist();
			
			if (!useProcessTable)
			{
				// Thread-table text is shorter than processlist INFO, so the truncation threshold
				// drops to 1024 when processlist is not joined; otherwise 65535 applies.
				maxProcesslistSqlTextLength = THREADS_MAX_SQL_LENGTH;
			}
			
			String programNameSelect = "";
			String connAttrJoin = "";

			if (useSessionAttrsTable)
			{
				programNameSelect = "conn.PROGRAM_NAME as program_name, ";

				// PROCESSLIST is related to threads, but multiple threads can have same process id
				connAttrJoin = "LEFT JOIN (" + "select processlist_id, "
						+ "group_concat(attr_value order by attr_name desc SEPARATOR '" + SEPARATOR + "') PROGRAM_NAME "
						+ "from performance_schema.session_connect_attrs " + "where attr_name in ('program_name','_client_name') "
						+ "group by processlist_id " + ") conn " + "on t.PROCESSLIST_ID = conn.PROCESSLIST_ID ";
			}
			
			query.append("SELECT ");
			
			// Both branches alias the same column labels, so the handler reads the same names
			// whichever source supplies connection data; only the processlist branch strips the
			// port from HOST in SQL.
			if (useProcessTable)
			{
				query.append("pl.ID AS conn_id, ")
					.append("pl.USER as user, ")
					.append("substring_index(pl.HOST, ':', 1) as host, ")
					.append("pl.DB AS db, ")
					.append("lower(pl.STATE) AS state, ")
					.append("pl.INFO AS current_sql, ")
					.append("length(pl.INFO) AS current_sql_length, ")
					.append("MD5(pl.INFO) AS current_sql_md5, ")
					.append("pl.COMMAND AS command, ");
			}
			else
			{
				query.append("t.PROCESSLIST_ID AS conn_id, ")
					.append("t.PROCESSLIST_USER as user, ")
					.append("t.PROCESSLIST_HOST as host, ")
					.append("t.PROCESSLIST_DB AS db, ")
					.append("lower(t.PROCESSLIST_STATE) AS state, ")
					.append("t.PROCESSLIST_INFO AS current_sql, ")
					.append("length(t.PROCESSLIST_INFO) AS current_sql_length, ")
					.append("MD5(t.PROCESSLIST_INFO) AS current_sql_md5, ")
					.append("t.PROCESSLIST_COMMAND AS command, ");
			}
			
			query.append("w.EVENT_ID AS wait_event_id, ")
				.append("w.END_EVENT_ID AS wait_event_end_id, ")
				.append("w.EVENT_NAME AS wait_event_name, ")
				.append("w.OPERATION as wait_operation, ")
				.append("w.OBJECT_SCHEMA as wait_schema, ")
				.append("w.OBJECT_NAME as wait_object_name, ")
				.append("w.OBJECT_TYPE as wait_type, ")
				.append("w.INDEX_NAME as wait_index, ")
				.append("s.EVENT_NAME as statement_event, ")
				.append("s.SQL_TEXT as statement_sql, ")
				.append("MD5(s.SQL_TEXT) as statement_sql_md5, ")
				.append("case when right(rtrim(s.DIGEST_TEXT), 3) = '...' then 1 else 0 end as statement_digest_truncated, ")
				.append("s.DIGEST as statement_digest, ")
				.append("s.EVENT_ID AS statement_event_id, ")
				.append("s.END_EVENT_ID AS statement_event_end_id, ")
				.append(programNameSelect)
				.append("trx.trx_state, ")
				.append("trx.trx_operation_state, ");
			
			// The locking subquery from getBlockingJoin only exposes blocking_id when locking is
			// enabled, so a null literal keeps the column present in the other case.
			if (isLockingEnabled)
			{
				query.append("trx.blocking_id ");
			}
			else
			{
				query.append("null blocking_id ");
			}
			
			final StringBuilder fromClause = new StringBuilder();

			if (useProcessTable)
			{
				fromClause.append("FROM information_schema.processlist pl ")
					.append("LEFT JOIN performance_schema.threads AS t on pl.id = t.PROCESSLIST_ID ");
			}
			else
			{
				fromClause.append("FROM performance_schema.threads AS t ");
			}

			// Only waits still in progress (END_EVENT_ID null) and not idle are joined, which can
			// give several rows per thread if several match.
			if (eventsEnabled.isEventsWaitsCurrentEnabled())
			{
				fromClause.append("LEFT JOIN performance_schema.events_waits_current as w on " +
					"w.thread_id = t.THREAD_ID and w.END_EVENT_ID is null and w.EVENT_NAME <> 'idle' ");
			}
			else
			{
				// When the consumer is off, a one-row derived table of nulls keeps every w column
				// name valid; its null thread_id never matches, so all w columns come back null.
				fromClause.append("LEFT JOIN (" +
					"select " +
					"null as thread_id, " +
					"null AS EVENT_ID, " +
					"null AS END_EVENT_ID, " +
					"null AS EVENT_NAME, " +
					"null as OPERATION, " +
					"null as OBJECT_SCHEMA, " +
					"null as OBJECT_NAME, " +
					"null as OBJECT_TYPE, " +
					"null as INDEX_NAME) as w on w.thread_id = t.THREAD_ID ");
			}

			if (eventsEnabled.isEventsStatementsCurrentEnabled())
			{
				// No END_EVENT_ID filter here: the handler itself requires a non-null statement
				// end id before treating the row's digest as complete.
				fromClause.append("LEFT JOIN performance_schema.events_statements_current as s on "
					+ "s.thread_id = t.THREAD_ID and s.DIGEST is not null ");
			}
			else
			{
				fromClause.append("LEFT JOIN (" + "select " + "null as thread_id, " + "null AS EVENT_NAME, " + "null AS SQL_TEXT, "
					+ "null AS DIGEST_TEXT, " + "null as DIGEST, " + "null as EVENT_ID, " + "null as END_EVENT_ID) "
					+ "as s on s.thread_id = t.THREAD_ID ");
			}
			
			fromClause.append(connAttrJoin).append(getBlockingJoin("t.PROCESSLIST_ID"));

			// appendFromClause may swap in the configured fake FROM clause; the flag it returns
			// only drives the warning log after the build.
			usingFakeFromClause = appendFromClause(query, fromClause.toString());

			query.append(" ");
			
			// Excludes this monitoring connection, rows with no SQL text from either source, and
			// sleeping connections idle longer than idleLimit. The INSTRUMENTED test also drops
			// processlist rows that found no matching threads row.
			if (useProcessTable)
			{
				query.append("WHERE pl.ID is not null ")
					.append("AND t.INSTRUMENTED = 'YES' ")
					.append("AND pl.ID <> connection_id() ")
					.append("AND (pl.INFO is not null or s.SQL_TEXT is not null) ")
					.append("AND (pl.COMMAND <> 'Sleep' or pl.TIME <= ").append(idleLimit).append(") ");
			}
			else
			{
				query.append("WHERE t.PROCESSLIST_ID is not null ")
					.append("AND t.INSTRUMENTED = 'YES' ")
					.append("AND t.PROCESSLIST_ID <> connection_id() ")
					.append("AND (t.PROCESSLIST_INFO is not null or s.SQL_TEXT is not null) ")
					.append("AND (t.PROCESSLIST_COMMAND <> 'Sleep' or t.PROCESSLIST_TIME <= ").append(idleLimit).append(") ");
			}
		}
		else
		{
			// Without performance_schema only processlist and InnoDB transaction columns exist;
			// the missing wait and statement columns are read as null by the handler's
			// column-aware getters.
			query.append("SELECT ")
				.append("ID as conn_id, ")
				.append("USER as user, ")
				.append("HOST as host, ")
				.append("DB as db, ")
				.append("lower(STATE) as state, ")
				.append("INFO as current_sql, ")
				.append("length(INFO) current_sql_length, ")
				.append("MD5(INFO) AS current_sql_md5, ")
				.append("COMMAND as command, ")
				.append(isLockingEnabled ? "trx.blocking_id, " : "null blocking_id, ")
				.append("trx.trx_state, ")
				.append("trx.trx_operation_state ");

			final StringBuilder fromClause = new StringBuilder();
			fromClause.append("FROM information_schema.processlist pl ")
				.append(getBlockingJoin("pl.ID"));
			
			usingFakeFromClause = appendFromClause(query, fromClause.toString());

			query.append(" ");
			// In this branch sleeping connections are dropped outright, with no idle allowance,
			// and ID is unqualified because processlist is the only table exposing it besides the
			// trx subquery.
			query.append("WHERE COMMAND <> 'Sleep' ").append("AND ID <> connection_id()");
		}

		quickPollQuery = query.toString();

		// The full query is built here directly from quickPollQuery, which is already set.
		if (usingFakeFromClause)
		{
			logger.warn("Fake quick poll query is [{}]", getQuickPollQuery(quickPollQuery, "lastwaittype", false, quickPollOrderByClause));
		}

		// Reaching here on a recheck means the early return did not fire, so at least one consumer
		// flag differs from lastEventsEnabled, which is non-null after any earlier build.
		if (needsRecheck && logger.isDebugEnabled())
		{
			StringBuilder logMessage = new StringBuilder();
			logMessage.append("MySQL enabled events have changed: ");

			final boolean waitsEventChanged = eventsEnabled.isEventsWaitsCurrentEnabled() != lastEventsEnabled.isEventsWaitsCurrentEnabled();
			final String stringChange1 = waitsEventChanged ? "has changed to" : "is";
			logMessage.append(String.format("'events_waits_current' %s '%b'", stringChange1, eventsEnabled.isEventsWaitsCurrentEnabled())).append(", ");

			final boolean statementsEventChanged = eventsEnabled.isEventsStatementsCurrentEnabled() != lastEventsEnabled.isEventsStatementsCurrentEnabled();
			final String stringChange2 = statementsEventChanged ? "has changed to" : "is";
			logMessage.append(String.format("'events_statements_current' %s '%b'", stringChange2, eventsEnabled.isEventsStatementsCurrentEnabled())).append(".");
			logger.debug(logMessage.toString());
		}
		
		// Saved only on a real rebuild, so the next recheck compares against the flags the current
		// query was built from.
		lastEventsEnabled = eventsEnabled;
		
		return needsRecheck;
	}

	/**
	 * Any failure to parse, including a null result, falls back to defaultValue; for the SQL text
	 * length this means 1024 is assumed.
	 */
	private int getGlobalVariable(String name, int defaultValue)
	{
		final String string = performanceSchemaService.showGlobalVariable(name);
		try
		{
			return Integer.parseInt(string);
		}
		catch (Exception ex)
		{
			return defaultValue;
		}
	}

	/**
	 * With locking enabled, builds a derived table named trx that maps each InnoDB transaction's
	 * thread id to the thread of one blocking transaction, the lowest blocking transaction id,
	 * plus its state columns. Without locking it joins INNODB_TRX directly under the same alias,
	 * so the outer select's trx columns resolve either way.
	 */
	private String getBlockingJoin(String joinKey)
	{
		final StringBuilder builder = new StringBuilder();
		if (isLockingEnabled)
		{
			final boolean useBlockingRelationship51 = MySQLUtils.usePerformanceLockTables(getMonitoredDatabaseProperties());

			builder.append("LEFT JOIN (")
				.append("SELECT ")
				.append("trx.trx_mysql_thread_id processlist_id, ")
				.append("blocking_trx.trx_mysql_thread_id blocking_id, ")
				.append("trx.trx_state, ")
				.append("trx.trx_operation_state ")
				.append("FROM information_schema.INNODB_TRX trx ");

			// The version check in MySQLUtils picks performance_schema.data_lock_waits or
			// information_schema.INNODB_LOCK_WAITS; both are grouped per waiting transaction so
			// each waiter gets at most one blocker and the join cannot multiply rows.
			if (useBlockingRelationship51)
			{
				builder.append("LEFT JOIN (select REQUESTING_ENGINE_TRANSACTION_ID, ")
					.append("MIN(BLOCKING_ENGINE_TRANSACTION_ID) blocking_trx_id ")
					.append("from performance_schema.data_lock_waits ")
					.append("group by REQUESTING_ENGINE_TRANSACTION_ID) ")
					.append("lock_waits on trx.trx_id=lock_waits.REQUESTING_ENGINE_TRANSACTION_ID ");
			}
			else
			{
				builder.append("LEFT JOIN (select requesting_trx_id, ")
					.append("MIN(blocking_trx_id) blocking_trx_id ")
					.append("from information_schema.INNODB_LOCK_WAITS ")
					.append("group by requesting_trx_id) ")
					.append("lock_waits on trx.trx_id=lock_waits.requesting_trx_id ");
			}

			builder.append("LEFT OUTER JOIN information_schema.INNODB_TRX blocking_trx ")
				.append("on lock_waits.blocking_trx_id=blocking_trx.trx_id) trx ")
				.append("on trx.processlist_id = ").append(joinKey).append(" ");
		}
		else
		{
			builder.append("LEFT JOIN information_schema.INNODB_TRX as trx on trx.trx_mysql_thread_id=").append(joinKey).append(" ");
		}
		
		return builder.toString();
	}

	@Override
	public QuickPollResultSetHandler getQuickPollResultSetHandler(DatabaseType databaseType)
	{
		return new MySQLQuickPollResultSetHandler(databaseType);
	}

	private class MySQLQuickPollResultSetHandler implements QuickPollResultSetHandler
	{
		private DatabaseType databaseType;

		public MySQLQuickPollResultSetHandler(DatabaseType databaseType)
		{
			this.databaseType = databaseType;
 		}

		/**
		 * Merges all rows into one event per session in sqlWaitEventMap, feeds complete statement
		 * digests to the fingerprint service, then drops excluded events, sends the rest and
		 * records truncation and digest counters. Returns how many events were sent.
		 */
		@Override
		public long process(ResultSet resultSet, Timestamp timeStamp, Long interval) throws SQLException
		{
			long size = 0;

			int truncatedSqlCount = 0;
			int truncatedDigestCount = 0;
			int digestCacheCount = 0;

 			//Use a try/finally block to clear map to avoid exception and caching results on error.
			try
			{
				// Filled once after each rebuild, from the labels of this result set; every later
				// getter call in this class checks it, so absent columns read as null instead of
				// throwing.
				if (supportedColumnNames.isEmpty())
				{
					final int columnCount = resultSet.getMetaData().getColumnCount();
					for (int i = 1; i <= columnCount; i++)
					{
						final String columnName = resultSet.getMetaData().getColumnLabel(i);
						supportedColumnNames.add(columnName);
					}
				}

				// sqlTexts maps each kept SQL hash to the MD5 of its current text, for caching
				// after exclusions; idWaitIds keeps the highest wait event id seen per session in
				// this call.
				Map<Long, String> sqlTexts = new HashMap<Long, String>();
				Map<Object, Long> idWaitIds = new HashMap<Object, Long>();

				List<String> excludedWaitTypeList = getSqlWaitEventDao().getExcludedEventTypeList();

				while (resultSet.next())
				{
					final String sqlTextMd5 = getString(resultSet, "current_sql_md5");
					final String statementSqlMd5 = getString(resultSet, "statement_sql_md5");

					// A row is used only if it has some SQL text from processlist or from the
					// current statement; rows with neither are skipped entirely.
					if (StringUtils.isNotEmpty(sqlTextMd5) || StringUtils.isNotEmpty(statementSqlMd5))
					{
						// Process a row
						// mysql processes by session id. mysql never uses an instance id
						final String sessionID = getString(resultSet, "conn_id");
						final String dbUsername = getString(resultSet, "user");
						final String hostName = getString(resultSet, "host");
						final String machineName = normalizeHost(hostName);
						final String osUsername = getString(resultSet, "db");
						final String waitEvent = getString(resultSet, "state");
						final String currentCommand = getString(resultSet, "command");
						final String currentSqlText = getString(resultSet, "current_sql");
						final int currentSqlLength = getInt(resultSet, "current_sql_length", 0);

						final Long waitEventId = getLong(resultSet, "wait_event_id");
						final Long waitEventEndId = getLong(resultSet, "wait_event_end_id");
						String waitEventName = getString(resultSet, "wait_event_name");
						// Removing the prefix turns wait/io/table/sql/handler into
						// io/table/sql/handler, the form compared later when relabelling the
						// module.
						if (waitEventName != null && waitEventName.startsWith("wait/"))
						{
							waitEventName = waitEventName.substring("wait/".length());
						}
						String waitOperation = getString(resultSet, "wait_operation");
						final String objectType = getString(resultSet, "wait_type");
						final String objectSchema = getString(resultSet, "wait_schema");
						final String objectName = getString(resultSet, "wait_object_name");
						final String indexName = getString(resultSet, "wait_index");

						final String eventName = getString(resultSet, "statement_event");
						
						final String statementSqlText = getString(resultSet, "statement_sql");
						int statementSqlTextLength = (statementSqlText != null) ? statementSqlText.length() : 0;
						final String statementDigestTruncated = getString(resultSet, "statement_digest_truncated");
						final String statementDigest = getString(resultSet, "statement_digest");
						final Long statementEventId = getLong(resultSet, "statement_event_id");
						final Long statementEventEndId = getLong(resultSet, "statement_event_end_id");


						String programName = getString(resultSet, "program_name");
						if (StringUtils.isNotEmpty(programName))
						{
							// Keeps only the first attribute value; for "myapp~^~libmysql" the
							// program name becomes "myapp".
							int idx = programName.indexOf(SEPARATOR);
							if (idx >= 0)
							{
								programName = programName.substring(0, idx);
							}
						}

						Long blockingId = isLockingEnabled ? getLong(resultSet, "blocking_id") : null;
						String trxState = getString(resultSet, "trx_state");
						String trxOperationState = getString(resultSet, "trx_operation_state");
						// The literal text "null" is treated the same as a database null, so it
						// never matches the commit or rollback substrings below.
						if ("null".equals(trxOperationState))
						{
							//The string "null" can be returned for an actual null in the database.
							trxOperationState = null;
						}

						if (logger.isTraceEnabled())
						{
							final int columnCount = resultSet.getMetaData().getColumnCount();
							StringBuilder rsString = new StringBuilder();
							for (int i = 1; i <= columnCount; i++)
							{
								final String columnName = resultSet.getMetaData().getColumnLabel(i);
								final String columnValue = resultSet.getString(i);

								rsString.append(columnName).append("=").append(columnValue);

								if (i < columnCount)
								{
									rsString.append(", ");
								}
							}

							// Line breaks are removed and non-displayable characters replaced so
							// each traced row stays on one log line.
							String string = rsString.toString().replace("\n", "").replace("\r", "");
							logger.trace(StringUtils.replaceNonDisplayableChars(string, " "));
						}

						boolean haveCurrentSql = StringUtils.isNotEmpty(currentSqlText);
						boolean haveStatementSql = StringUtils.isNotEmpty(statementSqlText);
						// Truncation is inferred from length alone: with the 1024 thread-table
						// limit, a 1024-character text counts as truncated even if that was its
						// full length.
						boolean currentSqlTruncated = currentSqlLength >= maxProcesslistSqlTextLength;
						boolean statementSqlTruncated = statementSqlTextLength >= maxStatementSqlTextLength;
						boolean statementDigestTruncated1 = "1".equals(statementDigestTruncated);
						boolean isValidState = StringUtils.isNotEmpty(waitEvent);

						// A row counts toward wait time only with a non-empty state, current SQL,
						// and a command other than Sleep; CurrentSqlProcessor can still cancel
						// this when the text is marked as ignored.
						boolean countAsWaitTime = isValidState && haveCurrentSql
							&& StringUtils.isNotEmpty(currentCommand) && !"Sleep".equalsIgnoreCase(currentCommand);
						boolean ignoreSql = false;
						String currentNormalizedSql = null;
						Long key = null;
						if (countAsWaitTime)
						{
							CurrentSqlProcessor processor = new CurrentSqlProcessor(currentSqlText, sqlTextMd5);
							currentNormalizedSql = processor.getFingerprintedSql();
							ignoreSql = processor.shouldIgnore();
							key = processor.getSqlHash();
							if (ignoreSql)
							{
								countAsWaitTime = false;
							}
						}

						// Examples need normalized text, which CurrentSqlProcessor only produces
						// when the MD5 was not already hashed, so a cached text yields no new
						// example.
						boolean processExample = countAsWaitTime && processExample(currentNormalizedSql);
						boolean useEventsWaitsCurrentData = countAsWaitTime && waitEventId != null && waitEventEndId == null && !"idle".equalsIgnoreCase(waitEventName);
						// A digest is used only for a finished statement (end id set) whose text
						// is below the length limit and which has a digest; a digest text ending
						// in "..." is then rejected and counted as truncated.
						boolean processDigest = statementEventId != null && statementEventEndId != null 
							&& !statementSqlTruncated && haveStatementSql 
							&& StringUtils.isNotEmpty(statementDigest);
						
						if (processDigest && statementDigestTruncated1)
						{
							processDigest = false;
							truncatedDigestCount++;
						}
						
						logger.trace("haveCurrentSql={}, haveStatementSql={}, currentSqlLength={}, currentSqlTruncated={}, statementSqlTruncated={}, "
								+ "digestSqlTruncated={}, isValidState={}, countAsWaitTime={}, useEventsWaitsCurrentData={}, ignoreSql={}, "
								+ "processExample={}, processDigest={}",
							haveCurrentSql, haveStatementSql, currentSqlLength, currentSqlTruncated, statementSqlTruncated,
							statementDigestTruncated1, isValidState, countAsWaitTime, useEventsWaitsCurrentData, ignoreSql,
							processExample, processDigest);

						if (countAsWaitTime)
						{
							if (currentSqlTruncated)
							{
								truncatedSqlCount++;
							}
							
							SQLWaitEvent sqlWaitEvent = sqlWaitEventMap.get(sessionID);

							// A new event is created only for the first counted row of a session;
							// later rows for that session update the same object from the map.
							if (sqlWaitEvent == null)
							{
								sqlWaitEvent = new SQLWaitEvent(databaseType, excludedWaitTypeList);
							}

							// session attrs
							{
								// Keep the data of the most recent wait event of the session
								boolean replace = false;
								// replace is true only when this row's wait id is newer than any
								// earlier one for the session: wait ids 40 then 55 both replace,
								// 55 then 40 replace only for 55.
								if (useEventsWaitsCurrentData)
								{
									Long oldID = idWaitIds.get(sessionID);
									if (oldID == null || waitEventId != null && waitEventId > oldID)
									{
										idWaitIds.put(sessionID, waitEventId);
										replace = true;
									}
								}

								if (psEnabled && useEventsWaitsCurrentData)
								{
									WaitResource waitResource = getWaitResource(objectSchema, objectName, objectType);
									if (waitResource != null)
									{
										switch (waitResource)
										{
										case FILE:
											// File and table details are overwritten by the newest
											// wait, but an older wait's details also fill any
											// field that is still empty.
											if (replace || StringUtils.isEmpty(sqlWaitEvent.getFileName()))
											{
												sqlWaitEvent.setFileName(objectName);
											}
											if (replace || StringUtils.isEmpty(sqlWaitEvent.getWaitResource()))
											{
												sqlWaitEvent.setWaitResource(waitResource.getDisplayString());
											}
											break;
										case TABLE:
										case TEMP_TABLE:
											if (replace || StringUtils.isEmpty(sqlWaitEvent.getTableName()))
											{
												sqlWaitEvent.setTableName(objectName);
											}
											if (replace || StringUtils.isEmpty(sqlWaitEvent.getIndexName()))
											{
												sqlWaitEvent.setIndexName(indexName);
											}
											if (replace || StringUtils.isEmpty(sqlWaitEvent.getWaitResource()))
											{
												sqlWaitEvent.setWaitResource(waitResource.getDisplayString());
											}
											break;
										case SYNCHRONIZATION:
											break;
										case SOCKET:
											break;
										}
									}
								}

								// These session attributes are overwritten by every counted row of
								// the session, so the last row read wins; nulls become the given
								// placeholder texts.
								sqlWaitEvent.setInterval(interval);
								sqlWaitEvent.setTimestamp(timeStamp);
								sqlWaitEvent.setSessionID(sessionID);
								sqlWaitEvent.setWaitEvent(waitEvent);
								sqlWaitEvent.setDbUsername(StringUtils.ifNull(dbUsername, "No Login", 700));
								sqlWaitEvent.setOsUsername(StringUtils.ifNull(osUsername, "No Database", 700));
								sqlWaitEvent.setMachineName(StringUtils.ifNull(machineName, "No Host Name", 700));
								sqlWaitEvent.setProgramName(StringUtils.ifNull(programName, "No Program Name", 700));

								if (replace)
								{
									//WAIT_ACTION <= ACTION = events_waits_current.EVENT_NAME
									if (StringUtils.isNotEmpty(waitEventName))
									{
										sqlWaitEvent.setAction(waitEventName);
									}

									//WAIT_MODULE <= MODULE = events_waits_current.OPERATION
									if (StringUtils.isNotEmpty(waitOperation))
									{
										// For a table handler wait inside a transaction, the raw
										// operation is replaced by the transaction situation:
										// trx_state "LOCK WAIT" gives "lock wait", "COMMITTING" or
										// an operation state containing "committing" gives
										// "commit", and likewise for rollback.
										if (countAsWaitTime 
											&& "io/table/sql/handler".equalsIgnoreCase(waitEventName)
											&& trxState != null)
										{
											if (LOCK_WAIT_TS.equals(trxState))
											{
												waitOperation = LOCK_WAIT_DISPLAY;
											}
											else if (COMMITTING_TS.equals(trxState)
												|| (trxOperationState != null && trxOperationState.contains(COMMITTING_TOS)))
											{
												waitOperation = COMMITTING_DISPLAY;
											}
											else if (ROLLING_BACK_TS.equals(trxState)
												|| (trxOperationState != null && trxOperationState.contains(ROLLING_BACK_TOS)))
											{
												waitOperation = ROLLING_BACK_DISPLAY;
											}
										}

										sqlWaitEvent.setModule(waitOperation);
									}
								}
							}

							//setting all the values above that are not related to the sqlTextMD5
							//NOTE: This only keeps the first sqlTextMD5.
							if ((sqlWaitEvent.getSqlHash() == null || StringUtils.isEmpty(sqlWaitEvent.getSqlText())) && key != null)
							{
								sqlWaitEvent.setSqlHash(key);
								sqlWaitEvent.setSqlTextTruncated(currentSqlTruncated);
								sqlWaitEvent.setDatabaseName(osUsername);
								sqlWaitEvent.setRawSqlText(statementSqlText);
 								sqlTexts.put(key, sqlTextMd5);
								if (StringUtils.isNotEmpty(currentNormalizedSql))
								{
									sqlWaitEvent.setSqlText(currentNormalizedSql);
								}
							}

							//getting last blocking session_id because we are really only able to track a
							//single session_id to the sqlWaitEvent
							if (isLockingEnabled && blockingId != null)
							{
								sqlWaitEvent.setBlockingSessionID(blockingId);
							}

							// Here key is non-null whenever CurrentSqlProcessor produced
							// normalized text, since it computes the hash from that text.
							if (processExample)
							{
								getSqlExampleService().addExample(key, currentSqlText, currentSqlTruncated);
							}

							// Events that never got a hash are not stored, so a session whose rows
							// all lacked a hash sends nothing.
							if (sqlWaitEvent.getSqlHash() != null)
							{
								sqlWaitEventMap.put(sessionID, sqlWaitEvent);
							} // if
						}

 						if (processDigest && StringUtils.isNotEmpty(statementSqlMd5))
						{
							// Procedure calls and SET statements are not sent for digest
							// normalization, mirroring the default ignored prefixes for current
							// SQL.
							boolean ignoreDigest = "statement/sql/call_procedure".equalsIgnoreCase(eventName)
								|| "statement/sql/set_option".equalsIgnoreCase(eventName);

							if (!ignoreDigest)
							{
								fingerprintService.normalizeAndSave(statementDigest, statementSqlText, statementSqlMd5);
								digestCacheCount++;
							}
						}
					}
				} // while
 				
				// Relationships are resolved after all rows are read, since a blocker's event may
				// appear later in the result set than its waiter's.
				if (isLockingEnabled)
				{
					setLockingRelationships(sqlWaitEventMap);
				}

				final long tzero = TimingService.getStartTime();
				long ignoredEvents = 0;

				final SQLWaitEventList sqlWaitEventList = new SQLWaitEventList(timeStamp);
				Collection<SQLWaitEvent> sqlWaitEvents = sqlWaitEventMap.values();
				for (SQLWaitEvent sqlWaitEvent : sqlWaitEvents)
				{
					Long sqlHash = sqlWaitEvent.getSqlHash();

					// Excluded events still have their locking links adjusted before being
					// skipped, and they are timed and counted as ignored rather than sent.
					if (isExcluded(sqlWaitEvent))
					{
						logger.trace("Ignored {}", sqlWaitEvent);
						updateLockingRelationships(sqlWaitEvent);

						ignoredEvents++;
						continue;
					}
					logger.trace("Adding sqlWaitEvent: {}", sqlWaitEvent);

					sqlWaitEventList.add(sqlWaitEvent);
 					size++;
 					
 					String sqlTextMD5 = sqlTexts.get(sqlHash);
 					if (StringUtils.isNotEmpty(sqlTextMD5))
					{
						// Only sent events have their text MD5 cached as hashed for SQL text,
						// which lets CurrentSqlProcessor skip normalization for that MD5 on later
						// polls.
						fingerprintService.cacheForSqlText(sqlHash, sqlTextMD5, true, false);
					}
				} // for
				
				TimingService.end(TimingEvent.QUICKPOLL_EXCLUSIONS, tzero, databaseID, ignoredEvents);

				send(sqlWaitEventList);
				TimingService.count(TimingEvent.QUICKPOLL_TEXT_TRUNCATED, databaseID, truncatedSqlCount);
				TimingService.count(TimingEvent.QUICKPOLL_DIGESTS_TRUNCATED, databaseID, truncatedDigestCount);
				TimingService.count(TimingEvent.QUICKPOLL_DIGESTS_PROCESSED, databaseID, digestCacheCount);
			}
			finally
			{
				// Runs on success and on exception, so a failed poll leaves no half-built events
				// to merge into the next one.
				Utils.clearHashMap(sqlWaitEventMap);
			}

			return size;
		}
	}

	/**
	 * Column-aware read: a label not present in the current query returns null instead of raising
	 * an SQLException.
	 */
	public String getString(ResultSet resultSet, String columnName) throws SQLException
	{
		if (supportedColumnNames.contains(columnName))
		{
			return resultSet.getString(columnName);
		}
		else
		{
			return null;
		}
	}

	@Override
	public Long getLong(ResultSet resultSet, String columnName) throws SQLException
	{
		if (supportedColumnNames.contains(columnName))
		{
			return super.getLong(resultSet, columnName);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns defaultValue for a missing column, a null value, or a stored value of -1, since -1
	 * is also the internal not-read marker.
	 */
	public int getInt(ResultSet resultSet, String columnName, int defaultValue) throws SQLException
	{
		int result = -1;
		
		if (supportedColumnNames.contains(columnName))
		{
			result = resultSet.getInt(columnName);
			if (resultSet.wasNull())
			{
				result = defaultValue;
			}
		}

		return result == -1 ? defaultValue : result;
	}
	
	/**
	 * A configured fake FROM clause replaces the real one and gets "FROM " prepended when missing,
	 * so " x pl" becomes "FROM x pl ". Returns true only when the fake clause was used.
	 */
	protected boolean appendFromClause(final StringBuilder query, final String fromClause)
	{
		boolean usingFakeFromClause = false;
		
		// Possibly use fake from clause to test where these tables don't exist
		final String quickPollFakeFromClause = getQuickPollFakeFromClause();
		if (StringUtils.hasText(quickPollFakeFromClause))
		{
			usingFakeFromClause = true;
			final String trimmedFromClause = quickPollFakeFromClause.trim();
			if (!trimmedFromClause.toUpperCase().startsWith("FROM "))
			{
				query.append("FROM ");
			}
			query.append(trimmedFromClause).append(" ");
		}
		else
		{
			query.append(fromClause);
		}
		
		return usingFakeFromClause;
	}	
	
	@Override
	protected boolean isBlockeeEvent(SQLWaitEvent row)
	{
		// A session counts as blocked whenever the query gave it a blocking connection id.
		return row.getBlockingSessionID() != null;
	}

	private String normalizeHost(String machineName)
	{
		// Trim port if we're not running with performance_schema
		if (!psEnabled && machineName != null)
		{
			int portIdx = machineName.lastIndexOf(':');
			if (portIdx >= 0)
			{
				return machineName.substring(0, portIdx);
			}
		}

		return machineName;
	}

	/**
	 * Checks are ordered: schema, name and TABLE or TEMPORARY TABLE type gives a table; FILE type,
	 * no schema and a name gives FILE; all three empty gives SYNCHRONIZATION; SOCKET type with a
	 * name gives SOCKET; anything else, such as TABLE with no schema, gives null.
	 */
	private WaitResource getWaitResource(String eventSchema, String eventName, String eventType)
	{
		WaitResource waitResource = null;
		if (StringUtils.isNotEmpty(eventSchema) && StringUtils.isNotEmpty(eventName) && ("TABLE".equalsIgnoreCase(eventType)
			|| "TEMPORARY TABLE".equalsIgnoreCase(eventType)))
		{
			if ("TABLE".equalsIgnoreCase(eventType))
			{
				waitResource = WaitResource.TABLE;
			}
			else if ("TEMPORARY TABLE".equalsIgnoreCase(eventType))
			{
				waitResource = WaitResource.TEMP_TABLE;
			}
		}
		else if ("FILE".equalsIgnoreCase(eventType) && StringUtils.isEmpty(eventSchema) && StringUtils.isNotEmpty(eventName))
		{
			waitResource = WaitResource.FILE;
		}
		else if (StringUtils.isEmpty(eventSchema) && StringUtils.isEmpty(eventName) && StringUtils.isEmpty(eventType))
		{
			waitResource = WaitResource.SYNCHRONIZATION;
		}
		else if ("SOCKET".equalsIgnoreCase(eventType) && StringUtils.isNotEmpty(eventName))
		{
			waitResource = WaitResource.SOCKET;
		}

		logger.trace("Wait resource: {} ({}, {}, {})", waitResource, eventSchema, eventName, eventType);
		return waitResource;
	}
	
	private boolean getUseAttrsTable()
	{
		// Connection attributes are joined only when the server is at least 5.6.6 and the
		// per-database parameter is true.
		Boolean minVersion = getMonitoredDatabaseProperties().getDatabaseVersion().equalsOrGreater(new int[] {5,6,6});
		
		ParameterValue paramValue = getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
			Parameter.MYSQL_OR_MARIADB_USE_SESSION_CONNECT_ATTRS);
		
		return minVersion && paramValue.getBoolean();
	}
	
	private boolean getJoinOnProcesslist()
	{
		ParameterValue paramValue = getDatabaseParameter(getMonitoredDatabaseProperties().getId(),
			Parameter.MYSQL_OR_MARIADB_JOIN_PROCESSLIST);
		
		return paramValue.getBoolean();
	}

	/**
	 * Null text never produces an example; otherwise any configured prefix match, compared
	 * case-sensitively, suppresses it.
	 */
	private boolean processExample(String sql)
	{
		boolean processExample = false;

		if (sql != null)
		{
			processExample = true;
			for (String ignoreSqlString : ignoreExampleSqlStrings)
			{
				if (sql.startsWith(ignoreSqlString))
				{
					processExample = false;
					break;
				}
			}
		}

		return processExample;
	}
	
	/**
	 * A consumer row that is missing, or whose ENABLED is anything but YES in any case, leaves its
	 * flag false, which later swaps in the null derived table for that source.
	 */
	private EventsEnabled getEventsEnabled()
	{
		final EventsEnabled eventsEnabled = new EventsEnabled();

		final String sql = ""
			+ "select "
			+ "NAME, "
			+ "ENABLED "
			+ "from performance_schema.setup_consumers "
			+ "where NAME in ('events_statements_current', 'events_waits_current')";

		final JdbcTemplate jdbcTemplate = new JdbcTemplate(getMonitoredDatabaseDataSource());
		jdbcTemplate.setExceptionTranslator(new SQLStateSQLExceptionTranslator());

		final SqlRowSet rows = jdbcTemplate.queryForRowSet(sql);

		if (rows != null)
		{
			while (rows.next())
			{
				final String itemName = rows.getString(1);
				final String strValue = rows.getString(2);

				if ("events_statements_current".equals(itemName))
				{
					final boolean enabled = "YES".equalsIgnoreCase(strValue);
					eventsEnabled.setEventsStatementsCurrentEnabled(enabled);
				}
				else if ("events_waits_current".equals(itemName))
				{
					final boolean enabled = "YES".equalsIgnoreCase(strValue);
					eventsEnabled.setEventsWaitsCurrentEnabled(enabled);
				}
			}
		}

		return eventsEnabled;
	}

	/**
	 * Holds the two consumer flags read at a rebuild; equals compares only those flags, and that
	 * comparison decides whether a recheck changes the query.
	 */
	class EventsEnabled
	{
		boolean eventsWaitsCurrent;
		boolean eventsStatementsCurrent;

		void setEventsWaitsCurrentEnabled(boolean eventsWaitsCurrent)
		{
			this.eventsWaitsCurrent = eventsWaitsCurrent;
		}

		boolean isEventsWaitsCurrentEnabled()
		{
			return eventsWaitsCurrent;
		}

		void setEventsStatementsCurrentEnabled(boolean eventsStatementsCurrent)
		{
			this.eventsStatementsCurrent = eventsStatementsCurrent;
		}

		boolean isEventsStatementsCurrentEnabled()
		{
			return eventsStatementsCurrent;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			// The hash includes the enclosing service's hash as well as the flags; 1231 and 1237
			// are the values Boolean.hashCode uses for true and false.
			result = prime * result + MySQLQuickPollService.this.hashCode();
			result = prime * result + (eventsStatementsCurrent ? 1231 : 1237);
			result = prime * result + (eventsWaitsCurrent ? 1231 : 1237);
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			boolean result = false;

			if (obj != null && this.getClass().equals(obj.getClass()))
			{
				EventsEnabled that = (EventsEnabled) obj;

				result = this.isEventsStatementsCurrentEnabled() == that.isEventsStatementsCurrentEnabled()
					&& this.isEventsWaitsCurrentEnabled() == that.isEventsWaitsCurrentEnabled();
			}

			return result;
		}
	}
	
 	/**
 	 * Looks up the text's MD5 in the fingerprint cache and normalizes and hashes the text only
 	 * when that MD5 has not yet been hashed for SQL text. In that case it checks the normalized
 	 * text against the ignored statement prefixes and caches the hash and ignore flag under the
 	 * MD5.
 	 */
 	class CurrentSqlProcessor
	{
		private String fingerprintedSql;
		private boolean shouldIgnore;
		private Long sqlhash;

		CurrentSqlProcessor(String currentSqlText, String currentSqlTextMD5)
		{
			shouldIgnore = StringUtils.isEmpty(currentSqlText);
			if (!shouldIgnore)
			{
				MySQLHashHolder holder = fingerprintService.getSqlhashHolder(currentSqlTextMD5);
				if (holder != null)
				{
					sqlhash = holder.getSqlhash();
					// A cached ignore flag can only turn ignoring on; it never clears an earlier
					// decision.
					if (holder.getIgnoreSql())
					{
						shouldIgnore = holder.getIgnoreSql();
					}
				}

				// When this block is skipped, fingerprintedSql stays null, so the caller sets no
				// SQL text and adds no example for this row.
				if (holder == null || !holder.isHashedForSqlText())
				{
					fingerprintedSql = fingerprintService.normalize(currentSqlText);

					for (String ignoreStatement : ignoreProgramStatements)
					{
						if (fingerprintedSql.startsWith(ignoreStatement))
						{
							shouldIgnore = true;
							break;
						}
					}
					sqlhash = SQLHashUtils.getSQLHashForMySQL(fingerprintedSql);
					// Cached as not yet hashed for SQL text; the handler marks it as hashed only
					// after the event survives exclusion and is sent.
					fingerprintService.cacheForSqlText(sqlhash,  currentSqlTextMD5, false, shouldIgnore);
				} // if
			}
		}

		public String getFingerprintedSql()
		{
			return fingerprintedSql;
		}

		public Long getSqlHash()
		{
			return sqlhash;
		}

		public boolean shouldIgnore()
		{
			return shouldIgnore;
		}
	}
}
