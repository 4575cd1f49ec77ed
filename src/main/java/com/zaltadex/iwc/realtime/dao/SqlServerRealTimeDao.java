/*
 * Reads live session, blocking and lock information from a SQL Server instance and ends sessions
 * with KILL. Session and blocking queries share one SELECT over master..sysprocesses from
 * getSessionSql, and filters are appended after its WHERE 1=1. Two pieces of instance state shape
 * that SQL. One is an idle-wait filter read from the CONEXCLUDE_EVENTS table and cached for five
 * minutes. The other is a set of database ids whose uid column caused a DataTruncation, for which
 * that column is dropped. getSessions and getBlockingData catch that truncation once, record the
 * id, rebuild the SQL and retry, while locks come from the sp_lock procedure.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeLockingDataStoredProcResult;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.sql.DataTruncation;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.core.RowCallbackHandler;

public class SqlServerRealTimeDao extends AbstractRealTimeDao {

	private static final String KILL_SESSION_SQL_SERVER_SQL = "KILL ";
	private static final String LOCKING_SQL_SERVER_STORED_PROCEDURE = "sp_lock";

	/**
	 * Hides background processes, spids of 50 and below, and rows with an empty hostprocess. It
	 * has no leading AND, so the count query can place it straight after WHERE.
	 */
	private static final String SQL_SERVER_NOT_BACKGROUND_NO_AND = " s.status<>'background' and s.spid>50 AND s.hostprocess > '' ";

	private static final String SQL_SERVER_NOT_BACKGROUND = " and" + SQL_SERVER_NOT_BACKGROUND_NO_AND;
	/**
	 * Keeps sessions that are running a command and drops the monitoring connection itself.
	 */
	private static final String SQL_SERVER_ACTIVE_SESSIONS = " and s.cmd<>'AWAITING COMMAND' and s.spid<>@@SPID";
	
	/**
	 * getSessionCount appends the cached idle-wait filter to this before running it.
	 */
	private static final String ACTIVE_SESSIONS_SQL_SERVER_COUNT_SQL = 
			"select count(1) from master..sysprocesses s WITH(NOLOCK) where " + SQL_SERVER_NOT_BACKGROUND_NO_AND + SQL_SERVER_ACTIVE_SESSIONS;
	private static final String SQL_SERVER_EXCLUDE_EVENTS_LIST = "select EVENTNAME from CONEXCLUDE_EVENTS where DB_TYPE = '" + DatabaseType.SQLSERVER + "'";

	private static final String SQL_SERVER_COL_KEY_NAME = "spid";

	private static final String SESSIONS_SQL_SERVER_ORDER_SQL = " ORDER BY s.spid";

	/**
	 * Time of the last idle-filter build in epoch milliseconds; starting at 0 forces a build on
	 * first use.
	 */
	private AtomicLong lastTimeUpdatedExcludeEventsList = new AtomicLong(0l);
	/**
	 * Holds the cached " AND s.lastwaittype NOT IN (...)" clause; an empty value means it must be
	 * rebuilt.
	 */
	private String sessions_sql_server_filter_idle_sessions = "";
	/**
	 * Ids of databases whose uid column is left out of the session SELECT after a DataTruncation.
	 */
	private Set<Integer> skipUidSet = new HashSet<Integer>();

	private static final Pattern SESSION_FORMAT_PATTERN = Pattern.compile("\\d+");


	@Override
	public int getSessionCount(MonitoredDatabase database, DataSource dataSource, RealTimeSessionProperties properties)
			throws DataAccessException {

		initSQLServerQuery();

		return queryForInt(ACTIVE_SESSIONS_SQL_SERVER_COUNT_SQL + sessions_sql_server_filter_idle_sessions + SQL_SERVER_ACTIVE_SESSIONS, null, dataSource, database.getDatabaseType());
	}

	@Override
	public List<List<RealTimeNameValuePair>> getSessions(MonitoredDatabase database, DataSource dataSource,
			RealTimeSessionProperties properties) throws DataAccessException {

		try {

			// Built on each call, so an id added by addSkipUidColumn takes effect right away.
			String sessionsSql = getSessionSql(database.getId());
			return getSessionsImpl(sessionsSql, database, dataSource, properties);

		} catch (DataIntegrityViolationException e) {

			// Due to our limits of the UID column at times, we'll handle that here.
			if (ExceptionUtils.exceptionExistsInStack(DataTruncation.class, e)) {
				// There is only one retry: if the rebuilt query fails again, the exception escapes
				// from the catch block.
				addSkipUidColumn(database.getId());

				String sessionsSql = getSessionSql(database.getId());
				return getSessionsImpl(sessionsSql, database, dataSource, properties);
			}

			// Otherwise re-throw the exception for handling elsewhere
			throw e;
		}
	}

	private List<List<RealTimeNameValuePair>> getSessionsImpl(final String sessionsSql, MonitoredDatabase database,
			DataSource dataSource, RealTimeSessionProperties properties) throws DataAccessException {

		String getSessionSql = sessionsSql;

		boolean showInternal = properties.showInternalSessions();
		boolean showInactive = properties.showInactiveSessions();


		// Append "show internal" to SQL if we are not showing "system" data..
		if ( ! showInternal ) {
			getSessionSql += SQL_SERVER_NOT_BACKGROUND;
		}

		// The idle filter is an option of what is normally shown, which in SQL Server is not the idle processes.
		if ( ! showInactive ) {
			// Refreshes the cached idle filter, if it is older than five minutes, before reading
			// it.
			initSQLServerQuery();
			getSessionSql += sessions_sql_server_filter_idle_sessions + SQL_SERVER_ACTIVE_SESSIONS;
		}

		getSessionSql += SESSIONS_SQL_SERVER_ORDER_SQL;

		// Session rows are keyed by the spid column.
		AbstractRealTimeDao.SessionRowMapper rowMapper = new AbstractRealTimeDao.SessionRowMapper(SQL_SERVER_COL_KEY_NAME, database);

		return queryForList(getSessionSql, null, dataSource, database.getDatabaseType(), rowMapper);
	}

	@Override
	public Map<String, RealTimeBlockingRawData> getBlockingData(MonitoredDatabase database, DataSource dataSource) {


		try {

			String getSessionSql = getSessionSql(database.getId());
			return getBlockingDataImpl(getSessionSql, database, dataSource);

		} catch (DataIntegrityViolationException e) {

			// Due to our limits of the UID column at times, we'll handle that here.
			if (ExceptionUtils.exceptionExistsInStack(DataTruncation.class, e)) {
				addSkipUidColumn(database.getId());

				String getSessionSql = getSessionSql(database.getId());
				return getBlockingDataImpl(getSessionSql, database, dataSource);
			}

			// Otherwise re-throw the exception for handling elsewhere
			throw e;
		}
	}

	private Map<String, RealTimeBlockingRawData> getBlockingDataImpl(String getSessionSql, MonitoredDatabase database, DataSource dataSource) {

		// Blocking rows also use spid as the key, and this path applies no internal or inactive
		// filter.
		AbstractRealTimeDao.BlockingResultSetExtractor rowMapper = new AbstractRealTimeDao.BlockingResultSetExtractor(database, null, SQL_SERVER_COL_KEY_NAME);

		return processBlockingMap(queryForMap(getSessionSql, null, dataSource, database.getDatabaseType(), rowMapper));
	}


	@Override
	public List<List<RealTimeNameValuePair>> getLockingData(MonitoredDatabase database, DataSource dataSource, MutableBoolean hasUnknownObjectNames) throws DataAccessException {

		// Cleared first, so the flag stays false if the stored procedure call throws.
		hasUnknownObjectNames.setValue(false);

		LockingDataStoredProcedure locks = new LockingDataStoredProcedure(dataSource, LOCKING_SQL_SERVER_STORED_PROCEDURE, DatabaseType.SQLSERVER, LOCKING_MAX_RECORDS);
		RealTimeLockingDataStoredProcResult list = locks.getLockingData();

		final List<List<RealTimeNameValuePair>> lockingData = list.getResults();
		hasUnknownObjectNames.setValue(list.hasUnknownObjectNames());
		if (lockingData != null) {
			return lockingData;
		}
		// Null results become an empty list.
		return new ArrayList<>();
	}

	@Override
	public void killSession(MonitoredDatabase database, DataSource dataSource, String sessionId) throws DataAccessException {
		if (!SESSION_FORMAT_PATTERN.matcher(sessionId).matches()) {
			throw new IllegalArgumentException("The Session ID "+ sessionId + " is not in the correct format");
		}

		// The id is appended as text after the digit check, so "57" gives "KILL 57"; the value is
		// not range-checked here.
		String killSessionSql = KILL_SESSION_SQL_SERVER_SQL + sessionId;
		logger.info("Kill session sql: [{}]", killSessionSql);

		execute(killSessionSql, dataSource, database.getDatabaseType());
	}

	/**
	 * Reads the exclude-events table through the DAO's own JdbcTemplate, not the monitored
	 * instance's data source.
	 */
	private void initSQLServerQuery() {

		// Rebuild the filter every five minutes
		if (System.currentTimeMillis() - 300000L > lastTimeUpdatedExcludeEventsList.get()) {
			sessions_sql_server_filter_idle_sessions = "";
		}

		// Build the Idle Session Filter
		if ( ! StringUtils.hasText(sessions_sql_server_filter_idle_sessions)) {
			final List<String> eventList = new ArrayList<String>();

			// Gets any Events the user wants to exclude.
			getJdbcTemplate().query(SQL_SERVER_EXCLUDE_EVENTS_LIST, new RowCallbackHandler() {
				@Override
				public void processRow(ResultSet rs) throws SQLException {
					eventList.add(rs.getString(1));
				}
			} );

			StringBuilder builder = new StringBuilder(256);
			builder.append(" AND s.lastwaittype NOT IN (");
			String separator = "";
			// NOT IN () with an empty list is not valid SQL, so a single literal keeps the clause
			// well formed. Example: events A and B give " AND s.lastwaittype NOT IN ('A','B')".
			if (eventList.isEmpty()) {
				builder.append("'dummy'");
			}
			for (String eventName : eventList) {
				builder.append(separator).append('\'').append(eventName).append('\'');
				separator = ",";
			}
			builder.append(')');

			sessions_sql_server_filter_idle_sessions = builder.toString();

			// Stamped after the build, so the next five minutes reuse this string.
			lastTimeUpdatedExcludeEventsList.set(System.currentTimeMillis());
		}

	}

	/**
	 * Returns the base SELECT ending in WHERE 1=1, so callers can append " and ..." filters. For
	 * the monitoring connection itself, cmd reads 'AWAITING COMMAND' and status reads 'sleeping'.
	 */
	private String getSessionSql(Integer dbId) {

		// Databases whose uid column causes a data truncation skip that column.
		// Please note the leading space!  It's intentional!
		String uidValue = " s.uid,";
		// Dropping the column also drops its trailing comma, which keeps the column list valid.
		if (skipUidSet.contains(dbId)) {
			uidValue = "";
		}

		String sql = "SELECT s.spid, s.loginame, s.program_name, s.hostname,"
				+" CASE s.dbid WHEN 0 THEN NULL ELSE db_name(s.dbid) END AS name,"
				+" s.lastwaittype,"
				+" CASE WHEN s.spid = @@SPID THEN 'AWAITING COMMAND' ELSE s.cmd END AS cmd,"
				+" s.sql_handle, s.stmt_start, s.stmt_end, s.kpid, s.blocked, s.waittype,"
				+" s.waittime, s.waitresource, s.dbid," + uidValue
				+" s.cpu, s.physical_io, s.memusage, s.login_time, s.last_batch, s.ecid, s.open_tran,"
				+" CASE WHEN s.spid = @@SPID THEN 'sleeping' ELSE s.status END AS status,"
				+" s.sid, s.hostprocess, s.nt_domain, s.nt_username, s.net_address,"
				+" s.net_library, s.context_info, s.request_id"
				+" FROM master..sysprocesses s WITH(NOLOCK)"
				+" WHERE 1=1";

		return sql;
	}

	/**
	 * Each id is added once, and the warning is logged only the first time.
	 */
	private void addSkipUidColumn(Integer dbId) {

		// Ignore if already added
		if (skipUidSet.contains(dbId)) {
			return;
		}

		logger.warn("Adding Database [{}] to the list of databases that cannot use UID due to data truncation.", dbId);
		skipUidSet.add(dbId);
	}
}
