/*
 * Contract for writing one entity's metric data points to storage.
 */
package com.zaltadex.idc.metrics.dao;

import com.zaltadex.idc.domain.MonitoredEntity;

import java.util.List;

public interface MetricDataPersistenceDao
{
  public void insertMetricData(MonitoredEntity entity, List metricData);
}
