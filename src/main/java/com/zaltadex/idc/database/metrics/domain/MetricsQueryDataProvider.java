package com.zaltadex.idc.database.metrics.domain;

import java.util.Map;

public interface MetricsQueryDataProvider {
    /**
     * Execute the query
     * 
     * @param queryTimeout provided in seconds
     * @return Map containing Columns -> Values
     */
    Map<String, String> executeQuery(MetricsContext context, int queryTimeout) throws Exception;
    
    /**
     * Add sql.
     */
    void addSQL(String sql);
    
    /**
     * Get the sql.  This can be used for logging and error messages.
     */
    String getSql(MetricsContext context);
    
}
