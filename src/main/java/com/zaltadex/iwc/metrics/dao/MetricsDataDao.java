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
	MetricDataPoint[] getMetricsDetailData(MonitoredDatabase monDb, Long p_Oid, long scnStart, long scnEnd);

	/**
	 * When skipFutureScns is true, SCNs past the present are meant to be left out of the
	 * ten-minute rollup.
	 */
	MetricDataPoint[] getMetricsTenMinuteData(MonitoredDatabase monDb, Long p_Oid, long scnStart, long scnEnd, boolean skipFutureScns);

	MetricDataPoint[] getMetricsHourlyData(MonitoredDatabase monDb, Long p_Oid, long scnStart, long scnEnd, boolean skipFutureScns);

	MetricDataPoint[] getMetricsDailyData(MonitoredDatabase monDb, Long p_Oid, long scnStart, long scnEnd);

	MetricDataPoint[] getLatestValue(Integer entityTypeId, Long oid, long scnStart, long scnEnd);

	/**
	 * Overload without an SCN range, for the latest value at any time.
	 */
	MetricDataPoint[] getLatestValue(Integer entityTypeId, Long oid);
	
	/******************************* Metrics Baseline Data*****************************************/

	MetricBaselineDataSet getMetricsBaselineHourlyData(MonitoredDatabase monDb, MetricInstance metricId, MetricResolution interval, MetricBaselineHourCalculation calc, int startOffset, int endOffset, List<Integer> days, long scnStart, long scnEnd);

	/**
	 * Returns a boxed Long, leaving room for a null result.
	 */
	Long getMetricsID(Integer entityTypeId, MetricName metric);

	/**
	 * inputDelete marks whether the delete was asked for directly.
	 */
	void deleteMetric(MetricName metricName, boolean inputDelete);	
}
