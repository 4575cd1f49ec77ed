/*
 * Serves MySQL and MariaDB real-time monitoring. It builds SQL text for session counts, session
 * lists, InnoDB transactions, locks and blocking chains, and runs each through the inherited
 * queryForObject, queryForList or queryForMap helpers with a row mapper or extractor. Each builder
 * picks its source tables at call time. Session queries check the performance schema state in
 * RealTimeSessionProperties, while lock queries ask MySQLUtils.usePerformanceLockTables whether to
 * read performance_schema.data_locks/data_lock_waits or
 * information_schema.INNODB_LOCKS/INNODB_LOCK_WAITS. The mappers find rows by the same column
 * aliases the SQL emits, such as 'Session ID', so an alias and the name handed to its mapper must
 * change together.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Holds no instance fields, so every call builds its SQL from the database and properties passed
 * in and nothing carries over between calls.
 */
public class MySqlRealTimeDao extends AbstractRealTimeDao {

	/**
	 * The SELECT aliases in the session, locking and blocking queries must equal this text, since
	 * the mappers and extractor are given it to locate the key column; getMySqlActiveSession and
	 * getMySqlBlockingHierarchy spell the alias literally rather than using this constant.
	 */
	private static final String MYSQL_COL_KEY_NAME = "Session ID";
	/**
	 * Paired with MYSQL_IDLE_VALUE when building SessionRowMapper, so the mapper receives both the
	 * status column name and the value that marks an idle row.
	 */
	private static final String MYSQL_COL_STATUS_NAME = "Command";

	/**
	 * connection_id() returns the id of the connection running the query, which lets the queries
	 * below leave the monitoring connection out of their results.
	 */
	private static final String MYSQL_REAL_TIME_SESSION_ID_SQL = "select connection_id()";

	/**
	 * Concatenated into the PROCESSLIST SQL, while the performance_schema queries spell 'Sleep'
	 * directly, so changing this constant does not reach those.
	 */
	private static final String MYSQL_IDLE_VALUE = "Sleep";

	/**
	 * Counts only foreground threads that are not sleeping and are not this connection.
	 */
	private static final String MYSQL_ACTIVE_SESSIONS_COUNT_SQL = "SELECT count(t.thread_id)"
			+ " from performance_schema.threads t"
			+ " where t.type='FOREGROUND' AND t.processlist_command<>'Sleep' AND t.processlist_id<>connection_id()";
	/**
	 * Fallback when the performance schema is not enabled; applies the same filters to PROCESSLIST
	 * but has no thread-type column to restrict on.
	 */
	private static final String MYSQL_ACTIVE_SESSIONS_COUNT_SQL_NO_PERFORMANCE = "SELECT count(ID)"
			+ " FROM information_schema.PROCESSLIST"
			+ " WHERE COMMAND<>'" + MYSQL_IDLE_VALUE + "' AND ID<>connection_id()";

	/**
	 * Alias given to t.trx_query in the blocking hierarchy SQL; public so code outside this class
	 * can read that column by the same name.
	 */
	public static final String MYSQL_BLOCKING_SQL_TEXT = "SQL";
	/**
	 * The blocking extractor keys its map by the same 'Session ID' alias used for sessions.
	 */
	private static final String MYSQL_BLOCKING_PROCESS_ID = MYSQL_COL_KEY_NAME;
	private static final String MYSQL_LOCKING_TRANS_ID_COL_KEY_NAME = "Transaction ID";
	/**
	 * Used with matches(), so the whole id must be one or more digits: "123" passes, while "",
	 * "12a" and "-1" fail.
	 */
	private static final Pattern SESSION_FORMAT_PATTERN = Pattern.compile("\\d+");

	@Override
	public int getSessionCount(MonitoredDatabase database, DataSource sourceDataSource, RealTimeSessionProperties sessionProperties)
			throws DataAccessException {
		// A null sessionProperties, or any state other than ENABLED, selects the PROCESSLIST
		// count.
		String sql = (sessionProperties != null
				&& sessionProperties.getMySqlPerformanceSchemaState() == PerformanceSchemaState.ENABLED)
						? MYSQL_ACTIVE_SESSIONS_COUNT_SQL
						: MYSQL_ACTIVE_SESSIONS_COUNT_SQL_NO_PERFORMANCE;
		Integer count = queryForObject(sql, null, sourceDataSource, database.getDatabaseType(), Integer.class);
		// COUNT returns one row even when nothing matches, so an empty server yields 0 here rather
		// than an empty result.
		return count.intValue();
	}

	@Override
	public List<List<RealTimeNameValuePair>> getSessions(final MonitoredDatabase database, DataSource sourceDataSource,
			RealTimeSessionProperties sessionProperties) throws DataAccessException {
		// Runs as a separate query before the session list; the id is passed to SessionRowMapper
		// together with the key and status column names and the idle value.
		String connId = getRealTimeSessionId(database, sourceDataSource);
		logger.debug("The realTimeSessionId is {}", connId);
		// Unlike getSessionCount, this method dereferences sessionProperties with no null check,
		// so callers must supply it.
		boolean showAll = sessionProperties.showInternalSessions();
		boolean showInactive = sessionProperties.showInactiveSessions();
		// Check if performance schema is enabled/disabled.
		String sqlText = (sessionProperties
				.getMySqlPerformanceSchemaState() == PerformanceSchemaState.ENABLED)
						? getMySqlActiveSession(showAll, showInactive)
						: getMySqlActiveSessionNoPerformance(showInactive);
		SessionRowMapper rowMapper = new SessionRowMapper(null, MYSQL_COL_KEY_NAME, MYSQL_COL_STATUS_NAME, connId, MYSQL_IDLE_VALUE, database);
		List<List<RealTimeNameValuePair>> resultList = queryForList(sqlText, null, sourceDataSource,
				database.getDatabaseType(), rowMapper);
		return resultList;
	}

	@Override
	public Map<String, RealTimeBlockingRawData> getBlockingData(final MonitoredDatabase database,
			DataSource sourceDataSource) {
		// The extractor builds a map keyed by Session ID, and processBlockingMap then
		// post-processes the raw map before it is returned.
		BlockingResultSetExtractor resultSetExtractor = new BlockingResultSetExtractor(database, null, MYSQL_BLOCKING_PROCESS_ID);
		return processBlockingMap(queryForMap(getMySqlBlockingHierarchy(database), null, sourceDataSource,
				database.getDatabaseType(), resultSetExtractor));
	}

	@Override
	public List<List<RealTimeNameValuePair>> getLockingData(final MonitoredDatabase database,
			DataSource sourceDataSource, MutableBoolean hasUnknownObjectNames) throws DataAccessException {
		// Reset on every call; nothing in this MySQL path sets it back to true.
		hasUnknownObjectNames.setValue(false);
		String lockingSql = getMySqlLocking(database);
		LockingRowMapper rowMapper = new LockingRowMapper(database);
		List<List<RealTimeNameValuePair>> resultList = queryForList(lockingSql, null, sourceDataSource,
				database.getDatabaseType(), rowMapper);
		// Guarantees callers a non-null list even when the helper returns null.
		if (resultList != null) {
			return resultList;
		}
		return new ArrayList<List<RealTimeNameValuePair>>();
	}

	@Override
	public List<List<RealTimeNameValuePair>> getTransactionsData(final MonitoredDatabase database,
			DataSource sourceDataSource) throws DataAccessException {
		String transactionsSql = getMySqlTransactions(database);
		TransactionRowMapper transMapper = new TransactionRowMapper(MYSQL_COL_KEY_NAME);
		return queryForList(transactionsSql, null, sourceDataSource, database.getDatabaseType(), transMapper);
	}

	/**
	 * Kill a session on an MySql database. If an exception occurs, it will be a
	 * {@link DataAccessException}.
	 * 
	 * @param database the database to kill the session on.
	 * @param sourceDataSource source of data to perform the operation.
	 * @param sessionId the session to kill.
	 * @throws DataAccessException if an error occurs while performing the kill.
	 */
	@Override
	public void killSession(final MonitoredDatabase database, DataSource sourceDataSource, String sessionId) throws DataAccessException {
		// Validation runs before any database access; a non-numeric id raises
		// IllegalArgumentException, and a null id fails inside Pattern.matcher with
		// NullPointerException.
		if (!SESSION_FORMAT_PATTERN.matcher(sessionId).matches()) {
			throw new IllegalArgumentException("The Session ID " + sessionId + " is not in the correct format");
		}
		// The digits-only id is bound as a parameter rather than concatenated into the statement
		// text.
		String sql = "KILL ?";
		logger.info("Kill session sql: [{}]", sql);
		// Uses a fresh JdbcTemplate on the given data source rather than the inherited query
		// helpers.
		JdbcTemplate jdbcTemplate = new JdbcTemplate(sourceDataSource);
		jdbcTemplate.update(sql, sessionId);
	}

	private String getRealTimeSessionId(MonitoredDatabase database, DataSource sourceDataSource) {
		return queryForObject(MYSQL_REAL_TIME_SESSION_ID_SQL, null, sourceDataSource, database.getDatabaseType(),
				String.class);
	}

	/**
	 * Builds the performance_schema session list, one row per joined thread, with account and
	 * current-wait details.
	 */
	private String getMySqlActiveSession(boolean showAll, boolean showInactive) {
		StringBuilder sql = new StringBuilder(600);
		sql.append("SELECT connection_id() ").append("CON_ID").append(", ");
		sql.append("t.processlist_id 'Session ID', ");
		sql.append("t.processlist_user User, ");
		sql.append("t.processlist_host Host, ");
		sql.append("t.processlist_db DB, ");
		sql.append("t.thread_id 'Thread ID', ");
		sql.append("t.type Type, ");
		sql.append("t.processlist_command Command, ");
		sql.append("t.processlist_time Time, ");
		sql.append("t.processlist_info 'SQL Text', ");
		sql.append("t.parent_thread_id 'Parent Thread ID', ");
		sql.append("t.name 'Thread Name', ");
		sql.append("a.current_connections 'Current Connections', ");
		sql.append("a.total_connections 'Total Connections', ");
		sql.append("ewc.operation Operation, ");
		sql.append("ewc.event_name Wait, ");
		sql.append("ewc.object_schema 'Object Owner', ");
		sql.append("ewc.object_name Object, ");
		sql.append("ewc.object_type 'Object Type' ");
		sql.append("FROM performance_schema.threads t ");
		// Outer joins keep threads that have no matching account row or no current wait, leaving
		// those columns null.
		sql.append("LEFT OUTER JOIN performance_schema.accounts a on t.processlist_user=a.user and t.processlist_host=a.host ");
		sql.append("LEFT OUTER JOIN performance_schema.events_waits_current ewc on t.thread_id=ewc.thread_id ");

		// The WHERE clause is assembled from two independent filters: showAll=false with
		// showInactive=false gives type='FOREGROUND' AND not-Sleep AND not-self; showAll=true with
		// showInactive=false gives only the not-Sleep and not-self terms; showAll=false with
		// showInactive=true gives only the FOREGROUND term; both true gives no WHERE at all.
		if (!showAll || !showInactive) {
			sql.append("WHERE ");
			if (!showAll) {
				sql.append("t.type='FOREGROUND' ");
			}

			if (!showAll && !showInactive) {
				sql.append("AND ");
			}

			if (!showInactive) {
				sql.append("t.processlist_command<>'Sleep' AND t.processlist_id<>connection_id()");
			}
		}

		// Descending type puts 'FOREGROUND' before 'BACKGROUND', then rows sort by process id
		// within each type.
		sql.append("ORDER BY t.type desc, t.processlist_id");
		return sql.toString();
	}

	/**
	 * The capacity is only an initial size; StringBuilder grows as the query is appended.
	 */
	private String getMySqlActiveSessionNoPerformance(boolean showInactive) {
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT connection_id() as ").append("CON_ID").append(", ");
		sql.append("ID '").append(MYSQL_COL_KEY_NAME).append("', ");
		sql.append("USER User, ");
		// substring_index(HOST,':',1) keeps the text before the first colon, so 'app01:53422'
		// becomes 'app01'.
		sql.append("substring_index(HOST,':',1) Host, ");
		sql.append("DB 'Database', ");
		sql.append("COMMAND Command, ");
		sql.append("TIME Time, ");
		sql.append("STATE State, ");
		sql.append("INFO 'SQL Text'");
		sql.append("FROM information_schema.PROCESSLIST ");

		// With showInactive the list includes sleeping sessions and this connection itself.
		if (!showInactive) {
			sql.append("WHERE COMMAND<>'" + MYSQL_IDLE_VALUE + "' AND ID<>connection_id() ");
		}

		// Backticks are needed because the alias contains a space.
		sql.append("ORDER BY `").append(MYSQL_COL_KEY_NAME).append('`');
		return sql.toString();
	}

	/**
	 * Builds the InnoDB transaction list; the column set depends on server type and version, and
	 * the lock source depends on usePerformanceLockTables.
	 */
	private String getMySqlTransactions(MonitoredDatabase database) {
		// True from 5.6.4 upward, which adds the read-only and autocommit-non-locking columns.
		boolean transactionsGEQ560 = database.getDatabaseVersion().equalsOrGreater(new int[] { 5, 6, 4 });
		boolean isMariaDB = database.getDatabaseType() == DatabaseType.MARIADB;
		boolean usePerformanceTables = MySQLUtils.usePerformanceLockTables(database);
		// MySQL always shows the adaptive-hash-latched column; MariaDB shows it only up to and
		// including 10.3.1.
		boolean showAdaptiveHashLatched = isMariaDB ? false : true;
		if (isMariaDB) {
			int[] verCompare = { 10, 3, 1 };
			if (database.getDatabaseVersion().equalsOrLess(verCompare)) {
				showAdaptiveHashLatched = true;
			}
		}

		StringBuilder sql = new StringBuilder(1200);
		// DISTINCT collapses rows that the lock join repeats identically; rows whose lock info
		// differs stay separate.
		sql.append("SELECT DISTINCT ");
		sql.append("t.trx_id 'Transaction ID', ");
		sql.append("p.id 'Session ID', ");
		sql.append("p.USER User, ");
		sql.append("substring_index(p.HOST,':',1) Host, ");
		sql.append("t.trx_state State, ");
		sql.append("t.trx_started 'Transaction Started', ");
		sql.append("TIMEDIFF(NOW(), t.trx_started) 'Transaction Age', ");
		// A requested lock takes precedence and is tagged (REQUESTED); otherwise any joined lock
		// id is tagged (HELD); with neither the column is null.
		sql.append("case when t.trx_requested_lock_id is not null then CONCAT(t.trx_requested_lock_id,' (REQUESTED)') ");
		if (usePerformanceTables) {
			sql.append("else case when l.BLOCKING_ENGINE_LOCK_ID is not null then CONCAT(l.BLOCKING_ENGINE_LOCK_ID,'(HELD)') else null end ");
		} else {
			sql.append("else case when l.lock_id is not null then CONCAT(l.lock_id,'(HELD)') else null end ");
		}
		sql.append("end 'Lock Info', ");
		sql.append("t.trx_wait_started 'Lock Wait Started', ");
		sql.append("TIMEDIFF(NOW(), t.trx_wait_started) 'Lock Wait Age', ");
		sql.append("t.trx_weight 'Transaction Weight', ");
		sql.append("t.trx_isolation_level 'Isolation Level', ");
		sql.append("t.trx_query '").append("Current Query").append("', ");
		sql.append("t.trx_operation_state Operation, ");
		sql.append("t.trx_tables_in_use 'Tables In Use', ");
		sql.append("t.trx_tables_locked 'Tables Locked', ");
		sql.append("t.trx_lock_structs 'Lock Count', ");
		sql.append("t.trx_lock_memory_bytes 'Lock Memory (bytes)', ");
		sql.append("t.trx_rows_locked 'Rows Locked', ");
		sql.append("t.trx_rows_modified 'Rows Modified', ");
		sql.append("t.trx_concurrency_tickets 'Concurrency Tickets', ");
		sql.append("case when t.trx_unique_checks=1 then 'ON' else 'OFF' end 'Unique Checks', ");
		sql.append("case when t.trx_foreign_key_checks=1 then 'ON' else 'OFF' end 'Foreign Key Checks', ");
		sql.append("t.trx_last_foreign_key_error 'Last FK Error', ");
		if (showAdaptiveHashLatched) {
			sql.append("case when t.trx_adaptive_hash_latched=1 then 'YES' else 'NO' end 'Adaptive Hash Latched', ");
		}
		// Separator handling: the MySQL-only timeout column has no trailing comma, so ", " is
		// added before the version columns; on MariaDB the preceding column already ends with ",
		// ". For example, MariaDB 10.4 ends at 'Last FK Error', and then 'Read Only' follows
		// directly.
		if (!isMariaDB) {
			sql.append("t.trx_adaptive_hash_timeout 'Adaptive Hash Timeout' ");
		}
		if (transactionsGEQ560) {
			if (!isMariaDB) {
				sql.append(", ");
			}
			sql.append("case when t.trx_is_read_only=1 then 'YES' else 'NO' end 'Read Only', ");
			sql.append("case when t.trx_autocommit_non_locking=1 then 'YES' else 'NO' end 'Auto Commit Non-Locking' ");
		}
		sql.append("from information_schema.INNODB_TRX t ");
		// Outer join keeps transactions that have no matching process, leaving the session columns
		// null.
		sql.append("left outer join information_schema.PROCESSLIST p on t.trx_mysql_thread_id = p.id ");
		if (usePerformanceTables) {
			sql.append("left outer join performance_schema.data_lock_waits l on t.trx_id = l.BLOCKING_ENGINE_TRANSACTION_ID ");
		} else {
			sql.append("left outer join information_schema.INNODB_LOCKS l on t.trx_id = l.lock_trx_id ");
		}
		// Oldest transactions come first.
		sql.append("order by `Transaction Age` desc");

		return sql.toString();
	}

	/**
	 * Locking data alias
	 */
	private static final String LOCK_REQUESTS_ALIAS = "Blocked Transactions";
	/**
	 * Alias for the decoded lock mode column.
	 */
	private static final String LOCK_MODE_ALIAS = "Lock Mode";

	/**
	 * Builds the lock list; the inner join keeps only transactions that have a row in the chosen
	 * lock source.
	 */
	private String getMySqlLocking(MonitoredDatabase database) {
		boolean usePerformanceTables = MySQLUtils.usePerformanceLockTables(database);
		StringBuilder sql = new StringBuilder(1200);
		sql.append("select t.trx_id 'Transaction ID', ");
		// Uses the shared key alias so LockingRowMapper can find the session id.
		sql.append("p.id '").append(MYSQL_COL_KEY_NAME).append("', ");
		if (usePerformanceTables) {
			sql.append("l.ENGINE_LOCK_ID 'Lock ID', ");
		} else {
			sql.append("l.lock_id 'Lock ID', ");
		}
		sql.append("p.user 'User', ");
		sql.append("substring_index(p.HOST,':',1) 'Host', ");
		sql.append("t.trx_state 'State', ");
		sql.append("TIMEDIFF(NOW(), t.trx_wait_started) AS 'Lock Wait Age', ");
		// The count of waits in which this transaction is the blocker, or 0 when it blocks nobody.
		sql.append("case ");
		sql.append("when w.trx_blocked is not null then w.trx_blocked ");
		sql.append("else 0 ");
		sql.append("end '").append(LOCK_REQUESTS_ALIAS).append("', ");
		sql.append("t.trx_lock_structs 'Locks Reserved', ");
		// Known InnoDB lock-mode codes become readable names; any other code is shown unchanged by
		// the else branch.
		sql.append("case l.lock_mode ");
		sql.append("when 'S' then 'Shared' ");
		sql.append("when 'X' then 'Exclusive' ");
		sql.append("when 'IS' then 'Intention Shared' ");
		sql.append("when 'IX' then 'Intention Exclusive' ");
		sql.append("when 'S_GAP' then 'Shared Gap' ");
		sql.append("when 'X_GAP' then 'Exclusive Gap' ");
		sql.append("when 'IS_GAP' then 'Intention Shared Gap' ");
		sql.append("when 'IX_GAP' then 'Intention Exclusive Gap' ");
		sql.append("when 'AUTO_INC' then 'Auto-Increment' ");
		sql.append("else l.lock_mode ");
		sql.append("end '").append(LOCK_MODE_ALIAS).append("' ");
		sql.append("from information_schema.innodb_trx t ");
		if (usePerformanceTables) {
			// On the performance_schema path only locks that appear as the requesting or the
			// blocking side of a wait are kept, and DISTINCT stops one lock from repeating when it
			// takes part in several waits.
			sql.append("inner join (select distinct ENGINE_LOCK_ID, LOCK_MODE, ENGINE_TRANSACTION_ID ");
			sql.append("from performance_schema.data_locks l ");
			sql.append("join performance_schema.data_lock_waits lw ");
			sql.append("on (l.ENGINE_LOCK_ID = lw.REQUESTING_ENGINE_LOCK_ID and lw.REQUESTING_THREAD_ID = l.THREAD_ID) ");
			sql.append("or (l.ENGINE_LOCK_ID = lw.BLOCKING_ENGINE_LOCK_ID and lw.BLOCKING_THREAD_ID = l.THREAD_ID) ");
			sql.append(") l on t.trx_id = l.ENGINE_TRANSACTION_ID ");
			sql.append("left outer join (select BLOCKING_ENGINE_TRANSACTION_ID, count(*) trx_blocked ");
			sql.append("from performance_schema.data_lock_waits ");
			sql.append("group by BLOCKING_ENGINE_TRANSACTION_ID ");
			sql.append(") w on l.ENGINE_TRANSACTION_ID=w.BLOCKING_ENGINE_TRANSACTION_ID ");
			sql.append("left outer join information_schema.processlist p on t.trx_mysql_thread_id=p.id ");
		} else {
			// The information_schema path joins every INNODB_LOCKS row for the transaction.
			sql.append("inner join information_schema.INNODB_LOCKS l on t.trx_id=l.lock_trx_id ");
			sql.append("left outer join (select blocking_trx_id, count(*) trx_blocked ");
			sql.append("from information_schema.INNODB_LOCK_WAITS ");
			sql.append("group by blocking_trx_id");
			sql.append(") w on l.lock_trx_id=w.blocking_trx_id ");
			sql.append("left outer join information_schema.processlist p on t.trx_mysql_thread_id=p.id ");
		}
		// Transactions blocking the most others sort first.
		sql.append("order by `").append(LOCK_REQUESTS_ALIAS).append("` desc");

		return sql.toString();
	}

	// Alias items
	private static final String BLOCKING_LOCK_ID_ALIAS = "BLOCKING_LOCK_ID";
	/**
	 * Whole seconds since the lock wait began, from TIMESTAMPDIFF, next to the formatted TIMEDIFF
	 * 'Lock Wait Age' column; null when the transaction is not waiting.
	 */
	private static final String LOCK_WAIT_AGE_TIMESTAMP_ALIAS = "LOCK_WAIT_AGE_TS";

	/**
	 * Produces one row per InnoDB transaction joined to at most one blocker, so the rows form a
	 * hierarchy the extractor can key by session.
	 */
	private String getMySqlBlockingHierarchy(MonitoredDatabase database) {
		boolean usePerformanceTables = MySQLUtils.usePerformanceLockTables(database);
		StringBuilder sql = new StringBuilder(2000);
		sql.append("SELECT p.ID 'Session ID', ");
		if (usePerformanceTables) {
			// Despite the alias name, this column carries the blocking transaction id, not a lock
			// id.
			sql.append("w.BLOCKING_ENGINE_TRANSACTION_ID ").append(BLOCKING_LOCK_ID_ALIAS).append(", ");
		} else {
			sql.append("w.blocking_trx_id ").append(BLOCKING_LOCK_ID_ALIAS).append(", ");
		}
		sql.append("p.USER User, ");
		sql.append("TIMEDIFF(NOW(), t.trx_wait_started) 'Lock Wait Age', ");
		sql.append("TIMESTAMPDIFF(SECOND, t.trx_wait_started, NOW()) ").append(LOCK_WAIT_AGE_TIMESTAMP_ALIAS).append(", ");
		if (usePerformanceTables) {
			sql.append("CONCAT(bl.OBJECT_SCHEMA, '.', bl.OBJECT_NAME) 'Lock Table', ");
			sql.append("bl.INDEX_NAME 'Lock Index', ");
		} else {
			sql.append("bl.lock_table 'Lock Table', ");
			sql.append("bl.lock_index 'Lock Index', ");
		}
		// 'Requested Lock' and 'Blocking Lock' read as lock type plus the decoded mode, for
		// example 'RECORD (Exclusive)'.
		sql.append("CONCAT(rl.lock_type,' (',");
		sql.append("case rl.lock_mode ");
		sql.append("when 'S' then 'Shared' ");
		sql.append("when 'X' then 'Exclusive' ");
		sql.append("when 'IS' then 'Intention Shared' ");
		sql.append("when 'IX' then 'Intention Exclusive' ");
		sql.append("when 'S_GAP' then 'Shared Gap' ");
		sql.append("when 'X_GAP' then 'Exclusive Gap' ");
		sql.append("when 'IS_GAP' then 'Intention Shared Gap' ");
		sql.append("when 'IX_GAP' then 'Intention Exclusive Gap' ");
		sql.append("when 'AUTO_INC' then 'Auto-Increment' ");
		sql.append("else rl.lock_mode ");
		sql.append("end, ')') 'Requested Lock', ");
		sql.append("CONCAT(bl.lock_type,' (',");
		sql.append("case bl.lock_mode ");
		sql.append("when 'S' then 'Shared' ");
		sql.append("when 'X' then 'Exclusive' ");
		sql.append("when 'IS' then 'Intention Shared' ");
		sql.append("when 'IX' then 'Intention Exclusive' ");
		sql.append("when 'S_GAP' then 'Shared Gap' ");
		sql.append("when 'X_GAP' then 'Exclusive Gap' ");
		sql.append("when 'IS_GAP' then 'Intention Shared Gap' ");
		sql.append("when 'IX_GAP' then 'Intention Exclusive Gap' ");
		sql.append("when 'AUTO_INC' then 'Auto-Increment' ");
		sql.append("else bl.lock_mode ");
		sql.append("end, ')') 'Blocking Lock', ");
		sql.append("p.DB 'Database', ");
		sql.append("t.trx_query '").append(MYSQL_BLOCKING_SQL_TEXT).append("', ");
		sql.append("t.trx_id '").append(MYSQL_LOCKING_TRANS_ID_COL_KEY_NAME).append("', ");
		sql.append("TIMEDIFF(NOW(), t.trx_started) 'Transaction Age', ");
		sql.append("substring_index(host,':',1) Host, ");
		// LENGTH of a null or empty state is not greater than 0, so both cases show 'idle'.
		sql.append("IF(LENGTH(p.STATE)>0, state, 'idle') State ");
		sql.append("FROM information_schema.INNODB_TRX t ");

		if (usePerformanceTables) {
			// Block information
			sql.append("LEFT OUTER JOIN (SELECT lw1.REQUESTING_ENGINE_TRANSACTION_ID, ");
			sql.append("lw1.REQUESTING_ENGINE_LOCK_ID, ");
			sql.append("lw1.BLOCKING_ENGINE_TRANSACTION_ID, ");
			sql.append("lw1.BLOCKING_ENGINE_LOCK_ID ");
			sql.append("FROM performance_schema.data_lock_waits lw1 ");
			// lw2 keeps only the smallest blocking transaction id per requester. If transaction 30
			// waits on both 10 and 20, only the pair (30, 10) survives, which gives each waiter a
			// single parent.
			sql.append("JOIN (SELECT REQUESTING_ENGINE_TRANSACTION_ID, MIN(BLOCKING_ENGINE_TRANSACTION_ID) BLOCKING_ENGINE_TRANSACTION_ID ");
			sql.append("FROM performance_schema.data_lock_waits ");
			sql.append("GROUP BY REQUESTING_ENGINE_TRANSACTION_ID ");
			sql.append(") AS lw2 ON lw1.REQUESTING_ENGINE_TRANSACTION_ID = lw2.REQUESTING_ENGINE_TRANSACTION_ID ");
			sql.append("AND lw1.BLOCKING_ENGINE_TRANSACTION_ID = lw2.BLOCKING_ENGINE_TRANSACTION_ID ");
			// Join to the blocking
			sql.append(") AS w ON t.trx_id = w.REQUESTING_ENGINE_TRANSACTION_ID ");
			// The blocking and requested lock rows are joined separately by lock id, which fills
			// the two lock columns; they are null for transactions that are not waiting.
			sql.append("LEFT OUTER JOIN performance_schema.data_locks bl ON bl.ENGINE_LOCK_ID = w.BLOCKING_ENGINE_LOCK_ID ");
			sql.append("LEFT OUTER JOIN performance_schema.data_locks rl ON rl.ENGINE_LOCK_ID = w.REQUESTING_ENGINE_LOCK_ID ");
		} else {
			// Block information
			sql.append("LEFT OUTER JOIN (SELECT lw1.requesting_trx_id, ");
			sql.append("lw1.requested_lock_id, ");
			sql.append("lw1.blocking_trx_id, ");
			sql.append("lw1.blocking_lock_id ");
			sql.append("FROM information_schema.INNODB_LOCK_WAITS lw1 ");
			// Same single-blocker reduction as the performance_schema branch, over the
			// information_schema wait table.
			sql.append("JOIN (SELECT requesting_trx_id, MIN(blocking_trx_id) blocking_trx_id ");
			sql.append("FROM information_schema.INNODB_LOCK_WAITS ");
			sql.append("GROUP BY requesting_trx_id ");
			sql.append(") AS lw2 ON lw1.requesting_trx_id = lw2.requesting_trx_id ");
			sql.append("AND lw1.blocking_trx_id = lw2.blocking_trx_id ");
			// Join to the blocking
			sql.append(") AS w ON t.trx_id = w.requesting_trx_id ");
			sql.append("LEFT OUTER JOIN information_schema.INNODB_LOCKS bl on bl.lock_id = w.blocking_lock_id ");
			sql.append("LEFT OUTER JOIN information_schema.INNODB_LOCKS rl on rl.lock_id = w.requested_lock_id ");
		}

		// Process ID
		sql.append("LEFT OUTER JOIN information_schema.PROCESSLIST p on t.trx_mysql_thread_id = p.ID ");
		return sql.toString();
	}
}
