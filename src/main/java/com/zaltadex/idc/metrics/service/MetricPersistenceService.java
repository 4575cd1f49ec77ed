package com.zaltadex.idc.metrics.service;

import com.zaltadex.idc.metrics.domain.MetricData;

public interface MetricPersistenceService
{
	/**
	 * Persists metric data
	 * @param metricData
	 */
	void persist(MetricData metricData);
}
