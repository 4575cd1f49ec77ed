package com.zaltadex.idc.database.metrics.domain;

import com.zaltadex.idc.database.metrics.domain.queries.DeltaCalculationMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.DynamicSingleValueMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.KeyedDeltaCalculationMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.MappedValuesMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.MultiValueMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.RowBasedMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.SingleValueMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.TimedMetricsQuery;
import com.zaltadex.idc.database.metrics.domain.queries.WaitTimeMetricsQuery;

public enum MetricsQueryType {

    /**
     * Each type stores the fully qualified name of its implementing class. Renaming or moving a
     * class changes the stored name.
     */
    SINGLE_VALUE(SingleValueMetricsQuery.class.getName()),
    
    SINGLE_VALUE_DYNAMIC_SQL(DynamicSingleValueMetricsQuery.class.getName()),  
       
    MULTI_VALUE(MultiValueMetricsQuery.class.getName()),
    
    WAIT_TIME(WaitTimeMetricsQuery.class.getName()),
    
    // executes a query and interprets the first two columns of the result set as being key value pairs, 
    // leading to the creation of multiple metrics per metric name
    MAPPED_VALUES(MappedValuesMetricsQuery.class.getName()),
    
    // metric names may contain multiple metrics and includes a Delta Calculation over MetricsContext (or Cluster)
    DELTA_CALCULATION(DeltaCalculationMetricsQuery.class.getName()),
    
    /**
     * KEYED_DELTA_CALCULATION, ROW_BASED and TIMED map the same way. The class chosen must extend
     * the query types that the loader expects.
     */
    KEYED_DELTA_CALCULATION(KeyedDeltaCalculationMetricsQuery.class.getName()),
    
    ROW_BASED(RowBasedMetricsQuery.class.getName()),
    
    TIMED(TimedMetricsQuery.class.getName())
    
    ;
    
    private final String queryClassName;
    
    MetricsQueryType(String queryClassName) {
        this.queryClassName = queryClassName;
    }
   
    public String getQueryClassName() {
        return queryClassName;
    }
}
