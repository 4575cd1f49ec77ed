/*
 * Provides Azure SQL Database queries for session counts, blocked counts, session lists, blocking
 * data and lock rows on top of SqlServerRealTimeDao's query helpers. The session and count queries
 * keep only sessions whose database is the connection's current one. Session SQL is assembled from
 * fixed fragments. Where inactive sessions are dropped, a NOT IN filter on last_wait_type is
 * appended, built from CONEXCLUDE_EVENTS rows for this database type and cached for five minutes.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.intellij.lang.annotations.Language;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Implementation of <code>RealTimeDao</code> for Azure SQL Database
 */
public class AzureSqlDbRealTimeDao extends SqlServerRealTimeDao {

	@Language("SQL")
    private final static String SESSIONS_SQL_COUNT =
    	"select count(distinct s.session_id) from sys.dm_exec_sessions s with (nolock) " +
    	"join sys.dm_exec_requests r with (nolock) on s.session_id=r.session_id " +
		"where s.session_id<>@@SPID and db_name(s.database_id) = db_name()";

    @Language("SQL")
	private static final String SESSIONS_SQL = "select s.session_id, s.login_name, s.program_name, " +
			"s.host_name, db_name(s.database_id) db_name, case when s.session_id = @@SPID then 'sleeping' else s.status end session_status, " +
			"r.status request_status, r.last_wait_type, r.command, r.sql_handle, r.statement_start_offset, r.statement_end_offset, " +
			"r.wait_time, s.host_process_id, s.client_interface_name, s.cpu_time, s.memory_usage, s.total_scheduled_time, " +
			"s.total_elapsed_time, s.is_user_process, s.transaction_isolation_level, r.blocking_session_id " +
			"from sys.dm_exec_sessions s with (nolock) left outer join sys.dm_exec_requests r with (nolock) on s.session_id=r.session_id " +
			"and s.session_id <> @@SPID " +
			"where db_name(s.database_id) = db_name()"
			;
	@Language("SQL")
    private static final String NON_INTERNAL_SESSION_CLAUSE = " and s.is_user_process=1";
	@Language("SQL")
    private static final String ACTIVE_SESSION_CLAUSE = " and r.session_id is not null and s.session_id<>@@SPID";
	@Language("SQL")
   	private final static String ACTIVE_SESSION_COUNT_SQL =
   		SESSIONS_SQL_COUNT + NON_INTERNAL_SESSION_CLAUSE + ACTIVE_SESSION_CLAUSE;
	/**
	 * Counts user-process requests with a positive blocking_session_id, meaning requests that are
	 * waiting on another session.
	 */
	@Language("SQL")
    private final static String BLOCKED_SESSION_COUNT_SQL =
		"select count(1) from sys.dm_exec_sessions s with (nolock) " +
		"join sys.dm_exec_requests r with (nolock) on s.session_id=r.session_id where s.is_user_process=1 and blocking_session_id > 0 " +
		"and db_name(s.database_id) = db_name()";

	private static final String SESSIONS_ORDER_SQL = " order by s.session_id";

	/**
	 * Lock rows are not limited to the current database. Database id 32767 is labelled 'Resource
	 * DB' rather than resolved through db_name().
	 */
	@Language("SQL")
	private final static String LOCKING_SQL =
		" select "
        + " l.request_session_id, l.request_owner_type, l.resource_type, "
        + "case when resource_database_id = 32767 then 'Resource DB' else db_name(resource_database_id) end resource_database_name, "
        + "s.host_name request_host_name, s.program_name request_program_name, s.login_name request_login_name, "
        + "l.request_owner_id, l.request_mode, l.request_status, l.resource_associated_entity_id, o.name resource_object_name, "
		+ "l.resource_description, o.type_desc resource_type_desc, r.sql_handle request_sql_handle "
		+ "from sys.dm_tran_locks l with (nolock) left outer join sys.objects o with (nolock) "
		+ "on l.resource_associated_entity_id=o.object_id "
		+ "left join sys.dm_exec_sessions s with (nolock) on l.request_session_id = s.session_id "
		+ "left join sys.dm_exec_requests r with (nolock) on s.session_id=r.session_id and l.request_request_id = r.request_id "
		+ "order by l.request_session_id"
		;
	/**
	 * Matches the first twelve columns of SESSIONS_SQL, in order. It is passed to both the session
	 * row mapper and the blocking extractor together with SESSION_ID_COLUMN.
	 */
	private static final String[] COLUMN_ORDER_ARRAY = new String[] {
		"session_id",
		"login_name",
		"program_name",
		"host_name",
		"db_name",
		"session_status",
		"request_status",
		"last_wait_type",
		"command",
		"sql_handle",
		"statement_start_offset",
		"statement_end_offset"};
	/**
	 * The database type constant is joined into the literal once, when the class loads.
	 */
	@Language("SQL")
	private static final String EXCLUDE_EVENTS_SQL = "SELECT EVENTNAME FROM CONEXCLUDE_EVENTS WHERE DB_TYPE = '" + DatabaseType.AZURESQLDB +"'";

	private static final List<String> IGNORED_LOCKING_COLUMNS = Collections.emptyList();

	private static final String SESSION_ID_COLUMN = "session_id";


	/**
	 * Starting at 0 makes the first call find the cache stale and load it.
	 */
	private final AtomicLong excludedEventListLastUpdateTime = new AtomicLong(0);
	private String excludedEventList;

	@Override
	public int getSessionCount(MonitoredDatabase database, DataSource dataSource, RealTimeSessionProperties properties) throws DataAccessException {
		// Only return the count of active sessions
		return queryForInt(ACTIVE_SESSION_COUNT_SQL + getExcludedEventList(), null, dataSource, DatabaseType.AZURESQLDB);
	}

	@Override
	public int getBlockedSessionCount(MonitoredDatabase database, DataSource dataSource) {
		return queryForInt(BLOCKED_SESSION_COUNT_SQL, null, dataSource, DatabaseType.AZURESQLDB);
	}

	@Override
	public List<List<RealTimeNameValuePair>> getSessions(MonitoredDatabase database, DataSource dataSource, RealTimeSessionProperties rtDisplayProperties) throws DataAccessException {
		StringBuilder builder = new StringBuilder(100);
		builder.append(SESSIONS_SQL);
		// Both optional clauses begin with " and", so they extend SESSIONS_SQL's WHERE clause in
		// any combination, and the ORDER BY is appended last.
		if (!rtDisplayProperties.showInternalSessions()) {
			// Strip off internal sessions
			builder.append(NON_INTERNAL_SESSION_CLAUSE);
		}
		if (!rtDisplayProperties.showInactiveSessions()) {
			// Strip off inactive sessions
			builder.append(ACTIVE_SESSION_CLAUSE).append(getExcludedEventList());
		}
		builder.append(SESSIONS_ORDER_SQL);

		SessionRowMapper mapper = new SessionRowMapper(COLUMN_ORDER_ARRAY, SESSION_ID_COLUMN, null, null,
			null, database);
		return queryForList(builder.toString(), null, dataSource, database.getDatabaseType(), mapper);
	}

	@Override
	public Map<String, RealTimeBlockingRawData> getBlockingData(MonitoredDatabase database, DataSource dataSource) {
		BlockingResultSetExtractor extractor = new AbstractRealTimeDao.BlockingResultSetExtractor(database, COLUMN_ORDER_ARRAY,
			SESSION_ID_COLUMN);

		// Uses the bare SESSIONS_SQL, so internal and idle sessions of this database all reach the
		// extractor, and its map is then passed through processBlockingMap.
		Map<String, RealTimeBlockingRawData> dataMap = queryForMap(SESSIONS_SQL, (Object[]) null, dataSource,
			database.getDatabaseType(), extractor);

		return processBlockingMap(dataMap);
	}

	@Override
	public List<List<RealTimeNameValuePair>> getLockingData(MonitoredDatabase database, DataSource dataSource,
			MutableBoolean ignore) throws DataAccessException {
		LockingRowMapper rm = new LockingRowMapper(database);
		// The mapper receives an empty ignored-column list.
		rm.setIgnoredColumns(IGNORED_LOCKING_COLUMNS);
		return queryForList(LOCKING_SQL, null, dataSource, database.getDatabaseType(), rm);
	}


	/**
	 * (Re)Initialize the events to exclude from #sessions calculation.
	 */
	private void initExcludedEventsList() {
		// Only pick up changes every 5 minutes.
		if (System.currentTimeMillis() - 5 * 60 * 1000 > excludedEventListLastUpdateTime.get()) {
			excludedEventList = null;
		}
		if (!StringUtils.hasText(excludedEventList)) {
			final List<String> eventsToIgnore = new ArrayList<>();
			// Collects the first column of each row, one event name per row.
			getJdbcTemplate().query(EXCLUDE_EVENTS_SQL, (RowCallbackHandler) rs -> eventsToIgnore.add(rs.getString(1)));
			if (eventsToIgnore.isEmpty()) {
				// With no rows the filter is an empty string, so nothing is appended to the SQL.
				excludedEventList = "";
			} else {
				StringBuilder sb = new StringBuilder(256);
				sb.append(" AND r.last_wait_type NOT IN (");
				for (String eventToIgnore : eventsToIgnore) {
					// Escape quotes so the event name stays a single SQL literal
					sb.append("'").append(eventToIgnore == null ? null : eventToIgnore.replace("'", "''")).append("',");
				}
				// Drops the comma left after the last name. Events A and B give " AND
				// r.last_wait_type NOT IN ('A','B')".
				sb.deleteCharAt(sb.length() - 1);
				sb.append(")");
				excludedEventList = sb.toString();
			}
			// The five-minute window is measured from the end of each load.
			excludedEventListLastUpdateTime.set(System.currentTimeMillis());
		}
	}


	/**
	 * Refreshes the cache if needed, then returns the filter, or "" when StringUtils.isEmpty
	 * reports the cache empty, so the result can be concatenated straight into SQL.
	 */
	private String getExcludedEventList() {
		initExcludedEventsList();
		return StringUtils.isEmpty(excludedEventList) ? "" : excludedEventList;
	}
}
