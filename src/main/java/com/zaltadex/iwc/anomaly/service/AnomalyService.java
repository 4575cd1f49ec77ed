package com.zaltadex.iwc.anomaly.service;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;

import java.time.ZonedDateTime;
import java.util.Map;

/**
 * The service for querying anomaly data for a given database and start/end time, to determine the
 * status for the given query period.
 *
 */
public interface AnomalyService {

  /**
   * Gets the anomaly alert level for the first anomaly data for the given database
   * and time range.
   *
   * @param databaseId the id of the database associated with the anomaly data
   * @param startTime the start time in ms for the anomaly data
   * @param endTime the end time in ms for the anomaly data
   * @return the anomaly alert level
   */
  AnomalyAlarmLevel getAnomalyHourlyStatus(Integer databaseId, long startTime, long endTime);

  /**
   * Gets the anomaly alert level for each hour of anomaly data for the given interval.
   *
   * @param databaseId the id of the database associated with the anomaly data
   * @param interval the interval of time associated with the anomaly data
   * @return a mapping of time to alert levels
   */
  Map<ZonedDateTime, AnomalyAlarmLevel> getAnomalyStatusByTime(Integer databaseId, ZonedInterval interval);

  /**
   * Checks if the specified database has anomaly predictions.
   *
   * @param databaseId the ID of the database
   * @return true if the database has anomaly predictions, false otherwise
   */
  boolean hasAnomalyPredictions(Integer databaseId);
}
