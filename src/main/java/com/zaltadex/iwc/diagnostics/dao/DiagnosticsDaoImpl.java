/*
 * Reads connection-timing diagnostics from the repository tables CONTIME, COND and CONDPRM, and
 * writes diagnostic text into a log directory fixed at construction. Each public read first finds
 * a time window: getMaxConTime looks up the latest D for a family of activities, and a helper
 * steps back a fixed number of hours from it. That start time is bound into one or more aggregate
 * queries whose rows are copied into DpaConTimes, StatsTime or StatsRow objects, returned with the
 * window start. SQL that differs by database comes from the translator for the given type, or from
 * a per-database builder for poll times.
 */
package com.zaltadex.iwc.diagnostics.dao;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.diagnostics.DpaConTime;
import com.zaltadex.iwc.diagnostics.DpaConTimes;
import com.zaltadex.iwc.diagnostics.StatsInfo;
import com.zaltadex.iwc.diagnostics.StatsRow;
import com.zaltadex.iwc.diagnostics.StatsTime;
import com.zaltadex.iwc.utils.FileUtils;
import com.zaltadex.iwc.utils.sql.SQLTranslator;
import com.telletix.dpa.logging.LoggingUtils;

import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Implementation of DiagnosticsDao
 *
 */
public class DiagnosticsDaoImpl extends AbstractRepositoryDao implements DiagnosticsDao {

	/**
	 * Passed as the rollover limit on every diagnostic log write.
	 */
	private static final int MAX_SYSTEM_INFO_LOG_FILES = 10;

	/** directory name for files created by DPA diagnostics */
	public static final String DIAGNOSTICS_LOG_DIRECTORY_NAME = "diagnostics";

	/**
	 * Set once in the constructor: the diagnostics subdirectory, or the base logs path when that
	 * directory cannot be created.
	 */
	private String diagnosticsLogPath;

	/**
	 * constructor
	 */
	public DiagnosticsDaoImpl() {
		// create diagnostics directory only if it doesn't already exist
		String baseLogsPath = LoggingUtils.getLogsDirectoryPath();
		// The directory name and a separator are appended directly to the base logs path, so log
		// names can be concatenated straight onto this value.
		diagnosticsLogPath = baseLogsPath + DIAGNOSTICS_LOG_DIRECTORY_NAME + File.separator;
		// Short-circuit: creation is attempted only when the directory is missing, and the
		// fallback applies only when that attempt also fails.
		if (!FileUtils.isDirectory(diagnosticsLogPath) && !FileUtils.createDirectory(diagnosticsLogPath)) {
			// we could not create the directory so put files in the default logs location
			logger.warn("Could not create the diagnostic log directory [{}] setting the directory to [{}]",
					diagnosticsLogPath, baseLogsPath);
			diagnosticsLogPath = baseLogsPath;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeDiagnosticLog(String logName, String text) throws IOException {
		// The log name is appended to the directory chosen in the constructor, so it should be a
		// bare file name.
		FileUtils.writeTextToRolloverFile(diagnosticsLogPath + logName, text, MAX_SYSTEM_INFO_LOG_FILES);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DpaConTimes getTopRepoCleanTimes(DatabaseType dbType) {
		// Averages are per database and clean activity, and only the 100 slowest by average time
		// are kept.
		StringBuilder sqlCleanersBuilder = new StringBuilder(230);
		sqlCleanersBuilder.append("select ACTIVITY, DBID, NAME DBNAME, SUM(EXECS) AS EXECS, SUM(TOTALROWS) AS TOTALROWS, SUM(TOTALTIME) AS TOTALTIME, ");
		// NULLIF makes the average null instead of a division error when a group has zero
		// executions; collectConTime then reads that null as 0.0.
		sqlCleanersBuilder.append("(SUM(TOTALTIME)/NULLIF(SUM(EXECS), 0)) AVGTIME ");
		sqlCleanersBuilder.append("from CONTIME c ");
		// Left join, so timing rows with no matching COND entry are still counted, with a null
		// DBNAME.
		sqlCleanersBuilder.append("left join COND d on d.ID = c.DBID ");
		sqlCleanersBuilder.append("where ACTIVITY like 'CLEAN%' ");
		sqlCleanersBuilder.append("and D > ? ");
		sqlCleanersBuilder.append("group by ACTIVITY, DBID, NAME ");
		sqlCleanersBuilder.append("order by AVGTIME DESC");
		SQLTranslator translator = sqlTranslationManager.getTranslator(dbType);
		// The translator wraps the query in the database's own top-N syntax, so the 100 limit
		// works on each repository type.
		String query = translator.createTopNFilterQuery(sqlCleanersBuilder.toString(), 100);
		// The window starts 10 hours before the latest clean timing, and the same value is bound
		// to the single placeholder and stored on the result.
		Timestamp startTime = getStartTimeCleaners(dbType);
		DpaConTimes cleanTimes = new DpaConTimes();
		cleanTimes.setStartTime(startTime);
		// The cast selects the RowCallbackHandler overload of query, since the lambda alone would
		// match more than one of them.
		getJdbcTemplate().query(query, (RowCallbackHandler) rs -> collectConTime(rs, cleanTimes), startTime);
		return cleanTimes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DpaConTimes getTopRepoPollTimes(DatabaseType dbType) {
		// The window starts 4 hours before the latest poll timing. For example, a latest poll at
		// 12:00 gives a start of 08:00.
		Timestamp startTime = getStartTimePolls(dbType);
		// Limit applied per activity, not overall. Seven activities give at most 70 rows.
		int topNCount = 10;
		// build up local names and params for query
		List<String> activities = Arrays.asList(TimingEvent.AG_POLL_SERVICE.getActivity(),
				TimingEvent.DEADLOCKPOLL.getActivity(),
				TimingEvent.PLANPOLL.getActivity(),
				TimingEvent.QUICKPOLL.getActivity(),
				TimingEvent.SUMMARYPOLL.getActivity(),
				TimingEvent.TEXTPOLL.getActivity(),
				TimingEvent.SQLSTATS_TOTAL.getActivity());
		// NamedParameterJdbcTemplate expands the activities list into a comma-separated list for
		// the IN clause and binds startTime by name.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("activities", activities);
		parameters.put("startTime", startTime);
		// different query necessary for each database type
		String query = null;
		// SQL Server and both Azure variants share the ROW_NUMBER form; Oracle uses a differently
		// aliased ROW_NUMBER; MySQL numbers rows with session variables.
		switch (dbType) {
			case SQLSERVER:
			case AZURESQLDB:
			case AZURESQLMI:
				query = getTopRepoPollTimesSqlServer(topNCount);
				break;
			case ORACLE:
				query = getTopRepoPollTimesOracle(topNCount);
				break;
			case MYSQL:
				query = getTopRepoPollTimesMySql(topNCount);
				break;
			// With no query built, the method still returns a result holding only the start time
			// and no entries.
			default:
				logger.warn("Unsupported repository database type {}", dbType);
				break;
		}
		DpaConTimes pollTimes = new DpaConTimes();
		pollTimes.setStartTime(startTime);
		// execute the query if the database is supported
		if (query != null) {
			getNamedParameterJdbcTemplate().query(query, parameters, (RowCallbackHandler) rs -> collectConTime(rs, pollTimes));
		}
		return pollTimes;
	}

	private String getTopRepoPollTimesSqlServer(int topNCount) {
		StringBuilder sqlPollersBuilder = new StringBuilder();
		sqlPollersBuilder.append("select ACTIVITY, DBID, DBNAME, EXECS, TOTALROWS, TOTALTIME, AVGTIME ");
		sqlPollersBuilder.append("from (select ACTIVITY, DBID, ");
		sqlPollersBuilder.append("NAME DBNAME, ");
		sqlPollersBuilder.append("SUM(EXECS) AS EXECS, ");
		sqlPollersBuilder.append("SUM(TOTALROWS) AS TOTALROWS, ");
		sqlPollersBuilder.append("SUM(TOTALTIME) AS TOTALTIME, ");
		// As in the clean query, NULLIF turns a zero execution total into null, so the average
		// becomes null instead of failing on division by zero.
		sqlPollersBuilder.append("(SUM(TOTALTIME)/NULLIF(SUM(EXECS), 0)) AVGTIME, ");
		// ROW_NUMBER restarts at 1 for each activity, ordered from slowest average, so the outer
		// filter keeps the top N per activity.
		sqlPollersBuilder.append(
				"rowid = ROW_NUMBER() OVER (PARTITION BY ACTIVITY ORDER BY (SUM(TOTALTIME)/NULLIF(SUM(EXECS), 0)) desc) ");
		sqlPollersBuilder.append("from CONTIME CT ");
		// Inner join: timing rows whose DBID has no COND entry are left out, unlike the clean
		// query's left join.
		sqlPollersBuilder.append("join COND D ON D.ID = CT.DBID ");
		sqlPollersBuilder.append("where ACTIVITY in (:activities) ");
		sqlPollersBuilder.append("and D > :startTime ");
		sqlPollersBuilder.append("group by ACTIVITY, DBID, NAME ");
		sqlPollersBuilder.append(") a ");
		// The limit is formatted into the SQL text rather than bound. The final ordering then
		// sorts all activities' survivors together by average time.
		sqlPollersBuilder.append("where rowid <= ").append(topNCount).append(" ");
		sqlPollersBuilder.append("order by AVGTIME desc");
		return sqlPollersBuilder.toString();
	}

	private String getTopRepoPollTimesOracle(int topNCount) {
		StringBuilder sqlPollersBuilder = new StringBuilder();
		sqlPollersBuilder.append("select ACTIVITY, DBID, DBNAME, EXECS, TOTALROWS, TOTALTIME, AVGTIME ");
		sqlPollersBuilder.append("from (select ACTIVITY, ");
		sqlPollersBuilder.append("DBID, ");
		sqlPollersBuilder.append("NAME DBNAME, ");
		sqlPollersBuilder.append("SUM(EXECS) AS EXECS, ");
		sqlPollersBuilder.append("SUM(TOTALROWS) AS TOTALROWS, ");
		sqlPollersBuilder.append("SUM(TOTALTIME) AS TOTALTIME, ");
		sqlPollersBuilder.append("(SUM(TOTALTIME)/NULLIF(SUM(EXECS), 0)) AVGTIME, ");
		sqlPollersBuilder.append(
				"ROW_NUMBER() OVER (PARTITION BY ACTIVITY ORDER BY (SUM(TOTALTIME)/NULLIF(SUM(EXECS), 0)) DESC) rowcount ");
		sqlPollersBuilder.append("from CONTIME CT ");
		sqlPollersBuilder.append("join COND D on D.ID = CT.DBID ");
		sqlPollersBuilder.append("where ACTIVITY in (:activities) ");
		sqlPollersBuilder.append("and D > :startTime ");
		sqlPollersBuilder.append("group by ACTIVITY, DBID, NAME ");
		sqlPollersBuilder.append(") a ");
		sqlPollersBuilder.append("where rowcount <= ").append(topNCount).append(" ");
		sqlPollersBuilder.append("order by AVGTIME desc");
		return sqlPollersBuilder.toString();
	}

	private String getTopRepoPollTimesMySql(int topNCount) {
		StringBuilder sqlPollersBuilder = new StringBuilder();
		sqlPollersBuilder.append("select ACTIVITY, DBID, DBNAME, EXECS, TOTALROWS, TOTALTIME, AVGTIME ");
		// Rows arrive ordered by activity, then slowest first. The counter grows by one while the
		// activity repeats and resets to 1 when it changes. For example, averages for activities
		// A, A, A, B are numbered 1, 2, 3, 1.
		sqlPollersBuilder.append(
				"from (select ACTIVITY, DBID, DBNAME, EXECS, TOTALROWS, TOTALTIME, AVGTIME, @rowid := IF(@rActivity = ACTIVITY, @rowid + 1, 1) as rowid, @rActivity := ACTIVITY ");
		sqlPollersBuilder.append("from (select ACTIVITY, ");
		sqlPollersBuilder.append("DBID, ");
		sqlPollersBuilder.append("NAME DBNAME, ");
		sqlPollersBuilder.append("SUM(EXECS) AS EXECS, ");
		sqlPollersBuilder.append("SUM(TOTALROWS) AS TOTALROWS, ");
		sqlPollersBuilder.append("SUM(TOTALTIME) AS TOTALTIME, ");
		sqlPollersBuilder.append("(SUM(TOTALTIME)/SUM(EXECS)) AVGTIME ");
		sqlPollersBuilder.append("from CONTIME CT ");
		sqlPollersBuilder.append("join COND D ON D.ID = CT.DBID ");
		sqlPollersBuilder.append("where ACTIVITY in (:activities) ");
		sqlPollersBuilder.append("and D > :startTime ");
		sqlPollersBuilder.append("group by ACTIVITY, DBID, NAME ");
		// This ordering is what makes the variable-based numbering per activity, so it must match
		// the grouping used by the counter.
		sqlPollersBuilder.append("order by ACTIVITY, AVGTIME desc ");
		sqlPollersBuilder.append(") a ");
		sqlPollersBuilder.append(") b ");
		sqlPollersBuilder.append("where rowid <= ").append(topNCount).append(" ");
		sqlPollersBuilder.append("order by AVGTIME desc");
		return sqlPollersBuilder.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StatsInfo getTopSqlStats(DatabaseType dbType) {
		// Computes one start time, 4 hours before the latest SQLSTATS timing, and shares it
		// between both queries so the two lists cover the same window.
		SQLTranslator translator = sqlTranslationManager.getTranslator(dbType);
		Timestamp startTime = getStartTimeStatsPoll(dbType);
		List<StatsTime> topSqlStatsTimes = getTopSqlStatsTimes(translator, startTime);
		List<StatsRow> topSqlStatsRows = getTopSqlStatsRows(translator, startTime);
		return new StatsInfo(topSqlStatsTimes, topSqlStatsRows, startTime);
	}

	private List<StatsTime> getTopSqlStatsTimes(SQLTranslator translator, Timestamp startTime) {
		StringBuilder sqlTopN = new StringBuilder(125);
		sqlTopN.append("select DBID ");
		sqlTopN.append("from CONTIME ");
		// The activity name is put into the SQL as a literal; only the start time is a bound
		// parameter.
		sqlTopN.append("where ACTIVITY = '").append(TimingEvent.SQLSTATS_TOTAL.getActivity()).append("' ");
		sqlTopN.append("and D > ? ");
		sqlTopN.append("group by DBID ");
		sqlTopN.append("order by AVG(TOTALTIME) DESC");
		// Picks the 50 databases with the highest average total time for the SQLSTATS total
		// activity.
		String topNQuery = translator.createTopNFilterQuery(sqlTopN.toString(), 50);
		StringBuilder sqlTimesBuilder = new StringBuilder(475);
		sqlTimesBuilder.append("select ACTIVITY, c.DBID, NAME DBNAME, SUM(EXECS) AS TOTEXECS, SUM(TOTALROWS) AS TOTALROWS, SUM(TOTALTIME) AS TOTALTIME, AVG(TOTALROWS) AS AVERAGEROWS, AVG(TOTALTIME) AS AVERAGETIME ");
		sqlTimesBuilder.append("from CONTIME c ");
		sqlTimesBuilder.append("left join COND d on d.ID = c.DBID ");
		// Joining that top-50 subquery limits the outer result to those databases while returning
		// every SQLSTATS activity for each of them.
		sqlTimesBuilder.append("inner join (").append(topNQuery).append(") t ON t.DBID = c.DBID ");
		sqlTimesBuilder.append("where ACTIVITY like 'SQLSTATS%' ");
		sqlTimesBuilder.append("and D > ? ");
		sqlTimesBuilder.append("group by ACTIVITY, c.DBID, NAME ");
		sqlTimesBuilder.append("order by c.DBID");
		List<StatsTime> sqlStatsTimes = new ArrayList<>();
		// Two placeholders are bound in the order they appear in the text: first the one inside
		// the joined subquery, then the outer one, so both receive startTime.
		getJdbcTemplate().query(sqlTimesBuilder.toString(),
				(RowCallbackHandler) row -> sqlStatsTimes.add(new StatsTime(TimingEvent.getTimingEvent(row.getString("ACTIVITY")),
						row.getInt("DBID"),
						row.getString("DBNAME"),
						row.getInt("TOTEXECS"),
						row.getInt("TOTALROWS"),
						row.getDouble("TOTALTIME"),
						row.getDouble("AVERAGEROWS"),
						row.getDouble("AVERAGETIME"))),
				startTime, startTime);
		return sqlStatsTimes;
	}


	/**
	 * Lists the 50 databases with the highest average rows for the SQLSTATS total activity, with
	 * each one's SQLSTATS_LIMITED setting.
	 */
	private List<StatsRow> getTopSqlStatsRows(SQLTranslator translator, Timestamp startTime) {
		StringBuilder sqlRowsBuilder = new StringBuilder(150);
		sqlRowsBuilder.append("select DBID, NAME DBNAME, DB_TYPE, AVG(TOTALROWS) AS AVERAGEROWS, p.V LIMITED ");
		sqlRowsBuilder.append("from CONTIME c ");
		sqlRowsBuilder.append("left join COND d on d.ID = c.DBID ");
		// The parameter condition sits in the join, not in the WHERE clause, so databases without
		// this setting still appear, with a null value.
		sqlRowsBuilder.append("left join CONDPRM p on p.ID = c.DBID AND p.P = 'SQLSTATS_LIMITED' ");
		sqlRowsBuilder.append("where ACTIVITY = '").append(TimingEvent.SQLSTATS_TOTAL.getActivity()).append("' ");
		sqlRowsBuilder.append("and D > ? ");
		// p.V is grouped because it is selected unaggregated next to AVG.
		sqlRowsBuilder.append("group by DBID, NAME, DB_TYPE, p.V ");
		sqlRowsBuilder.append("order by AVG(TOTALROWS) DESC");
		String rowsQuery = translator.createTopNFilterQuery(sqlRowsBuilder.toString(), 50);
		List<StatsRow> sqlStatsRows = new ArrayList<>();
		// parseBoolean yields true only for the text "true", in any case. A null or any other
		// value, including a missing setting, becomes false.
		getJdbcTemplate().query(rowsQuery,
				(RowCallbackHandler) row -> sqlStatsRows.add(new StatsRow(row.getInt("DBID"),
						row.getString("DBNAME"),
						row.getString("DB_TYPE"),
						row.getDouble("AVERAGEROWS"),
						Boolean.parseBoolean(row.getString("LIMITED")))),
				startTime);
		return sqlStatsRows;
	}

	/**
	 * Shared row copier for the poll and clean queries, which both alias their columns to these
	 * names. getInt and getDouble return 0 for SQL null, so a null AVGTIME becomes 0.0.
	 */
	private void collectConTime(ResultSet rs, DpaConTimes conTimes) throws SQLException {
		String activity = rs.getString("ACTIVITY");
		int dbId = rs.getInt("DBID");
		String dbName = rs.getString("DBNAME");
		int execs = rs.getInt("EXECS");
		int totalRows = rs.getInt("TOTALROWS");
		double totalTime = rs.getDouble("TOTALTIME");
		double avgTime = rs.getDouble("AVGTIME");
		conTimes.add(new DpaConTime(activity, dbId, dbName, execs, totalRows, totalTime, avgTime));
	}

	private Timestamp getStartTimePolls(DatabaseType dbType) {
		Timestamp startTime = getMaxConTime("ACTIVITY like '%POLL%'", dbType);
		// With no timing found, or a failed lookup, the window is measured back from the current
		// time instead.
		if (startTime == null) {
			startTime = new Timestamp(System.currentTimeMillis());
		}
		// just fetch for the last 4 hours
		startTime = new Timestamp(startTime.getTime() - (4 * 60 * 60 * 1000));
		// The offset is 14,400,000 ms, so a latest time of 12:00 gives a start of 08:00.
		return startTime;
	}

	private Timestamp getStartTimeCleaners(DatabaseType dbType) {
		Timestamp startTime = getMaxConTime("ACTIVITY like 'CLEAN%'", dbType);
		if (startTime == null) {
			startTime = new Timestamp(System.currentTimeMillis());
		}
		// just fetch for the last 10 hours
		startTime = new Timestamp(startTime.getTime() - (10 * 60 * 60 * 1000));
		// The offset is 36,000,000 ms, so a latest clean at 12:00 gives a start of 02:00.
		return startTime;
	}

	private Timestamp getStartTimeStatsPoll(DatabaseType dbType) {
		Timestamp startTime = getMaxConTime("ACTIVITY like 'SQLSTATS%'", dbType);
		if (startTime == null) {
			startTime = new Timestamp(System.currentTimeMillis());
		}
		// just fetch for the last 4 hours
		startTime = new Timestamp(startTime.getTime() - (4 * 60 * 60 * 1000));
		// Same 4-hour window as polls, measured from the latest SQLSTATS timing.
		return startTime;
	}

	/**
	 * Finds the latest D matching the activity filter, trying three progressively wider searches.
	 * A DataAccessException from any of them yields null, and each caller replaces null with the
	 * current time.
	 */
	private Timestamp getMaxConTime(String activityCriteria, DatabaseType dbType) {
		try {
			SQLTranslator translator = sqlTranslationManager.getTranslator(dbType);
			// The translator builds the database-specific expression for one day before max(D).
			String minusOne = translator.subtractDay("max(D)", 1);
			// The subquery takes max(D) over all of CONTIME without the activity filter. If the
			// filtered activity's latest row is over a day older than the newest row of any
			// activity, this first search returns null.
			String sql = "select max(D) from CONTIME ct join COND cd on cd.ID = ct.DBID WHERE D > (select " + minusOne + " from CONTIME)";
			if (StringUtils.isNotEmpty(activityCriteria)) {
				sql += " and " + activityCriteria;
			}
			Timestamp maxConTime = getJdbcTemplate().queryForObject(sql, Timestamp.class);
			// MAX over no matching rows returns a single null, not an empty result, so null here
			// means nothing was found.
			if (maxConTime == null) {
				ZonedDateTime today = ZonedDateTime.now();
				ZonedDateTime minus5Days = today.minusDays(5);
				// The second search only looks back 5 days from the current time, bound as a
				// parameter.
				Timestamp referenceTime = new Timestamp(minus5Days.toInstant().toEpochMilli());
				sql = "select max(D) from CONTIME ct join COND cd on cd.ID = ct.DBID WHERE D > ?";
				if (StringUtils.isNotEmpty(activityCriteria)) {
					sql += " and " + activityCriteria;
				}
				maxConTime = getJdbcTemplate().queryForObject(sql, Timestamp.class, referenceTime);
				if (maxConTime == null) {
					// The last search has no date limit. The filter must start with WHERE here
					// because there is no earlier condition to join with "and".
					sql = "select max(D) from CONTIME ct join COND cd on cd.ID = ct.DBID";
					if (StringUtils.isNotEmpty(activityCriteria)) {
						sql += " WHERE " + activityCriteria;
					}
					maxConTime = getJdbcTemplate().queryForObject(sql, Timestamp.class);
				}
			}
			return maxConTime;
		}
		catch (DataAccessException ex) {
			return null;
		}
	}
}
