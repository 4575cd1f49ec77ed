package com.zaltadex.idc.database.anomalies.dao;

import com.zaltadex.idc.database.anomalies.domain.AnomalyDetectionRecord;
import com.zaltadex.idc.database.anomalies.domain.PredictionSeries;
import com.zaltadex.idc.database.anomalies.domain.WaitTimeSeries;
import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.utils.ZonedInterval;

import java.time.ZonedDateTime;
import java.util.List;

/**
 * Reads wait times and stores hourly predictions and rolling values in CON_ANOMALY_DETECTION.
 */
public interface AnomalyPredictionDao {

	/**
	 * Loads hourly wait time values for each hour in the interval
	 *
	 * @param dbId     ID of database to load wait time for
	 * @param interval Interval for which load wait time data.
	 * @return List of wait time time-series points
	 */
	List<TimeSeriesPoint> getWaitTimeHourly(Integer dbId, ZonedInterval interval);

	/**
	 * Loads records from CON_ANOMALY_DETECTION for specified database and interval.
	 * Note that only data from this table is returned despite there are more columns.
	 *
	 * @param dbId     database id
	 * @param interval interval for which to load data
	 * @return list of prediction values
	 */
	List<TimeSeriesPoint> getPredictionValues(int dbId, ZonedInterval interval);

	/**
	 * Returns up to the given number of most recent distinct days that have monitoring data,
	 * newest first.
	 */
	List<ZonedDateTime> getMonitoringDatesByDaysCount(int dbId, int days);


	/**
	 * Updates prediction for single database. Note: This method deletes all predictions from Prediction.getStartDateTime() onwards!
	 *
	 * @param predictionSeries predictions for single database
	 * @return number of inserted records
	 */
	int updatePredictionsAndEraseFuturePredictions(PredictionSeries predictionSeries);

	/**
	 * Update in the same as the method above with the difference that it erases predictions only between start date
	 * and end date
	 *
	 * @param predictionSeries prediction series to be saved in the database
	 * @return number of affected rows
	 */
	int updatePredictionsForIntervalOnly(PredictionSeries predictionSeries);

	/**
	 * Retrieves prediction rows for single database
	 *
	 * @param dbId     database ID for which to retrieve prediction
	 * @param interval interval for which to retrieve prediction
	 * @return prediction for given interval
	 */
	List<AnomalyDetectionRecord> getPredictions(int dbId, ZonedInterval interval);

	/**
	 * Updates rolling prediction for single DB ant time specified.
	 *
	 * @param anomalyDetectionRecord rolling predictions
	 */
	void updateRollingPrediction(AnomalyDetectionRecord anomalyDetectionRecord);

	/**
	 * Updates prediction for multiple time-points for single db.
	 * It is supposed to be used for rolling prediction
	 * @param timeSeries time series with data points to be updated
	 */
	void updatePredictionsWaitTimes(WaitTimeSeries timeSeries);

	/**
	 * Finds time when history record wasn't yet counted for rolling ML
	 * @param dbId ID of database to load data for
	 * @param endTime end time of interval
	 * @return list of times of time-series points to be imported to rolling ML
	 */
	List<ZonedDateTime> getNotCountedHistoryRecordsForDbId(Integer dbId, ZonedDateTime endTime);

	/**
	 * Loads wait times for single database computed for 10 minutes points
	 * @param dbId ID of database to load data for
	 * @param zonedInterval interval for which load the data
	 * @return wait times time-series
	 */
	List<TimeSeriesPoint> getWaitTimeTenMinutes(int dbId, ZonedInterval zonedInterval);
}
