/*
 * Reads and writes anomaly-detection data through Spring's JdbcTemplate: wait times come from
 * per-database tables whose names embed the database ID (CON_SAMPLE_SUM_ and CONTT_ followed by
 * the ID), and predictions live in the shared CON_ANOMALY_DETECTION table keyed by DB_ID and D.
 * Both prediction-update methods delete a range of rows first and then batch-insert the series
 * through insertPredictions and its inner setter. The rolling-prediction updates only modify
 * existing rows, so the base prediction row for that database and time must already be stored. A
 * TEN_MIN_ROLL of 50 marks a row as already fed to rolling ML, and
 * getNotCountedHistoryRecordsForDbId returns the rows without that mark.
 */
package com.zaltadex.idc.database.anomalies.dao;

import com.zaltadex.idc.database.anomalies.domain.AnomalyDetectionRecord;
import com.zaltadex.idc.database.anomalies.domain.PredictionSeries;
import com.zaltadex.idc.database.anomalies.domain.WaitTimeSeries;
import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.sql.DateTruncationType;
import com.zaltadex.iwc.utils.sql.SQLTranslator;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.support.AbstractInterruptibleBatchPreparedStatementSetter;

public class AnomalyPredictionDaoImpl extends AbstractRepositoryDao implements AnomalyPredictionDao {

	@Override
	public List<TimeSeriesPoint> getWaitTimeHourly(Integer dbId, ZonedInterval interval) {
		// The table name is built from dbId, only rows with PERIOD 'H' are read, and the interval
		// is half-open: start included, end excluded.
		String sql = "select DATEHOUR, TIMESECS  from CON_SAMPLE_SUM_" + dbId + " where PERIOD = 'H' and DATEHOUR >= ? and DATEHOUR < ? order by DATEHOUR";
		Object[] values = new Object[] { new Timestamp(interval.getStartTimeMillis()), new Timestamp(interval.getEndTimeMillis()) };
		List<TimeSeriesPoint> cpuData = new ArrayList<>();
		getJdbcTemplate().query(sql, values,  resultSet -> {
			// The timestamp is turned into a zoned time through its local date-time and the JVM
			// default zone, unlike the other reads, which use DateTimeUtils.zdtFromTimestamp.
			cpuData.add(new TimeSeriesPoint(resultSet.getTimestamp("DATEHOUR").toLocalDateTime().atZone(ZoneId.systemDefault()), resultSet.getDouble("TIMESECS")));
		});
		return cpuData;
	}

	@Override
	public List<TimeSeriesPoint> getPredictionValues(int dbId, ZonedInterval interval) {
		// There is no ORDER BY, so callers get rows in whatever order the database returns them.
		String sql = "select D, PRED_VAL from CON_ANOMALY_DETECTION where DB_ID = ? and D >= ? and D < ?";
		return getJdbcTemplate().query(sql,
				new Object[] {dbId, DateTimeUtils.zdtToTimestamp(interval.getStartTime()), DateTimeUtils.zdtToTimestamp(interval.getEndTime())},
				(resultSet, rn) -> new TimeSeriesPoint(DateTimeUtils.zdtFromTimestamp(resultSet.getTimestamp("D")), resultSet.getDouble("PRED_VAL")));
	}

	@Override
	public List<ZonedDateTime> getMonitoringDatesByDaysCount(int dbId, int days) {
		SQLTranslator sqlTranslator = getSqlTranslator();
		// Truncating IEDX to the day and grouping by it gives one row per distinct day; the
		// descending order plus the top-N wrapper keeps only the newest days, e.g. days = 7 yields
		// up to seven day starts, newest first.
		String truncationPhrase = sqlTranslator.getDateTruncationPhrase("IEDX", DateTruncationType.DAY);
		String sql = sqlTranslator.createTopNFilterQuery(String.format("select %s as MONITORING_DATE from CONTT_%d group by %s order by MONITORING_DATE desc",
				truncationPhrase, dbId, truncationPhrase), days);
		return getJdbcTemplate().query(sql, (rs, rn) -> DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("MONITORING_DATE")));
	}

	@Override
	public int updatePredictionsAndEraseFuturePredictions(PredictionSeries predictionSeries) {
		// Remove existing predictions from the start date onwards
		String deleteSql = "delete from CON_ANOMALY_DETECTION where DB_ID = ? and D >= ?";
		// Every row at or after the start is removed, including rows later than the last new
		// point, before the insert runs, so the new rows never coexist with older rows at the same
		// times.
		getJdbcTemplate().update(deleteSql, predictionSeries.getDbId(), DateTimeUtils.zdtToTimestamp(predictionSeries.getStartDateTime()));
		return insertPredictions(predictionSeries);
	}

	@Override
	public int updatePredictionsForIntervalOnly(PredictionSeries predictionSeries) {
		String deleteSql = "delete from CON_ANOMALY_DETECTION where DB_ID = ? and D >= ? and D < ?";
		ZonedDateTime startDateTime = predictionSeries.getStartDateTime();
		// The end is derived by assuming one entry per hour: a start of 10:00 with 24 entries
		// gives an exclusive end of 10:00 the next day. The deleted window matches the inserted
		// keys only when they are consecutive hours from the start.
		ZonedDateTime endDateTime = startDateTime.plusHours(predictionSeries.getPrediction().size());
		int deleted = getJdbcTemplate().update(deleteSql, predictionSeries.getDbId(), DateTimeUtils.zdtToTimestamp(startDateTime), DateTimeUtils.zdtToTimestamp(endDateTime));
		if (deleted > 0) {
			logger.warn("Existing {} predictions were replaces between {} and {}.", deleted, startDateTime, endDateTime);
		}
		return insertPredictions(predictionSeries);
	}

	@Override
	public List<AnomalyDetectionRecord> getPredictions(int dbId, ZonedInterval interval) {
		String sql = "select D, PRED_VAL, STD_DEV  " +
				" from CON_ANOMALY_DETECTION " +
				" where DB_ID = ? and D >= ? and D < ?";
		return getJdbcTemplate().query(sql, new Object[] {dbId, DateTimeUtils.zdtToTimestamp(interval.getStartTime()), DateTimeUtils.zdtToTimestamp(interval.getEndTime())},
				(rs, rowNum) -> new AnomalyDetectionRecord().setDbId(dbId).setDateTime(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("D"))).setPredictionValue(rs.getDouble("PRED_VAL")).setPredictionStdDev(rs.getDouble("STD_DEV")));
	}

	@Override
	public void updateRollingPrediction(AnomalyDetectionRecord anomalyDetectionRecord) {
		Object[] values = new Object[] {
			anomalyDetectionRecord.getRollingPrediction(),
			anomalyDetectionRecord.getRollingStdDev(),
			anomalyDetectionRecord.getWaitTime(),
			anomalyDetectionRecord.getTenMinuteRollup(),
			anomalyDetectionRecord.getDbId(),
			DateTimeUtils.zdtToTimestamp(anomalyDetectionRecord.getDateTime())
		};
		String sql = "update CON_ANOMALY_DETECTION" +
			" set  ROLLING_PRED=?,  ROLLING_STD_DEV=?,  ACTUAL_WT=?,  TEN_MIN_ROLL=? where DB_ID=? and D=?";
		int updated = getJdbcTemplate().update(sql, values);
		// DB_ID and D are expected to identify exactly one row; zero or several updated rows are
		// only logged, nothing is thrown and nothing is rolled back.
		if (updated != 1) {
			logger.error("Update query has updated {} number of rows but was supposed to update just single row! Query: {}; Parameters: {}", updated, sql, values);
		}
	}

	@Override
	public void updatePredictionsWaitTimes(WaitTimeSeries timeSeries) {
		String sql = "update CON_ANOMALY_DETECTION" +
				" set ROLLING_PRED=PRED_VAL, ROLLING_STD_DEV=STD_DEV, TEN_MIN_ROLL=50, ACTUAL_WT=? where DB_ID=? and D=?";
		List<Object[]> values = timeSeries.getWaitTimes().entrySet().stream().map(e -> new Object[] {e.getValue(), timeSeries.getDbId(), DateTimeUtils.zdtToTimestamp(e.getKey())}).collect(Collectors.toList());
		// These SQL types line up with the three placeholders in order: wait time, database ID and
		// timestamp.
		int types[] = new int[] {Types.DOUBLE, Types.SMALLINT, Types.TIMESTAMP};
		getJdbcTemplate().batchUpdate(sql, values, types);
	}

	@Override
	public List<ZonedDateTime> getNotCountedHistoryRecordsForDbId(Integer dbId, ZonedDateTime endTime) {
		// The explicit null check is needed because TEN_MIN_ROLL != 50 alone is not true for null
		// in SQL, so rows never updated would otherwise be skipped.
		return getJdbcTemplate().query("select D from CON_ANOMALY_DETECTION where DB_ID=? and (TEN_MIN_ROLL is null or TEN_MIN_ROLL!=50) and D<?",
				new Object[]{dbId, DateTimeUtils.zdtToTimestamp(endTime)},
				(rs, rn) -> DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("D")));
	}

	@Override
	public List<TimeSeriesPoint> getWaitTimeTenMinutes(int dbId, ZonedInterval interval) {
		// WT is CNT times QP over 100, e.g. CNT 40 and QP 25 give 10.0; the 100.0 literal keeps
		// the division decimal.
		String sql = String.format("select IEDX, CNT * QP/100.0 as WT from CONTT_%d where IEDX >= ? and IEDX < ?", dbId);
		return getJdbcTemplate().query(sql, new Object[] {DateTimeUtils.zdtToTimestamp(interval.getStartTime()), DateTimeUtils.zdtToTimestamp(interval.getEndTime())},
				(resultSet, rn) -> {
					ZonedDateTime date = DateTimeUtils.zdtFromTimestamp(resultSet.getTimestamp("IEDX"));
					// Each IEDX time is rounded to a ten-minute boundary so points line up with
					// the ten-minute grid.
					date = DateTimeUtils.roundTime(date, TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), false);
					return new TimeSeriesPoint(date, resultSet.getDouble("WT"));
				});
	}

	private int insertPredictions(PredictionSeries predictionSeries) {
		String insertQuery = "insert into CON_ANOMALY_DETECTION (D, DB_ID, PRED_VAL, STD_DEV, CONFIDENCE_LEVEL) values (?, ?, ?, ?, ?)";
		PredictionPreparedStatementSetter pss = new PredictionPreparedStatementSetter(predictionSeries);

		int[] result = getJdbcTemplate().batchUpdate(insertQuery, pss);

		// Validate result
		return verifyBatchInsertResults(result, predictionSeries.getPrediction().size());
	}

	/**
	 * Feeds the batch from a single pass over the prediction map, so one instance serves one batch
	 * only; the batch ends when setValuesIfAvailable returns false.
	 */
	private class PredictionPreparedStatementSetter extends AbstractInterruptibleBatchPreparedStatementSetter {

		private final Iterator<Map.Entry<ZonedDateTime, PredictionSeries.PredictionItem>> iterator;
		private int dbId;

		public PredictionPreparedStatementSetter(PredictionSeries predictionSeries) {
			this.iterator = predictionSeries.getPrediction().entrySet().iterator();
			this.dbId = predictionSeries.getDbId();
		}
		@Override
		protected boolean setValuesIfAvailable(PreparedStatement preparedStatement, int index) throws SQLException {
			boolean hasNext = iterator.hasNext();
			if (hasNext) {
				Map.Entry<ZonedDateTime, PredictionSeries.PredictionItem> next = iterator.next();
				preparedStatement.setTimestamp(1, DateTimeUtils.zdtToTimestamp(next.getKey()));
				preparedStatement.setInt(2, dbId);
				preparedStatement.setDouble(3, next.getValue().getPrediction());
				preparedStatement.setDouble(4, next.getValue().getStdDev());
				// CONFIDENCE_LEVEL is written as 0 for every inserted row.
				preparedStatement.setDouble(5, 0);
			}
			return hasNext;
		}
	}
}
