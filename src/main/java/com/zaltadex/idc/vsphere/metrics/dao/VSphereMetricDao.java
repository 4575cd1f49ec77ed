package com.zaltadex.idc.vsphere.metrics.dao;

import com.zaltadex.idc.vsphere.metrics.domain.VSphereMetric;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object for persisting of <code>VSphereMetric</code> objects
 * into the SQL repository
 */
public interface VSphereMetricDao extends RepositoryAccessingDao {

  /**
   * Returns a map of all configured metrics
   * @return The map of configured metrics
   */
  public Map<String, Long> getMetrics();

  /**
   * Inserts an array of <code>VSphereMetric</code>-based objects into
   * the repository
   * @param metrics An array of <code>VSphereMetric</code> objects
   * which may contain subclasses of <code>VSphereMetric</code>
   * @return An array that contains the data point identifiers
   * of the inserted data
   */
  public Long[] insertMetrics(VSphereMetric[] metrics);

  /**
   * Returns the latest value collected for the specified metric and device, within the optional time bounds
   * @param entityId The entity id
   * @param metricId The metric id
   * @param deviceId The device id
   * @param startTime The lower time bound, or null for none
   * @param endTime The upper time bound, or null for none
   * @return A <code>MetricDataPoint</code> object populated with the latest available data point
   * or null if the data point cannot be found.
   */
  public MetricDataPoint getLatestValue(Long entityId, Long metricId, Long deviceId, Long startTime, Long endTime);

  /**
   * Returns all "raw", detailed metric data for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   * @see com.zaltadex.iwc.metrics.domain.MetricType#AvailableTypes#DETAIL
   */
  public MetricDataPoint[] getMetricsDetailData(Long entityId, Long metricId, long startTime, long endTime);

  /**
   * Returns all "raw", detailed metric data for the specified entity and device
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param deviceId Only return data for the specified device id
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   * @see com.zaltadex.iwc.metrics.domain.MetricType#AvailableTypes#DETAIL
   */
  public MetricDataPoint[] getMetricsDetailData(Long entityId, Long metricId, Long deviceId, long startTime, long endTime);


  /**
   * Returns all metric detail data for all devices for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return Returns a map of detail data point lists, keyed by device identifier
   */

  public Map<Long, List<MetricDataPoint>> getMetricsDetailDataForDevices(Long entityId, Long metricId, long startTime, long endTime);


  /**
   * Returns all ten-minute summarized metric data for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   * @see com.zaltadex.iwc.metrics.domain.MetricType#AvailableTypes#MIN10
   */
  public MetricDataPoint[] getMetricsTenMinuteData(Long entityId, Long metricId, long startTime, long endTime);

  /**
   * Returns all ten-minute summarized metric data for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param deviceId Only return data for the specified device id
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   * @see com.zaltadex.iwc.metrics.domain.MetricType#AvailableTypes#MIN10
   */
  public MetricDataPoint[] getMetricsTenMinuteData(Long entityId, Long metricId, Long deviceId, long startTime, long endTime);

  /**
   * Returns all hourly summarized metric data for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   * @see com.zaltadex.iwc.metrics.domain.MetricType#AvailableTypes#HOUR
   */
  public MetricDataPoint[] getMetricsHourlyData(Long entityId, Long metricId, long startTime, long endTime);

  /**
   * Returns all hourly summarized metric data for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param deviceId Only return data for the specified device id
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   * @see com.zaltadex.iwc.metrics.domain.MetricType#AvailableTypes#HOUR
   */
  public MetricDataPoint[] getMetricsHourlyData(Long entityId, Long metricId, Long deviceId, long startTime, long endTime);

  /**
   * Returns all daily summarized metric data for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   */
  public MetricDataPoint[] getMetricsDailyData(Long entityId, Long metricId, long startTime, long endTime);

  /**
   * Returns all daily summarized metric data for the specified entity
   * that occurred between <code>startTime</code> and <code>endTime</code>.
   *
   * @param entityId The entity for which to return data
   * @param metricId The metric for which to return data
   * @param deviceId Only return data for the specified device id
   * @param startTime The start time of the data points
   * @param endTime The end time of the data points
   * @return An array of data points that occurred during the specified range.
   */
  public MetricDataPoint[] getMetricsDailyData(Long entityId, Long metricId, Long deviceId, long startTime, long endTime);

  /**
   * Returns the unique metric id for the specified metric name
   * @param metricName A metric name such as CPU_PERCENT_USED
   * @return The metric id or null if the metric isn't found
   */
  public Long getMetricID(String metricName);

  /**
   * Returns the oldest metric found in the detail table
   * @return The oldest timestamp in the detail table
   */
  public Timestamp getMinTimestampFromMetricDetail(long entityId);

  /**
   * Returns the oldest metric found in the 10 minute table
   * @return The oldest timestamp in the 10 minute table
   */
  public Timestamp getMinTimestampFromMetricTenMinute(long entityId);

  /**
   * Returns the newest metric found in the 10 minute table
   * @return The newest timestamp in the 10 minute table
   */
  public Timestamp getMaxTimestampFromMetricTenMinute(long entityId);

  /**
   * Returns the oldest metric found in the hourly table
   * @return The oldest timestamp in the hourly table
   */
  public Timestamp getMinTimestampFromMetricHour(long entityId);

  /**
   * Returns the newest metric found in the hourly table
   * @return The newest timestamp in the hourly table
   */
  public Timestamp getMaxTimestampFromMetricHour(long entityId);

  /**
   * Returns the newest metric found in the daily table
   * @return The newest timestamp in the daily table
   */
  public Timestamp getMaxTimestampFromMetricDay(long entityId);

  /**
   * Summarizes 10-minute data based on data from the detail table and summarization period time
   * @param summarizationPeriodTime The start of the summarized period (inclusive), also stamped on the summarized rows
   * @param endTs The time up to which the summarization should take place (inclusive)
   * @return The number of records summarized in this step
   */
  public int summarizeSingleTenMinutes(Long entityId, Timestamp summarizationPeriodTime, Timestamp endTs);

  /**
   * Summarizes hourly data based on data from the 10-minute table and summarization period time
   * @param summarizationPeriodTime The start of the summarized period (inclusive), also stamped on the summarized rows
   * @param endTs The time up to which the summarization should take place (inclusive)
   * @return The number of records summarized in this step
   */
  public int summarizeSingleHour(Long entityId, Timestamp summarizationPeriodTime, Timestamp endTs);

  /**
   * Summarizes daily data based on data from the hourly table and summarization period time
   * @param summarizationPeriodTime The start of the summarized period (inclusive), also stamped on the summarized rows
   * @param endTs The time up to which the summarization should take place (inclusive)
   * @return The number of records summarized in this step
   */
  public int summarizeSingleDay(Long entityId, Timestamp summarizationPeriodTime, Timestamp endTs);

  /**
   * Deletes all metric data (for all metric tables) associated with the specified entity id
   * @param entityId The id of the entity for which to delete all metric data
   */
  public void deleteMetricTables(Long entityId);

}
