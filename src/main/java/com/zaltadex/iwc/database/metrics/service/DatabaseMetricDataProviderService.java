/*
 * Declares the service for reading metric data of a monitored database. It covers data over a time
 * range, baseline sets for one metric instance, lookups of instances by name, hash or category,
 * and alarm levels over a database, a category, a list or a single instance. A matching pair
 * stores and reads a latest value: one takes database properties and a MetricsResult, the other an
 * integer database id and a metric hash.
 */
package com.zaltadex.iwc.database.metrics.service;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.metrics.domain.MetricsResult;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricBaselineDataSet;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.services.IgniteService;

import java.util.List;

public interface DatabaseMetricDataProviderService extends IgniteService {

    /**
     * Same query as the next overload, but without a MetricResolution argument; the time range is
     * given as two long values.
     */
    MetricDataResult getMetricDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance, long startTime, long endTime, boolean fetchLatest);
    
    MetricDataResult getMetricDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance, MetricResolution resolution, long startTime, long endTime, boolean fetchLatest);
    
    /**
     * Returns a baseline set rather than a data result, and takes no fetchLatest flag.
     */
    MetricBaselineDataSet getMetricBaselineDataResult(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance, MetricResolution resolution, long startTime, long endTime);

    List<String> getMetricCategories(MonitoredDatabase monitoredDatabase);

    MetricInstance getMetricInstanceByName(MonitoredDatabase monitoredDatabase, MetricName metricName);

    MetricInstance getMetricInstanceByHash(MonitoredDatabase monitoredDatabase, Long metricHash);
    
    /**
     * Differs from getMetricInstanceByHash only by asking for the default instance for the hash.
     */
    MetricInstance getDefaultMetricInstanceByHash(MonitoredDatabase monitoredDatabase, Long metricHash);

    List<MetricInstance> getMetricInstances(MonitoredDatabase monitoredDatabase);
    
    List<MetricInstance> getMetricInstances(MonitoredDatabase monitoredDatabase, String category);

    List<MetricInstance> getResourceMetricInstances(MonitoredDatabase monitoredDatabase);

    List<MetricInstance> getDashboardMetricInstances(MonitoredDatabase monitoredDatabase);

    AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase);
    
    /**
     * Counterpart of the single-argument getMetricAlarmLevel that leaves out what
     * getDashboardMetricInstances covers.
     */
    AlarmLevel getMetricAlarmLevelExcludingDashboard(MonitoredDatabase monitoredDatabase);
    
    AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, String category);
    
    /**
     * Narrows the category alarm level to a window given by two long times.
     */
    AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, String category, long startTime, long endTime);
    
    AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, List<MetricInstance> metricInstances);

    AlarmLevel getMetricAlarmLevel(MonitoredDatabase monitoredDatabase, MetricInstance metricInstance);
    
    void setLatestValue(MonitoredDatabaseProperties mdbProperty, MetricsResult result);
    
    /**
     * Reads by database id and metric hash, whereas setLatestValue takes a properties object and a
     * whole result.
     */
    MetricDataPoint getLatestValue(Integer mdbId, Long metricHash);
}
