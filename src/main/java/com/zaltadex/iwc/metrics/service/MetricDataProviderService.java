package com.zaltadex.iwc.metrics.service;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.services.IgniteService;
import com.zaltadex.iwc.waittime.meter.DatabaseMeterGroup;

public interface MetricDataProviderService extends IgniteService {

	/**
	 * Get the category names for the database.
	 */
	public String[] getMetricCategories(MonitoredDatabase database);
	
	/**
	 * Returns an array of metric property beans for each metric defined for the database. 
	 * The beans will define everything about the metric including name, category, units, etc.
	 * 
	 * @param database the targeted database
	 * @return the metric instances for the database
	 */
	MetricInstance[] getMetricProperties(MonitoredDatabase database);
	
	/**
	 * Returns a list of metric property beans based on the culture data needed to display the data within
	 * the Title Text for the portlet and for the metric graph Legend text.
	 * 
	 * @param database the targeted database
	 * @param ordered whether the metric instances should be sorted; otherwise they keep provider order
	 */
	MetricInstance[] getMetricProperties(MonitoredDatabase database, boolean ordered);
	
	/**
	 * Returns an array of metric property beans for each metric defined for the database and 
	 * associated with the category. The beans will define everything about the metric including 
	 * name, category, units, etc.
	 * 
	 * @param database the targeted database
	 * @param category the category a client wants to filter
	 * @return the metric instances for the database in the category
	 */
	MetricInstance[] getMetricProperties(MonitoredDatabase database, String category);
	
	/**
	 * Returns a list of metric property beans based on the culture data needed to display the data within
	 * the Title Text for the portlet and for the metric graph Legend text.
	 * 
	 * @param database the targeted database
	 * @param category the category a client wants to filter 
	 * @param ordered whether the metric instances should be sorted; otherwise they keep provider order
	 */
	MetricInstance[] getMetricProperties(MonitoredDatabase database, String category, boolean ordered);
	
	/**
	 * Returns a list of metric objects based on what is needed to display to the Dashboard portlet.
	 * 
	 * @param database the database monitored for dashboard data
	 * @param product the product for which the data should be retrieved
	 * @return all metric instances for the dashboard
	 */
	MetricInstance[] getDashboardMetricProperties(MonitoredDatabase database, IgniteProduct product);
	
	/**
	 * Returns a list of metric objects based on what is needed to display to the Dashboard portlet.
	 * 
	 * @param database the database monitored for dashboard data
	 * @param product the product for which the data should be retrieved
	 * @param endTime the time at which the virtual machine's host is looked up
	 * @return all metric instances for the dashboard
	 */
	MetricInstance[] getDashboardMetricProperties(MonitoredDatabase database, IgniteProduct product, long endTime);
	
	
	/**
	 * @param database the database to lookup
	 * @return all metric instances for resources portlet
	 */
	MetricInstance[] getResourcesMetricProperties(MonitoredDatabase database);
	
	/**
	 * Find the metric instance given the database instance ID and metric name hash.
	 * 
	 * @param database
	 * @param databaseInstanceId the database instance to use when looking up the instance
	 * @param metricNameHash
	 * @return null if not found
	 */
	MetricInstance getMetricPropertiesByHash(MonitoredDatabase database, Long databaseInstanceId, Long metricNameHash);   
	
	/**
	 * Find the metric instance given the database and metric name hash.
	 * 
	 * @param database
	 * @param metricHash
	 * @return null if not found
	 */
    MetricInstance getMetricPropertiesByHash(MonitoredDatabase database, Long metricHash);
	
	/**
	 * Find the default metric instance given the metric name hash.
	 * 
	 * @param database
	 * @param metricHash
	 * @return null if not found
	 */
	MetricInstance getDefaultMetricPropertiesByHash(MonitoredDatabase database, Long metricHash);
	
	/**
	 * @param database
	 * @param productType
	 * @return the worst alarm level defined for metrics of the product
	 */
	AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, IgniteProduct productType);
	
	/**
	 * @param database
	 * @param metricCategory
	 * @param productType
	 * @return the worst alarm level defined for the metric category
	 */
	AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, String metricCategory, IgniteProduct productType);
	
	/**
	 * @param database
	 * @param metricCategory
	 * @param productType
	 * @param fromDate
	 * @param toDate
	 * @return the worst alarm level for data points returned across the metrics in the category
	 */
	AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, String metricCategory, IgniteProduct productType, long fromDate, long toDate);
	
	/**
	 * @param database
	 * @param productType
	 * @return the worst alarm level defined for metrics graphed excluding any metrics graphed on the dashboard
	 */
	AlarmLevel getMetricAlarmLevelExcludingDashboard(MonitoredDatabase database, IgniteProduct productType);
	
	/**
	 * Returns a collection of metric data points for the metric in the range provided.
	 * 
	 * @param metricName the metric in question
	 * @param fromDate the date in milliseconds since 1970 on the millisecond boundary of the start date
	 * @param toDate the date in milliseconds contains since 1970 on the millisecond boundary of the end date
	 * @param fetchLatest whether the latest collected value is also fetched and added when it is newer than the
	 * last data point in the range
	 * @return a collection of metric data points for this metric and within the range specified
	 */
	MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricName metricName, MetricSource metricSource, 
			long fromDate, long toDate, boolean fetchLatest);
	
	/**
	 * Returns a collection of metric data points for the metric in the range provided.
	 * 
	 * @param metricName the metric in question
	 * @param metricResolution
	 * @param fromDate the date in milliseconds since 1970 on the millisecond boundary of the start date
	 * @param toDate the date in milliseconds contains since 1970 on the millisecond boundary of the end date
	 * @param fetchLatest whether the latest collected value is also fetched and added when it is newer than the
	 * last data point in the range
	 * @return a collection of metric data points for this metric and within the range specified
	 */
	MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricName metricName, MetricSource metricSource, MetricResolution metricResolution,
			long fromDate, long toDate, boolean fetchLatest);

	
	/**
	 * Returns a collection of metric data points for the metric instance in the range provided.
	 * 
	 * @param metricInstance the metric instance in question
	 * @param fromDate the date in milliseconds since 1970 on the millisecond boundary of the start date
	 * @param toDate the date in milliseconds contains since 1970 on the millisecond boundary of the end date
	 * @param fetchLatest whether the latest collected value is also fetched and added when it is newer than the
	 * last data point in the range
	 * @return a collection of metric data points for this metric and within the range specified
	 */
	MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricInstance metricInstance,
				long fromDate, long toDate, boolean fetchLatest);

	
	/**
	 * Returns a collection of metric data points for the metric instance in the range provided.
	 * 
	 * @param metricInstance the metric instance in question
	 * @param metricResolution
	 * @param fromDate the date in milliseconds since 1970 on the millisecond boundary of the start date
	 * @param toDate the date in milliseconds contains since 1970 on the millisecond boundary of the end date
	 * @param fetchLatest whether the latest collected value is also fetched and added when it is newer than the
	 * last data point in the range
	 * @return a collection of metric data points for this metric and within the range specified
	 */
	MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricInstance metricInstance, MetricResolution metricResolution,
				long fromDate, long toDate, boolean fetchLatest);	
	
	/**
	 * Returns a collection of metric data points for the metric instance in the range provided.
	 * 
	 * @param metricInstance the metric instance in question
	 * @param instanceId the ID of the metric instance to query for
	 * @param fromDate the date in milliseconds since 1970 on the millisecond boundary of the start date
	 * @param toDate the date in milliseconds contains since 1970 on the millisecond boundary of the end date
	 * @param fetchLatest whether the latest collected value is also fetched and added when it is newer than the
	 * last data point in the range
	 * @return a collection of metric data points for this metric and within the range specified
	 */
	MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricInstance metricInstance, Long instanceId,
			long fromDate, long toDate, boolean fetchLatest);
	
	/**
	 * Returns a collection of metric data points for the metric instance in the range provided.
	 * 
	 * @param metricInstance the metric instance in question
	 * @param instanceId the ID of the metric instance to query for
	 * @param metricResolution
	 * @param fromDate the date in milliseconds since 1970 on the millisecond boundary of the start date
	 * @param toDate the date in milliseconds contains since 1970 on the millisecond boundary of the end date
	 * @param fetchLatest whether the latest collected value is also fetched and added when it is newer than the
	 * last data point in the range
	 * @return a collection of metric data points for this metric and within the range specified
	 */
	MetricDataResult getMetricDataResult(MonitoredDatabase database, MetricInstance metricInstance, Long instanceId, MetricResolution metricResolution, long fromDate, 
			long toDate, boolean fetchLatest);
	
	
	/**
	 * Get bucketized data for a metric for baselining with a range of fromDate to toDate
	 * 
	 * @param metricInstance
	 */
	public MetricBaselineDataSet getMetricBaselineDataResult(MonitoredDatabase database, MetricInstance metricInstance, MetricResolution bucketSize, long fromDate, long toDate);
		
	/**
	 * Returns the latest value for the metric.
	 * 
	 * @param metricName the metric in question
	 * @return the latest metric data point for this metric
	 */
	MetricDataPoint getLatestValue(MonitoredDatabase database, MetricName metricName, MetricSource metricSource, boolean ignoreSessionData);
	
	/**
	 * Get the DatabaseMeterGroup with the specified ID
	 * 
	 * @param id
	 */
	DatabaseMeterGroup getDatabaseMeterGroup(int id);
	
}
