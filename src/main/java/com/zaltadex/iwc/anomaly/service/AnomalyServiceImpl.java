package com.zaltadex.iwc.anomaly.service;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;
import com.zaltadex.iwc.anomaly.AnomalyData;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.anomaly.dao.AnomalyDao;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implementation of {@link AnomalyService}.
 *
 */
public class AnomalyServiceImpl implements AnomalyService {

  @Autowired
  @Qualifier("anomalyDao")
  private AnomalyDao anomalyDao;

  @Autowired
  @Qualifier("igniteParameterService")
  private IgniteParameterService parameterService;

  /**
   * Gets the anomaly status for the given database and time range, based on the first anomaly
   * data in that range.
   *
   * @param databaseId the id of the database associated with the anomaly data
   * @param startTime the start time in ms for the anomaly data
   * @param endTime the end time in ms for the anomaly data
   * @return the anomaly alert level
   */
  @Override
  public AnomalyAlarmLevel getAnomalyHourlyStatus(Integer databaseId, long startTime, long endTime) {
    // Both thresholds are read per database, so each database can have its own warning and
    // critical levels.
    var warning =
        parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING)
            .getDouble();
    var critical =
        parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL)
            .getDouble();

    // The result stays UNKNOWN when the list is empty. Since the padded query adds a placeholder
    // for a partial start, the first entry may be that placeholder.
    var anomalyAlarmLevel = AnomalyAlarmLevel.UNKNOWN; // default when there is no data

    // The padded overload is used here, so the first element reflects the requested start rather
    // than the first stored hour.
    for (AnomalyData anomalyData : anomalyDao.getHourlyAnomalyData(databaseId, startTime, endTime)) {
      anomalyAlarmLevel = AnomalyDataUtils.getAnomalyAlarmLevel(anomalyData, warning, critical);
      break; // only the first anomaly data is used
    }
    return anomalyAlarmLevel;
  }

  /**
   * Gets individual anomaly statuses for each hour of anomaly data for the given interval.
   *
   * @param databaseId the id of the database associated with the anomaly data
   * @param interval a {@link ZonedInterval} time range
   * @return a {@link Map} of {@link ZonedDateTime} to {@link AnomalyAlarmLevel}
   */
  @Override
  public Map<ZonedDateTime, AnomalyAlarmLevel> getAnomalyStatusByTime(Integer databaseId,
                                                                      ZonedInterval interval) {
    var warning =
        parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING)
            .getDouble();
    var critical =
        parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL)
            .getDouble();

    // The unpadded query is used, so keys are stored hours only. toMap throws on a duplicate time,
    // and ORDER BY D keeps each database's hours distinct only if D is unique per database.
    return anomalyDao.getHourlyAnomalyDataOnly(
            databaseId, interval.getStartTime(), interval.getEndTime())
        .stream()
        .collect(Collectors.toMap(
            anomalyData -> DateTimeUtils.zdtFromMillis(anomalyData.getTime()),
            anomalyData -> AnomalyDataUtils.getAnomalyAlarmLevel(anomalyData, warning, critical)));
  }

  /**
   * Checks if the specified database has anomaly predictions.
   *
   * @param databaseId the ID of the database
   * @return true if the database has anomaly predictions, false otherwise
   */
  @Override
  public boolean hasAnomalyPredictions(Integer databaseId) {
    return anomalyDao.hasAnomalyPredictions(databaseId);
  }

}
