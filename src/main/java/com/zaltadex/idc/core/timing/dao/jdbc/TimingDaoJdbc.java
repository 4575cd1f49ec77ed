/*
 * Writes a collection of timing statistics rows into the CONTIME table as one JDBC batch.
 * insertTimingStatsBatch copies and sorts the input, then hands an iterator over it to a batch
 * setter that binds one row per call until the iterator runs dry. Each row also gets the shared
 * interval and batch timestamp, and at info level is echoed as a CSV line to a dedicated logger.
 */
package com.zaltadex.idc.core.timing.dao.jdbc;

import com.zaltadex.idc.core.timing.dao.TimingDao;
import com.zaltadex.idc.core.timing.domain.TimingStats;
import com.zaltadex.idc.database.dao.jdbc.AbstractDaoJdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;

/**
 * JDBC implementation of the {@link TimingDao}
 */
public class TimingDaoJdbc extends AbstractDaoJdbc implements TimingDao {

	/**
	 * Logs under a fixed category name, not the class, so the CSV lines and trace counts can be
	 * routed separately.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("com.zaltadex.timing");

	private static final char QUOTE = '\"';
	private static final char COMMA = ',';
	/**
	 * The eleven placeholders follow the column order, and the setter binds indexes 1 to 11 in the
	 * same order.
	 */
	private static final String insertTimingStats =
			"INSERT INTO CONTIME " +
					"(" +
					"ACTIVITY," +
					" DBID," +
					" EXECS," +
					" TOTALROWS," +
					" TOTALTIME," +
					" AVGROWS," +
					" MINTIME," +
					" MAXTIME," +
					" AVGTIME," +
					" TIMING_INTERVAL," +
					" D" +
					")" +
					" VALUES " +
					"(?," +
					" ?," +
					" ?," +
					" ?," +
					" ?," +
					" ?," +
					" ?," +
					" ?," +
					" ?," +
					" ?," +
					" ?" +
					")";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insertTimingStatsBatch(Collection<TimingStats> timingStats, final Long timingIntervalSecs, final Date date) {
		// Taken before copying; it is the expected row count checked against the batch results.
		int batchSize = timingStats.size();
		final List<TimingStats> timingStatsList = new ArrayList<>(timingStats);
		// Sorting relies on TimingStats being Comparable, so rows are inserted in their natural
		// order.
		Collections.sort(timingStatsList);
		// batchUpdate keeps calling setValuesIfAvailable until it returns false, so the iterator
		// alone decides how many rows are sent.
		final int[] result = getJdbcTemplate().batchUpdate(insertTimingStats,
				new TimingStatsBatchPreparedStatementSetter(timingStatsList.iterator(), timingIntervalSecs, date));
		int insertedCount = verifyBatchInsertResults(result, batchSize);
		LOGGER.trace("Inserted total timing stats this batch: {}", insertedCount);
	}

	/**
	 * Consumes its iterator, so each instance serves exactly one batch.
	 */
	private class TimingStatsBatchPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

		private final Iterator<TimingStats> timingStatsIterator;
		private final Long timingIntervalSecs;
		/**
		 * SimpleDateFormat is not thread-safe; one instance per setter is used only by its own
		 * batch.
		 */
		private final SimpleDateFormat statsDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		private final Timestamp batchDate;

		TimingStatsBatchPreparedStatementSetter(final Iterator<TimingStats> timingStatsIterator, final Long timingIntervalSecs, final Date date) {
			this.timingStatsIterator = timingStatsIterator;
			this.timingIntervalSecs = timingIntervalSecs;
			// Converted once, so every row in the batch carries the same timestamp; a null date
			// fails here.
			this.batchDate = new Timestamp(date.getTime());
		}

		@Override
		protected boolean setValuesIfAvailable(final PreparedStatement ps, final int i) throws SQLException {
			// The index i is unused; iterator order decides the rows, and false ends the batch.
			boolean hasNext = timingStatsIterator.hasNext();

			if (hasNext) {
				TimingStats timingStats = timingStatsIterator.next();

				final BigDecimal totalTime = timingStats.getTotalTime();
				final BigDecimal averageRows = timingStats.getAverageRows();
				final BigDecimal minimumTime = timingStats.getMinimumTime();
				final BigDecimal maximumTime = timingStats.getMaximumTime();
				final BigDecimal averageTime = timingStats.getAverageTime();

				ps.setString(1, timingStats.getActivity());
				// A null id is bound as SQL NULL rather than unboxed, which would throw.
				if (timingStats.getDatabaseId() != null) {
					ps.setInt(2, timingStats.getDatabaseId());
				} else {
					ps.setNull(2, Types.INTEGER);
				}
				ps.setLong(3, timingStats.getExecutions());
				ps.setLong(4, timingStats.getTotalRows());
				ps.setBigDecimal(5, totalTime);
				ps.setBigDecimal(6, averageRows);
				ps.setBigDecimal(7, minimumTime);
				ps.setBigDecimal(8, maximumTime);
				ps.setBigDecimal(9, averageTime);
				if (timingIntervalSecs != null) {
					// Narrowed with intValue; for example 300 seconds binds as 300, but values
					// beyond int range wrap.
					ps.setInt(10, timingIntervalSecs.intValue());
				} else {
			      ps.setNull(10, Types.INTEGER);
				}
				ps.setTimestamp(11, batchDate);
				// Skips building the CSV string when info logging is off.
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(toCSV(timingStats, totalTime, averageRows, minimumTime, maximumTime, averageTime));
				}
			}

			return hasNext;
		}

		private String toCSV(final TimingStats timingStats, final BigDecimal totalTime, final BigDecimal averageRows, final BigDecimal minimumTime, final BigDecimal maximumTime, final BigDecimal averageTime) {
			// The CSV order differs from the insert: activity (quoted), database id, date,
			// interval, then counts and times; null values print as "null".
			return QUOTE + timingStats.getActivity() + QUOTE + COMMA +
					timingStats.getDatabaseId() + COMMA +
					statsDateFormat.format(batchDate) + COMMA +
					timingIntervalSecs + COMMA +
					timingStats.getExecutions() + COMMA +
					timingStats.getTotalRows() + COMMA +
					totalTime + COMMA +
					averageRows + COMMA +
					minimumTime + COMMA +
					maximumTime + COMMA +
					averageTime;
		}
	}	
}
