package com.zaltadex.iwc.metrics.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricBaselineHourCalculation;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;

import java.util.List;

public interface MetricsDataDao extends RepositoryAccessingDao {

	/******************************* Metrics Data*****************************************/
	MetricDataPoint[] getMetricsDetailData(MonitoredDatabase database, Long id, long startTime, long endTime);

	/**
	 * When includeLastPeriod is true, the part of the range after the last stored ten-minute row is
	 * added from detail data.
	 */
	MetricDataPoint[] getMetricsTenMinuteData(MonitoredDatabase database, Long id, long startTime, long endTime, boolean includeLastPeriod);

	MetricDataPoint[] getMetricsHourlyData(MonitoredDatabase database, Long id, long startTime, long endTime, boolean includeLastPeriod);

	MetricDataPoint[] getMetricsDailyData(MonitoredDatabase database, Long id, long startTime, long endTime);

	MetricDataPoint[] getLatestValue(Integer databaseId, Long id, long startTime, long endTime);

	/**
	 * Overload without a time range, for the latest value at any time.
	 */
	MetricDataPoint[] getLatestValue(Integer databaseId, Long targetId);
	
	/******************************* Metrics Baseline Data*****************************************/

	MetricBaselineDataSet getMetricsBaselineHourlyData(MonitoredDatabase database, MetricInstance metricInstance, MetricResolution metricResolution, MetricBaselineHourCalculation baselineHourCalculation, int baselinePercentile, int dayOfTheWeek, List<Integer> hours, long baselineStartTime, long baselineEndTime);

	/**
	 * Returns a boxed Long, leaving room for a null result.
	 */
	Long getMetricsID(Integer databaseId, MetricName metricName);

	/**
	 * errorNotFatal marks whether a failed delete is only logged instead of thrown.
	 */
	void deleteMetric(MetricName metricName, boolean errorNotFatal);	
}
