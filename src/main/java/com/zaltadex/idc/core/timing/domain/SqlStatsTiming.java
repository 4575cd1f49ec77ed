package com.zaltadex.idc.core.timing.domain;

import static com.zaltadex.idc.core.timing.domain.TimingEvent.*;

import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;

/**
 * Common time keeper for the sqlstats tool in IDC. As data moves from query to diff to insert, data is tracked
 * across the date sets.
 */
public class SqlStatsTiming {

	/**
	 * Each start field holds the value from TimingService.getStartTime and is read by the matching
	 * stop method; zero means not started.
	 */
	private long totalStart;
	private long queryStart;
	private long queryStop;
	private long insertLoopStart;
	private long prepare;
	private long preparePwait;
	private long insert;
	private long insertPwait;
	private long diff;
	private long diffPwait;
	private long mySqlDigest;
	private long postgreSqlDigest;
	private long postgreSqlDedupe;
	private long postgreSqlDedupePwait;
	private long mySqlDedupe;
	private long mySqlDedupePwait;
	private long incompleteRead;

	private long totalInsertCount;
	private int totalQueryRowCount;

	private final Integer databaseId;
	private final boolean startup;

	private final IgniteParameterService parameterService;

	/**
	 * Ctor.
	 *
	 * @param startup Flag indicating if this is the start up timing stats
	 * @param parameterService The {@link IgniteParameterService}
	 */
	public SqlStatsTiming(final Integer databaseId, final boolean startup, final IgniteParameterService parameterService) {
		this.databaseId = databaseId;
		this.startup = startup;
		this.parameterService = parameterService;
	}

	/**
	 * Start timing the total sql stats startup operation
	 */
	public void startTotal() {
		this.totalStart = TimingService.getStartTime();
	}

	/**
	 * Stop timing the total sql stats startup operation
	 */
	public void stopTotal() {
		// The row count logged for the total is the number of rows read, not inserted.
		TimingService.end(SQLSTATS_TOTAL, getPrefix(), totalStart, databaseId, totalQueryRowCount);
	}

	/**
	 * Start timing the read and process full query operation
	 */
	public void startQuery() {
		this.queryStart = TimingService.getStartTime();
	}

	/**
	 * Stop timing the read and process full query operation
	 */
	public void stopQuery() {
		// The stop time is stored rather than logged so logQuery can record the interval later.
		this.queryStop = TimingService.getStartTime();
	}

	/**
	 * Record the total query operation time to the timing log.
	 *
	 */
	public void logQuery() {
		TimingService.end(SQLSTATS_QUERY, getPrefix(), getPrefix(), queryStart, queryStop, databaseId, totalQueryRowCount);
	}

	/**
	 * Start timing the insert loop.
	 */
	public void startInsertLoop() {
		this.insertLoopStart = TimingService.getStartTime();
	}

	/**
	 * Stop timing the insert loop.
	 */
	public void stopInsertLoop() {
		// If the loop never started, timing begins now so the logged duration is near zero instead
		// of measured from zero.
		if (insertLoopStart == 0) insertLoopStart = TimingService.getStartTime();
		TimingService.end(SQLSTATS_INSERT_LOOP, getPrefix(), insertLoopStart, databaseId, totalInsertCount);
	}

	/**
	 * Start timing prepare.
	 */
	public void startPrepare() {
		this.prepare = TimingService.getStartTime();
	}

	/**
	 * Stop timing prepare.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void stopPrepare(final long rowCount) {
		TimingService.end(SQLSTATS_PREPARE, getPrefix(), prepare, databaseId, rowCount);
	}

	/**
	 * Start timing prepare pwait.
	 */
	public void startPreparePwait() {
		this.preparePwait = TimingService.getStartTime();
	}

	/**
	 * Stop timing prepare pwait.
	 */
	public void stopPreparePwait() {
		TimingService.end(SQLSTATS_PREPARE_PWAIT, getPrefix(), preparePwait, databaseId, 0L);
	}

	/**
	 * Start timing insert.
	 */
	public void startInsert() {
		this.insert = TimingService.getStartTime();
	}

	/**
	 * Stop timing insert.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void stopInsert(final long rowCount) {
		TimingService.end(SQLSTATS_INSERT, getPrefix(), insert, databaseId, rowCount);
		// The running insert total feeds both the insert loop entry and the incomplete-read count.
		this.totalInsertCount += rowCount;
	}

	/**
	 * Start timing insert pwait.
	 */
	public void startInsertPwait() {
		this.insertPwait = TimingService.getStartTime();
	}

	/**
	 * Stop timing insert pwait.
	 */
	public void stopInsertPwait() {
		TimingService.end(SQLSTATS_INSERT_PWAIT, getPrefix(), insertPwait, databaseId, 0L);
	}

	/**
	 * Start timing diff.
	 */
	public void startDiff() {
		this.diff = TimingService.getStartTime();
	}

	/**
	 * Stop timing diff.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void stopDiff(final long rowCount) {
		TimingService.end(SQLSTATS_DIFF, getPrefix(), diff, databaseId, rowCount);
	}

	/**
	 * Start timing diff pwait.
	 */
	public void startDiffPwait() {
		this.diffPwait = TimingService.getStartTime();
	}

	/**
	 * Stop timing diff pwait.
	 */
	public void stopDiffPwait() {
		TimingService.end(SQLSTATS_DIFF_PWAIT, getPrefix(), diffPwait, databaseId, 0L);
	}

	/**
	 * Start timing mysql digest persist.
	 */
	public void startMySqlDigestPersist() {
		this.mySqlDigest = TimingService.getStartTime();
	}

	/**
	 * Stop timing mysql digest persist.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void stopMySqlDigestPersist(final long rowCount) {
		TimingService.end(MYSQL_DIGEST_PERSIST, getPrefix(), mySqlDigest, databaseId, rowCount);
	}

	/**
	 * Start timing postgresql digest persist.
	 */
	public void startPostgreSqlDigestPersist() {
		this.postgreSqlDigest = TimingService.getStartTime();
	}

	/**
	 * Stop timing postgresql digest persist.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void stopPostgreSqlDigestPersist(final long rowCount) {
		TimingService.end(POSTGRESQL_DIGEST_PERSIST, getPrefix(), postgreSqlDigest, databaseId, rowCount);
	}

	/**
	 * Start timing mysql digest dedupe.
	 */
	public void startMySqlDedupe() {
		this.mySqlDedupe = TimingService.getStartTime();
	}

	/**
	 * Stop timing mysql digest dedupe.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void stopMySqlDedupe(final long rowCount) {
		TimingService.end(MYSQL_DIGEST_DEDUPE, getPrefix(), mySqlDedupe, databaseId, rowCount);
	}

	/**
	 * Start timing mysql digest dedupe pwait.
	 */
	public void startMySqlDedupePwait() {
		this.mySqlDedupePwait = TimingService.getStartTime();
	}

	/**
	 * Stop timing mysql digest dedupe pwait, recorded with a count of 1.
	 */
	public void stopMySqlDedupePwait() {
		TimingService.end(MYSQL_DIGEST_DEDUPE_PWAIT, getPrefix(), mySqlDedupePwait, databaseId, 1L);
	}

	/**
	 * Start timing postgresql digest dedupe.
	 */
	public void startPostgreSqlDedupe() {
		this.postgreSqlDedupe = TimingService.getStartTime();
	}

	/**
	 * Stop timing postgresql digest dedupe.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void stopPostgreSqlDedupe(final long rowCount) {
		TimingService.end(POSTGRESQL_DIGEST_DEDUPE, getPrefix(), postgreSqlDedupe, databaseId, rowCount);
	}

	/**
	 * Start timing postgresql digest dedupe pwait.
	 */
	public void startPostgreSqlDedupePwait() {
		this.postgreSqlDedupePwait = TimingService.getStartTime();
	}

	/**
	 * Stop timing postgresql digest dedupe pwait, recorded with a count of 1.
	 */
	public void stopPostgreSqlDedupePwait() {
		TimingService.end(POSTGRESQL_DIGEST_DEDUPE_PWAIT, getPrefix(), postgreSqlDedupePwait, databaseId, 1L);
	}

	/**
	 * Log the number of rows of an incomplete insert.
	 *
	 * @param rowCount The number of rows being processed.
	 */
	public void logIncomplete(final int rowCount) {
		// Start and end are the same moment, so only the row count carries meaning in this entry.
		TimingService.end(SQLSTATS_INCOMPLETE_INSERT, getPrefix(), TimingService.getStartTime(), databaseId, rowCount);
	}

	/**
	 * Start timing incomplete query operation.
	 */
	public void startIncompleteRead() {
		this.incompleteRead = TimingService.getStartTime();
	}

	/**
	 * Stop timing incomplete insert, logging the rows read but not inserted.
	 */
	public void stopIncompleteRead() {
		long incompleteCount = 0;
		if (this.incompleteRead > 0) {
			// Reported only if startIncompleteRead ran; for example 500 rows read and 420 inserted
			// logs 80.
			incompleteCount = this.totalQueryRowCount - this.totalInsertCount;
		}
		TimingService.end(SQLSTATS_INCOMPLETE_INSERT_READ, getPrefix(), incompleteRead, databaseId, incompleteCount);

	}

	/**
	 * Increment the number of rows being read. This value is passed into other logging calls for total.
	 */
	public void incrementQueryRowCount() {
		totalQueryRowCount++;
	}

	/**
	 * Reads the database parameter deciding whether reading goes on.
	 *
	 * @return True if we should continue to read.
	 */
	public boolean continueToRead() {
		if (parameterService != null) {
			try {
				// Any lookup failure, including a missing parameter, stops reading rather than
				// continuing.
				return parameterService.getDatabaseParameterValue(databaseId, Parameter.SQLSTATS_FETCH_TIMEOUT_COUNT_ROWS).getBoolean();
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	private String getPrefix() {
		// Startup entries get an INIT- prefix so they can be told apart from regular runs in the
		// timing log.
		if (startup) return "INIT" + "-";
		else return "";
	}

}
