/*
 * Contract for storing a list of metrics results as one batch insert.
 */
package com.zaltadex.idc.database.metrics.dao;

import com.zaltadex.idc.database.metrics.domain.MetricsResult;

import java.util.List;

public interface MetricsDao {

    public void insertMetricsResultBatch(List<MetricsResult> metricsResultList);
    
}
