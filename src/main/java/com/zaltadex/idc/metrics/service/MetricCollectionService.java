package com.zaltadex.idc.metrics.service;

import com.zaltadex.idc.metrics.domain.MetricCollectionProperties;

public interface MetricCollectionService
{
	/**
	 * Collects metric data using the given collection properties.
	 */
	void collectMetricData(MetricCollectionProperties collectionProperties);
}
