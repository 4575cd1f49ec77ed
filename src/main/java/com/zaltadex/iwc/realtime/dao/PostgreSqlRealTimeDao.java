/*
 * Reads PostgreSQL's pg_stat_activity and pg_locks views to give live session counts, session
 * rows, lock rows and blocking chains, and ends a backend on request. Each query is built as text
 * here and run through the inherited queryForInt, queryForList, queryForMap and queryForObject
 * helpers, each given the monitored database's type. Column lists that vary by server version come
 * from PostgreSqlVersionUtils, and each row becomes a list of name/value pairs with pid first.
 * Blocking rows are collected into a map keyed by pid by a nested extractor, and that map is
 * passed to the inherited processBlockingMap.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.PostgreSqlUtils;
import com.zaltadex.idc.util.PostgreSqlVersionUtils;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;
import com.zaltadex.iwc.utils.ArrayUtils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.intellij.lang.annotations.Language;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class PostgreSqlRealTimeDao extends AbstractRealTimeDao {

	/**
	 * Counts only sessions whose state is 'active', so the session count does not depend on the
	 * inactive or internal options.
	 */
	@Language("SQL") private static final String ACTIVE_SESSION_COUNT = "SELECT count(*) FROM pg_catalog.pg_stat_activity WHERE pid != pg_catalog.pg_backend_pid() AND state = 'active'";
	/**
	 * Counts pg_locks rows that are not granted, meaning waiting lock requests rather than
	 * distinct sessions; unlike the other queries, it does not leave out the querying connection.
	 */
	@Language("SQL") private static final String BLOCKED_SESSION_COUNT = "SELECT count(*) FROM pg_catalog.pg_locks WHERE granted = false";
	/**
	 * killSession fills %s with a JDBC placeholder, so the pid is bound as a parameter rather than
	 * spliced into the SQL.
	 */
	@Language("SQL") private static final String KILL_SESSION = "SELECT pg_catalog.pg_terminate_backend(%s)";

	/**
	 * Digits only; killSession rejects any other session id, including an empty or signed one,
	 * before any SQL runs.
	 */
	private static final Pattern SESSION_FORMAT_PATTERN = Pattern.compile("\\d+");

	
	@Override
	public int getSessionCount(MonitoredDatabase database, DataSource dataSource, RealTimeSessionProperties properties)
			throws DataAccessException {
		return queryForInt(ACTIVE_SESSION_COUNT, null, dataSource, database.getDatabaseType());
	}

	@Override
	public int getBlockedSessionCount(MonitoredDatabase database, DataSource dataSource) {
		return queryForInt(BLOCKED_SESSION_COUNT, null, dataSource, database.getDatabaseType());
	}

	@Override
	public List<List<RealTimeNameValuePair>> getSessions(MonitoredDatabase database, DataSource dataSource,
			RealTimeSessionProperties properties) throws DataAccessException {

		DatabaseVersion version = database.getDatabaseVersion();
		String sql = "SELECT " + PostgreSqlVersionUtils.getPgStatActivityColumnsString(version) + " FROM pg_catalog.pg_stat_activity WHERE pid != pg_catalog.pg_backend_pid()";

		// Each flag is true when the matching option is off, that is, when inactive or internal
		// sessions must be hidden.
		boolean showNonActive = !properties.showInactiveSessions();
		boolean showInternal = !properties.showInternalSessions();
		boolean hasBackendType = PostgreSqlVersionUtils.hasBackendTypeInActivity(version);
		// Empty unless internal sessions are to be hidden.
		String showInternalStr = getExcludeInternalQueriesClause(showInternal, hasBackendType);

		// Hiding both adds the active-only condition plus the client-only clause. Hiding only
		// inactive sessions keeps rows that are active or internal, so idle internal backends
		// still show. Hiding only internal sessions adds the client-only clause, and hiding
		// neither adds nothing. Example: on a server with backend_type and both options off, the
		// query ends "AND state = 'active' AND backend_type = 'client backend'".
		if (showNonActive && showInternal) {
			sql += " AND state = 'active'" + showInternalStr;
		} else if (showNonActive) {
			sql += " AND (state = 'active'";

			if (hasBackendType) {
				sql += " OR backend_type != 'client backend'";
			} else {
				sql += " OR client_port IS NULL";
			}
			sql += ")";
		} else if (showInternal) {
			sql += showInternalStr;
		}

		// This is the same version-specific list used in the SELECT, so every name read below is
		// present in the row.
		final List<String> columnNames = PostgreSqlVersionUtils.getPgStatActivityColumns(version);

		return queryForList(sql, null, dataSource, database.getDatabaseType(), (rs, rowNum) -> {

			final List<RealTimeNameValuePair> values = new ArrayList<RealTimeNameValuePair>();

			// Add the pid first
			String pid = rs.getString("pid");
			// pid sits at index 0 of every row, ahead of the version-specific columns.
			values.add(new RealTimeNameValuePair("pid", pid));

			// Add the remaining columns based on the version
			for (String name : columnNames) {
				values.add(new RealTimeNameValuePair(name, PostgreSqlUtils.getStringSafe(rs, name)));
			}

			return values;
		});
	}

	/**
	 * Builds the filter that keeps only client connections: it tests backend_type when the version
	 * has that column and otherwise keeps rows with a client_port. It returns an empty string when
	 * internal sessions may be shown.
	 */
	private String getExcludeInternalQueriesClause(boolean showInternal, boolean hasBackendType) {
		if (showInternal) {
			if (hasBackendType) {
				return " AND backend_type = 'client backend'";
			} else {
				return " AND client_port IS NOT NULL";
			}
		}
		return "";
	}


	@Override
	public Map<String, RealTimeBlockingRawData> getBlockingData(MonitoredDatabase database, DataSource dataSource) {

		// blockers is the pg_blocking_pids array for each row and is the last column selected,
		// which lets the extractor leave it out by position.
		String getSessionSql = "SELECT " + PostgreSqlVersionUtils.getPgStatActivityColumnsString(database.getDatabaseVersion()) + ", pg_blocking_pids(pid) AS blockers FROM pg_catalog.pg_stat_activity WHERE pid != pg_catalog.pg_backend_pid() ORDER BY blockers";
		PostgreSqlBlockingResultSetExtractor rowMapper = new PostgreSqlBlockingResultSetExtractor();

		return processBlockingMap(queryForMap(getSessionSql, null, dataSource, database.getDatabaseType(), rowMapper));
	}

	@Override
	public List<List<RealTimeNameValuePair>> getLockingData(MonitoredDatabase database, DataSource dataSource, MutableBoolean hasUnknownObjectNames) throws DataAccessException {
		String showLocks = "SELECT " + PostgreSqlVersionUtils.getPgLocksColumnsString() + " FROM pg_catalog.pg_locks WHERE pid != pg_catalog.pg_backend_pid()";

		return queryForList(showLocks, null, dataSource, database.getDatabaseType(), (rs, rowNum) -> {

			final List<RealTimeNameValuePair> values = new ArrayList<RealTimeNameValuePair>();

			// Add the pid first
			String pid = rs.getString("pid");
			values.add(new RealTimeNameValuePair("pid", pid));

			for (String name : PostgreSqlVersionUtils.getPgLocksColumns()) {
				// Lock columns are read with plain getString, not the getStringSafe helper used
				// for session columns.
				values.add(new RealTimeNameValuePair(name, rs.getString(name)));
			}
			return values;
		});
	}

	@Override
	public void killSession(MonitoredDatabase database, DataSource dataSource, String sessionId)
			throws DataAccessException {
		if (!SESSION_FORMAT_PATTERN.matcher(sessionId).matches()) {
			throw new IllegalArgumentException("The Session ID " + sessionId + " is not in the correct format");
		}

		// Produces SELECT pg_catalog.pg_terminate_backend(?).
		String killSessionSql = String.format(KILL_SESSION, "?");
		logger.info("Kill session sql: [{}]", killSessionSql);

		// A digit string above 2147483647 passes the pattern, but Integer.parseInt then throws
		// NumberFormatException. The Boolean returned by pg_terminate_backend is read but not
		// returned to the caller.
		queryForObject(killSessionSql, new Object[] {Integer.parseInt(sessionId)}, dataSource, database.getDatabaseType(), Boolean.class);
	}

	/**
	 * Turns each pg_stat_activity row into RealTimeBlockingRawData keyed by pid, taking the
	 * blocking pid from the blockers array.
	 */
	private final static class PostgreSqlBlockingResultSetExtractor implements ResultSetExtractor<Map<String, RealTimeBlockingRawData>> {

		private ResultSetMetaData rsmd;

		@Override
		public Map<String, RealTimeBlockingRawData> extractData(ResultSet rs) throws SQLException {

			final Map<String, RealTimeBlockingRawData> blockingDataMap = new HashMap<>();
			int columns = 0;

			while (rs.next()) {
				// Metadata is fetched on the first row only; if there are no rows, the returned
				// map stays empty.
				if (rsmd == null) {
					rsmd = rs.getMetaData();
					columns = rsmd.getColumnCount();
				}

				List<RealTimeNameValuePair> data = new ArrayList<>();
				data.add(new RealTimeNameValuePair("pid", rs.getString("pid")));
				// Runs from column 1 up to, but not including, the last column, so the blockers
				// array is not copied into the pair list.
				for (int i=1; i < columns; i++) {
					data.add(new RealTimeNameValuePair(rsmd.getColumnLabel(i), PostgreSqlUtils.getStringSafe(rs, i)));
				}

				String pid = rs.getString("pid");
				String blockerPid = "";

				java.sql.Array blockerArray = rs.getArray("blockers");
				Integer[] value = (Integer[])blockerArray.getArray();
				// Example: blockers {101, 205} gives blockerPid "205", while an empty array leaves
				// blockerPid as the empty string.
				if (!ArrayUtils.isEmpty(value)) {
					// If there is more than one blocker, take the last one
					blockerPid = value[value.length - 1].toString();
				}

				// An empty string and -1 fill the remaining fields; a repeated pid replaces the
				// earlier map entry.
				blockingDataMap.put(pid, new RealTimeBlockingRawData(pid, blockerPid, "", -1L, data));
			}

			return blockingDataMap;
		}
	}
}
