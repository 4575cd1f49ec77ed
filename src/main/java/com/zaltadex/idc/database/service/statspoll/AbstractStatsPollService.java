/*
 * Runs one SQL statistics poll per call for a monitored database. doStatsPoll checks that the
 * monitor is running and stats are enabled, then calls the subclass's getSQLStats, which passes
 * each row to insertSQLStats. Rows are buffered and written in batches, either to a temp table
 * chosen on the first flush or, for the SYBASE type, written directly; a diff step then inserts
 * from that table. Every repository write holds a permit from the shared
 * repositoryDataSourceSemaphore, released in a finally block. Per-poll state such as tableNumber,
 * currentDate and fetchStartTimeMillis lives in fields, and the synchronized doStatsPoll
 * serializes polls.
 */
package com.zaltadex.idc.database.service.statspoll;

import com.zaltadex.idc.core.timing.domain.SqlStatsTiming;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.dao.SQLHashDao;
import com.zaltadex.idc.database.dao.SQLStatsDao;
import com.zaltadex.idc.database.domain.SQLStatsRow;
import com.zaltadex.idc.database.exceptions.DatabaseMonitorNotRunningException;
import com.zaltadex.idc.database.exceptions.SQLStatsAlreadyRanRecentlyException;
import com.zaltadex.idc.database.exceptions.SQLStatsFailedToAcquirePermitException;
import com.zaltadex.idc.database.exceptions.SQLStatsFetchExceededTimeLimitException;
import com.zaltadex.idc.database.exceptions.SQLStatsOrphanedConnectionException;
import com.zaltadex.idc.database.service.StatsPollService;
import com.zaltadex.idc.database.service.digest.DigestService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.util.Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.core.utils.LoggingSemaphore;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;
import org.springframework.jdbc.support.SQLExceptionTranslator;
import org.springframework.jdbc.support.SQLStateSQLExceptionTranslator;

public abstract class AbstractStatsPollService extends ServiceSupport implements StatsPollService {

	/**
	 * Logger under its own name prefix, used for the fetch-timeout warning instead of the
	 * inherited logger.
	 */
	protected final Logger loggerNoConlog = LoggerFactory.getLogger("com.zaltadex.no.conlog." + this.getClass().getSimpleName());

	/**
	 * Cap in seconds, 540 or 9 minutes, that getStatsFetchTimeLimit applies to the configured
	 * fetch time limit.
	 */
	private static final int MAX_STATS_FETCH_TIME_LIMIT = 60 * 9;

	// Used for testing that requires slow execution of stats fetch
	private static final String PER_ROW_DELAY_MILLIS = "com.zaltadex.idc.database.service.statspoll.test.perRowDelayMillis";

	protected DatabaseMonitor databaseMonitor;
	protected SQLStatsDao sqlStatsDao;
	private SQLHashDao sqlHashDao;
	protected DigestService digestService;
	/**
	 * Shared permit pool for repository access; each successful acquire in this class is paired
	 * with a release in a finally block.
	 */
	protected LoggingSemaphore repositoryDataSourceSemaphore;

	// get top numRows by elapsed time select... e.g.:
	// select top 10 ...
	// select ... limit 10 ...
	// select ... where rownum <= 10 ...
	protected int limitedRows;
	/**
	 * When true, insertSQLStatsDiff is told the last run was timed, the same flag an error in the
	 * previous poll sets.
	 */
	protected boolean limitedStats;
	private SQLExceptionTranslator exceptionTranslator;
	private JdbcTemplate jdbcTemplate;
	private Integer databaseId;
	/**
	 * Rows not yet written; flushed when it reaches batchSize and again at the end of a fetch.
	 */
	private ArrayList<SQLStatsRow> sqlStatsList = new ArrayList<>();
	private long fetchTimeLimitMillis;
	/**
	 * Set at the start of each fetch; isFetchTimeLimitExceeded measures elapsed time from here.
	 */
	private long fetchStartTimeMillis;
	private long minimumTimeInterval;
	private long perRowDelayMillis;
	/**
	 * -2 means no temp table has been prepared in this poll; a positive value is the temp table
	 * used for inserts and for the diff.
	 */
	private int tableNumber;
	private int batchSize;
	protected Integer permitTimeout = 90; // seconds

	private Date currentDate;
	/**
	 * Used for re-running after exception
	 */
	private boolean erroredLastTime;

	private boolean stopMonitorOnError;
	/**
	 * Epoch millis after which deduplication may run again; 0 means nothing has been planned yet.
	 */
	private long nextClean;
	protected String getSQLStatsQuery;

	@Override
	public void init() throws Exception {
		super.init();
		// Queries against the monitored database translate errors by SQL state, while
		// getExceptionTranslator lazily builds an error-code translator for the same data source.
		jdbcTemplate = new JdbcTemplate(getMonitoredDatabaseDataSource());
		jdbcTemplate.setExceptionTranslator(new SQLStateSQLExceptionTranslator());

		databaseId = getMonitoredDatabaseProperties().getId();
		batchSize = getBatchSize();
		minimumTimeInterval = getMinimumTimeInterval();

		// Seconds to milliseconds; for example, a parameter of 300 gives 300000 ms.
		fetchTimeLimitMillis = getStatsFetchTimeLimit() * 1000L;
		fetchStartTimeMillis = 0;
		limitedRows = getLimitedRows();
		limitedStats = isLimitedStats();

		getSQLStatsQuery = null;

		Long defaultDelay = Long.getLong(PER_ROW_DELAY_MILLIS, 0L);
		// A per-database property overrides the global one. For example, with databaseId 7, a
		// value set under the ".7" suffix wins; with neither set, the delay is 0 and
		// insertSQLStats never sleeps.
		perRowDelayMillis = Long.getLong(PER_ROW_DELAY_MILLIS + "." + databaseId, defaultDelay);
		if (perRowDelayMillis > 0) {
			logger.warn("SQL stats fetch running in test mode with per row delay of [{}] milliseconds.", perRowDelayMillis);
		}

		sqlStatsDao.resetDao();

		erroredLastTime = false;
	}

	public DatabaseMonitor getDatabaseMonitor() {
		return databaseMonitor;
	}

	public Integer getDatabaseId() {
		return databaseId;
	}

	public void setDatabaseMonitor(DatabaseMonitor databaseMonitor) {
		this.databaseMonitor = databaseMonitor;
	}

	public SQLStatsDao getSqlStatsDao() {
		return sqlStatsDao;
	}

	public void setSqlStatsDao(SQLStatsDao sqlStatsDao) {
		this.sqlStatsDao = sqlStatsDao;
	}

	public SQLHashDao getSqlHashDao() {
		return sqlHashDao;
	}

	public void setSqlHashDao(SQLHashDao sqlHashDao) {
		this.sqlHashDao = sqlHashDao;
	}

	public LoggingSemaphore getRepositoryDataSourceSemaphore() {
		return repositoryDataSourceSemaphore;
	}

	public void setRepositoryDataSourceSemaphore(LoggingSemaphore repositoryDataSourceSemaphore) {
		this.repositoryDataSourceSemaphore = repositoryDataSourceSemaphore;
	}

	public void setDigestService(DigestService digestService) {
		this.digestService = digestService;
	}

	public DigestService getDigestService() {
		return digestService;
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setPermitTimeout(Integer permitTimeout) {
		this.permitTimeout = permitTimeout;
	}

	protected SQLExceptionTranslator getExceptionTranslator() {
		// Built on first use and cached for later calls.
		if (exceptionTranslator == null) {
			exceptionTranslator = new SQLErrorCodeSQLExceptionTranslator(getMonitoredDatabaseDataSource());
		}
		return exceptionTranslator;
	}

	@Override
	public boolean isStatsSupported() {
		// Read on every call, so changing ENABLE_SQLSTATS takes effect on the next poll.
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.ENABLE_SQLSTATS).getBoolean();
	}

	/**
	 * Specifies whether the monitor should stop when an error occurs.
	 *
	 * @param stopOnError if true, the monitor will stop on an error. If false,
	 * monitoring will continue on an error.
	 */
	public void setStopMonitorOnError(Boolean stopOnError) {
		// A null leaves the current setting, false by default, unchanged.
		if (stopOnError != null) {
			stopMonitorOnError = stopOnError;
		}
	}

	@Override
	public synchronized void doStatsPoll(boolean startup, Date currentDate) {
		SqlStatsTiming statsTiming;

		// -2 makes the first batch flush in this poll prepare a fresh temp table.
		this.tableNumber = -2;
		this.currentDate = currentDate;

		// statsDiff is the inverse of startup, so a caller passing true (an initial run) skips the diff step.
		boolean statsDiff = !startup;

		// With stop-on-error off, an error in the previous poll skips this poll's diff. The flag
		// is then cleared, so the next poll diffs again unless this one also fails.
		if (!stopMonitorOnError && erroredLastTime) {
			statsDiff = false;
		}

		// Captured before erroredLastTime is cleared, then passed to insertSQLStatsDiff.
		boolean lastTimed = erroredLastTime || limitedStats;

		erroredLastTime = false;

		try {
			checkMonitorRunning();

			if (isStatsSupported()) {
				statsTiming = new SqlStatsTiming(databaseId, startup, getParameterService());
				onBeforeStatsDiff(statsTiming);

				statsTiming.startTotal();

				// Start of the base time slice before currentDate; the diff uses it as the run
				// start.
				Date statsRunStartTime = toPreviousBaseTimeSlice(Calendar.getInstance(), this.currentDate);

				try {
					fetchStartTimeMillis = System.currentTimeMillis();

					try {
						checkMonitorRunning();

						getSQLStats(statsTiming);

						// Flush any remaining stats we may be holding onto
						if (!sqlStatsList.isEmpty()) {
							// Writes the partial batch left over. For example, with batchSize 500
							// and 1234 rows, two full batches were written inside insertSQLStats
							// and the last 234 are written here.
							insertSQLStatsBatch(sqlStatsList, statsTiming);
						}

						statsTiming.stopInsertLoop();
						statsTiming.logIncomplete(0);
					} catch (SQLStatsFetchExceededTimeLimitException e) {
						statsTiming.stopInsertLoop();
						statsTiming.logIncomplete(1);
						loggerNoConlog.warn("SQL stats fetch for database {} failed to complete within the specified time "
								+ "limit of [{}] seconds. SQL stats may not be complete for this time slice. Please contact DPA "
								+ "Support if you regularly see this message. ", databaseId, fetchTimeLimitMillis / 1000L);
						// A timeout does not abort the poll: rows already written stay, and the
						// diff below still runs.
						erroredLastTime = true;
					}

					// The diff needs a prepared temp table. If no batch was written, or the direct
					// SYBASE path was used, tableNumber stays -2 and this step is skipped.
					if (useDiffTables() && statsDiff && tableNumber > 0) {
						int diffRows = 0;

						statsTiming.startDiff();

						try {
							checkMonitorRunning();

							// The diff holds a repository permit just like the inserts; failing to
							// get one ends the poll through the catch below.
							if (acquireRepositoryDataSourcePermit(statsTiming::startDiffPwait, statsTiming::stopDiffPwait)) {
								try {
									checkMonitorRunning();

									// Returns the number of diff rows, which stopDiff records even
									// when this call throws.
									diffRows = sqlStatsDao.insertSQLStatsDiff(statsRunStartTime, tableNumber, lastTimed);
								} finally {
									repositoryDataSourceSemaphore.release();
								}
							} else {
								throw new SQLStatsFailedToAcquirePermitException();
							}
						} finally {
							statsTiming.stopDiff(diffRows);
						}

					}
				} finally {
					statsTiming.stopTotal();
				}
			} else {
				logger.trace("SQL stats not supported on this monitored database.");
			}
		} catch (SQLStatsFailedToAcquirePermitException acquireErr) {
			erroredLastTime = true;

			// Permit holders are read after the failure so the debug log shows who held the
			// permits.
			final String permitHolders = repositoryDataSourceSemaphore.getPermitHoldersString();

			logger.debug("Failed to acquire repository datasource permit! Permits are being held by: {}", permitHolders);

		} catch (IllegalStateException ex) {
			erroredLastTime = true;
			logger.debug("Failed to get SQL stats due to [{}].", ex.getMessage(), ex);
		} catch (SQLStatsOrphanedConnectionException orphanedError) {
			erroredLastTime = true;

			// The default orphanRetryCountExceeded returns false, so stats are disabled only when
			// a subclass overrides it. Disabling sets ENABLE_SQLSTATS to false, which makes
			// isStatsSupported skip later polls.
			if (orphanRetryCountExceeded()) {
				logger.warn("Shutting down stats poll due to error. See https://www.telletix.com/documentation/kbloader.aspx?kb=5891 for more information.",
						orphanedError);
				ParameterValue pv = new ParameterValue(false);
				getParameterService().updateDatabaseParameterValue(getMonitoredDatabaseProperties().getId(),
						Parameter.ENABLE_SQLSTATS, pv);
			}
		} catch (SQLStatsAlreadyRanRecentlyException alreadyRanError) {
			// do nothing..just let the finally clause clean up..
		} catch (DatabaseMonitorNotRunningException dbMonNotRunningError) {
			// do nothing..just let the finally clause clean up..
		} catch (Throwable t) {
			// Any other error is rethrown when stopMonitorOnError is set, wrapped in a
			// RuntimeException if it is checked; otherwise it is logged and the next poll
			// proceeds.
			erroredLastTime = true;

			if (stopMonitorOnError) {
				if (t instanceof RuntimeException) {
					throw (RuntimeException) t;
				}
				throw new RuntimeException("Unexpected error occurred in doStatsPoll.", t);
			}

			logger.warn("doStatsPoll failed for database {} - {}", new Object[]{databaseId,
				t.getMessage(), t});
		} finally {
			// Runs on every exit path, exceptions included, resetting the row buffer through
			// Utils.clearArrayList before the next poll.
			sqlStatsList = Utils.clearArrayList(sqlStatsList);
		}
	}

	/**
	 * Hook run once per supported poll, before total timing starts; it does nothing by default.
	 */
	protected void onBeforeStatsDiff(SqlStatsTiming statsTiming) {
	}

	protected boolean orphanRetryCountExceeded() {
		return false;
	}

	/**
	 * Subclasses that return false never run the diff step.
	 */
	protected boolean useDiffTables() {
		return true;
	}

	/**
	 * Fetches rows from the monitored database and hands each one to insertSQLStats, through which
	 * the fetch time limit exception can propagate.
	 */
	protected abstract void getSQLStats(SqlStatsTiming statsTiming);

	protected void insertSQLStats(SQLStatsRow sqlStatsRow, SqlStatsTiming statsTiming) {
		checkMonitorRunning();

		sqlStatsList.add(sqlStatsRow);

		// An equality test works because each flush empties the list, so its size climbs back from
		// 0 to batchSize.
		if (sqlStatsList.size() == batchSize) {
			insertSQLStatsBatch(sqlStatsList, statsTiming);
		}

		// Checked after the row is buffered, so the row that crosses the limit is still held in
		// the buffer.
		if (isFetchTimeLimitExceeded()) {
			throw new SQLStatsFetchExceededTimeLimitException();
		}

		if (perRowDelayMillis > 0) {
			// Used for testing
			try {
				Thread.sleep(perRowDelayMillis);
			} catch (InterruptedException exception) {
				// Ignored
			}
		}
	}

	protected boolean isFetchTimeLimitExceeded() {
		// For example, with a start of 1000 and a limit of 300000, this returns true once the
		// clock passes 301000.
		return (System.currentTimeMillis() - fetchStartTimeMillis) > fetchTimeLimitMillis;
	}

	protected void checkMonitorRunning() {
		// Must check isStarting since on startup isRunning is initially false.
		if (!databaseMonitor.isRunning() && !databaseMonitor.isStarting()) {
			throw new DatabaseMonitorNotRunningException();
		}
	}

	private void insertSQLStatsBatch(List<SQLStatsRow> sqlStatsList, SqlStatsTiming statsTiming) {
		// The SYBASE type writes rows straight through the DAO without a temp table, so
		// tableNumber stays -2.
		boolean useDirect = getMonitoredDatabaseProperties().getDatabaseType() == DatabaseType.SYBASE;

		// Only the first flush of a poll prepares the temp table; later flushes reuse tableNumber.
		if (!useDirect && tableNumber == -2) {
			prepareTempTable(currentDate, statsTiming);
		}

		long rowCount = sqlStatsList.size();

		statsTiming.startInsert();

		try {
			if (acquireRepositoryDataSourcePermit(statsTiming::startInsertPwait, statsTiming::stopInsertPwait)) {
				try {
					if (useDirect) {
						sqlStatsDao.insertSQLStatsBatch(sqlStatsList);
					} else {
						sqlStatsDao.insertSQLStatsBatch(sqlStatsList, tableNumber);
					}
				} finally {
					repositoryDataSourceSemaphore.release();
				}
				// Cleared only after a successful write; if the write throws, the rows stay until
				// doStatsPoll's finally block.
				sqlStatsList.clear();
			} else {
				throw new SQLStatsFailedToAcquirePermitException();
			}
		} finally {
			// Records the row count taken before the clear.
			statsTiming.stopInsert(rowCount);
		}
	}

	private void prepareTempTable(Date currentDate, SqlStatsTiming statsTiming) {
		statsTiming.startPrepare();

		try {
			if (acquireRepositoryDataSourcePermit(statsTiming::startPreparePwait, statsTiming::stopPreparePwait)) {
				try {
					tableNumber = sqlStatsDao.getNextSQLStatsTempTable(currentDate, minimumTimeInterval);

					// The DAO's -1 becomes SQLStatsAlreadyRanRecentlyException, which doStatsPoll
					// catches without logging or setting erroredLastTime.
					if (tableNumber == -1) {
						throw new SQLStatsAlreadyRanRecentlyException();
					}
				} finally {
					repositoryDataSourceSemaphore.release();
				}
			} else {
				throw new SQLStatsFailedToAcquirePermitException();
			}
		} finally {
			statsTiming.stopPrepare(tableNumber);
		}
	}

	protected boolean acquireRepositoryDataSourcePermit(Runnable startPermitWait, Runnable stopPermitWait) {
		// The concrete class name serves as the permit name.
		return acquireRepositoryDataSourcePermit(startPermitWait, stopPermitWait, this.getClass().getName());
	}

	protected boolean acquireRepositoryDataSourcePermit(Runnable startPermitWait, Runnable stopPermitWait, String permitName) {
		// Both timing callbacks run around the wait. An interrupt is reported as a failed acquire,
		// which callers turn into an exception or a warning.
		startPermitWait.run();

		try {
			return repositoryDataSourceSemaphore.tryAcquire(permitTimeout, TimeUnit.SECONDS, permitName);
		} catch (InterruptedException ex) {
			return false;
		} finally {
			stopPermitWait.run();
		}
	}

	protected boolean isLimitedStats() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_LIMITED).getBoolean();
	}

	protected int getLimitedRows() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_LIMITED_ROWS).getInteger();
	}

	protected int getBatchSize() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_BATCH_SIZE).getInteger();
	}

	protected int getMinimumTimeInterval() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_MINIMUM_TIME_INTERVAL).getInteger();
	}

	protected String getStatsPollFakeFromClause() {
		return getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_FAKE_FROM_CLAUSE).getString();
	}

	protected int getStatsFetchTimeLimit() {
		// For example, a parameter of 900 yields 540, and 120 yields 120.
		return Math.min(getDatabaseParameter(getMonitoredDatabaseProperties().getId(), Parameter.SQLSTATS_FETCH_TIME_LIMIT_SECS).getInteger(),
				MAX_STATS_FETCH_TIME_LIMIT);
	}

	boolean shouldCleanDupes() {
		long millis = System.currentTimeMillis();
		boolean shouldRun = false;

		// Only the POSTGRESQL type consults the post-change deduplication parameter; when it is
		// on, cleaning runs on every check regardless of nextClean.
		if (Objects.equals(databaseMonitor.getDatabaseType(), DatabaseType.POSTGRESQL.getString())) {
			shouldRun = getDatabaseParameter(
				databaseId,
				Parameter.POSTGRESQL_SHOULD_RUN_POST_CHANGE_DEDUPLICATION
			).getBoolean();
		}

		// True before the first plan, where nextClean is 0, or once the planned time has passed.
		return nextClean == 0 || millis > nextClean || shouldRun;
	}

	void planNextCleaning(long intervalMillis) {
		final long nowMillis = System.currentTimeMillis();

		if (nextClean == 0) {
			int minutesDelta = 0;

			// The first clean is pushed back by a random 0 to 50 minutes in steps of 10. For
			// example, a 15-minute interval with a draw of 3 gives now + 15 + 30 = 45 minutes.
			if (intervalMillis >= 600_000) {
				// If the run interval is at least 10 minutes, spread out the first clean
				Random random = new Random();
				minutesDelta = random.nextInt(6) * 10;
			}

			this.nextClean = nowMillis + intervalMillis + (minutesDelta * 60_000L);
		} else {
			// Plans after the first are simply the current time plus the interval.
			this.nextClean = System.currentTimeMillis() + intervalMillis;
		}

		logNextClean(nowMillis, nextClean);
	}

	int runHashDeduplication(Runnable startPermitWait, Runnable stopPermitWait) {
		int dupesCleaned = 0;

		// Returns the number of digests removed, or 0 when no permit is obtained, in which case
		// only a warning is logged.
		if (acquireRepositoryDataSourcePermit(startPermitWait, stopPermitWait, this.getClass().getName() + ".runHashDeduplication")) {
			logger.trace("RepositoryDataSourcePermit acquired to dedupe digest data.");

			try {
				dupesCleaned = digestService.dedupeSqlMap();

				if (logger.isTraceEnabled()) {
					// The count of remaining duplicates is an extra query, so it is made only when
					// trace logging is on.
					int dupesStillExist = digestService.getDuplicateCount();

					if ((dupesCleaned > 0) || (dupesStillExist > 0)) {
						logger.trace("Deleted {} duplicate digests from CON_SQL_MAP_{}. {} duplicates remain.",
								dupesCleaned, databaseId, dupesStillExist
						);
					}
				}
			} finally {
				repositoryDataSourceSemaphore.release();
			}
		} else {
			logger.warn("Failed to acquire RepositoryDataSourcePermit to dedupe digest data. Permits are being held by: {}.",
					repositoryDataSourceSemaphore.getPermitHoldersString());
		}

		return dupesCleaned;
	}

	private void logNextClean(final long nowMillis, final long nextCleanMillis) {
		if (logger.isTraceEnabled()) {
			final ZonedDateTime now = DateTimeUtils.zdtFromMillis(nowMillis);
			final ZonedDateTime nextCleanDt = DateTimeUtils.zdtFromMillis(nextCleanMillis);

			logger.trace("Next allowed MySQL Map clean after {} [{} minutes from now]",
					DateTimeUtils.zdtToString(nextCleanDt),
					ChronoUnit.MINUTES.between(now, nextCleanDt)
			);
		}
	}

	/**
	 * Adds the specified default from clause or support "fake" from clause to
	 * the specified SQL string buffer being constructed.
	 *
	 * @param query A string buffer in which the full SQL query text can be
	 * assembled.
	 * @param defaultFromClause {@link String} representing the default SQL query
	 * from clause. e.g. "FROM V$SQLSTATS "
	 * @return {@code true} if using a "fake" from clause; otherwise, {@code false}.
	 */
	protected boolean appendFromClause(StringBuffer query, String defaultFromClause) {
		boolean usingFakeFromClause = false;
		String fakeFromClause = getStatsPollFakeFromClause();

		// A null or empty parameter falls back to the default clause, which is appended exactly as
		// given.
		if (StringUtils.isNotEmpty(fakeFromClause)) {
			usingFakeFromClause = true;

			String temp = fakeFromClause.trim();
			// Case-insensitive test. For example, "my_view v" becomes "FROM my_view v ", while "
			// from x" is only trimmed to "from x ".
			if (!temp.toUpperCase().startsWith("FROM")) {
				query.append("FROM ");
			}
			query.append(temp);
			query.append(' ');
		} else {
			query.append(defaultFromClause);
		}

		return usingFakeFromClause;
	}

	/**
	 * Hash the given text into a 64Bit long value using
	 * {@link StringUtils#hashCode64}.
	 */
	protected long createKeyHash(String text) {
		return StringUtils.hashCode64(text);
	}
}
