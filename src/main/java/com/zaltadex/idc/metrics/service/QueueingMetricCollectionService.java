/*
 * Template for collectors: subclasses supply queryData, and the final collectMetricData queues its
 * result for later persistence instead of writing it directly.
 */
package com.zaltadex.idc.metrics.service;

import com.zaltadex.idc.metrics.domain.MetricCollectionProperties;
import com.zaltadex.idc.metrics.domain.MetricData;
import com.zaltadex.idc.metrics.queue.MetricDataQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueueingMetricCollectionService implements MetricCollectionService{
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	private MetricDataQueue dataQueue;
	
	public void setMetricDataQueue(MetricDataQueue queue){
		dataQueue = queue;
	}
	
	public final void collectMetricData(MetricCollectionProperties properties) {
		MetricData metricData = queryData(properties);
		// A null result is not queued. SimpleMetricDataQueue also drops data that has no sample
		// times.
		if(metricData != null){
			dataQueue.add(metricData);
		}
	}
	
	protected abstract MetricData queryData(MetricCollectionProperties properties);

}
