package com.zaltadex.iwc.metrics.events;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.iwc.metrics.domain.MetricName;

/**
 * Called by the properties service so caches built from metric properties can be dropped when
 * those properties change.
 */
public interface MetricPropertyChangeListener {
	
	/**
	 * The metric for the entity has changed.
	 */
	public void metricPropertyChanged(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	
	/**
	 * The metric for ANY entity has changed.
	 */
	public void metricPropertyChanged(MonitoredEntityType entityType, MetricName metricName);
	
}
