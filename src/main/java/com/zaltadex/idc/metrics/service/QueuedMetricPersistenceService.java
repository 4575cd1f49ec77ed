/*
 * Drains the shared queue and persists its contents grouped by monitored entity, so several queued
 * collections for one entity become one batch insert. Each inherited persist call handles its own
 * failure logging and listener notification.
 */
package com.zaltadex.idc.metrics.service;

import com.zaltadex.idc.domain.MonitoredEntity;
import com.zaltadex.idc.metrics.domain.MetricData;
import com.zaltadex.idc.metrics.queue.MetricDataQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueuedMetricPersistenceService extends MetricPersistenceServiceImpl {
	
	private MetricDataQueue dataQueue;
	
	public void setMetricDataQueue(MetricDataQueue dataQueue){
		this.dataQueue = dataQueue;
	}
	
	public void persist() {
		List list = dataQueue.removeAll();

		// merge the queued metric data per MonitoredEntity so each entity is persisted once
		
		if (list != null && !list.isEmpty()) {
			// Grouping relies on MonitoredEntity equals and hashCode, so two equal entities share
			// one merged MetricData.
			Map<MonitoredEntity, MetricData> map = new HashMap<MonitoredEntity, MetricData>();

			for (int i = 0; i < list.size(); i++) {
				MetricData metricData = (MetricData) list.get(i);
				MonitoredEntity entity = metricData.getMonitoredEntity();
				MetricData metricDataNormalized = map.get(entity);

				if (metricDataNormalized == null) {
					metricDataNormalized = new MetricData(entity);
					map.put(entity, metricDataNormalized);
				}
				// Merging into a fresh MetricData copies the points into new lists, so points from
				// different queued items with the same sample time end up in one list.
				metricDataNormalized.mergeData(metricData);
			}
			for (MetricData m : map.values()) {
				persist(m);
			}
		}
	}
	
}
