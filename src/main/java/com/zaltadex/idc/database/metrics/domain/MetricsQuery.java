package com.zaltadex.idc.database.metrics.domain;

import com.zaltadex.ignite.common.database.MonitoredDatabasePropertyProvider;
import com.zaltadex.iwc.metrics.domain.MetricName;

import java.util.Date;
import java.util.List;

public interface MetricsQuery extends Cloneable {
    
    boolean supportsDatabase(MonitoredDatabasePropertyProvider databasePropertyProvider);
    
    List<SupportedDatabase> getSupportedDatabases();
    
    MetricsQueryType getQueryType();

    /** Get the target database that the query is executed under */
    MetricsQueryTarget getQueryTarget();
        
    /** Unique ID generated for each query instance */
    Integer getInternalID(); 
    
    /** ID that is used in the metrics tables */
    Long getQueryID();
    
    /** Frequency is scheduled in seconds between subsequent commands */
    int getFrequency();
    
    /** Query timeout in seconds **/
    int getQueryTimeout();
    
    /** Start Delay is number of seconds to wait before the first collection time */
    int getStartDelay();
    
    String getBranch();
    
    /** Name which should be used to construct the metrics name when publishing metrics values */
    String getName();
    
    /** Get Metrics Names
     * 
     * @return MetricNames relating to each value of the result set
     */
    String[] getNames();
    
    MetricName getMetricsName();
    
    MetricName[] getMetricsNames();
    
    /**
     * dbName selects the per-database DB2 data source when one is in use.
     */
    MetricsResult[] doExecute(MetricsContext context, Date timeToCollect, String dbName) throws Exception;

}
