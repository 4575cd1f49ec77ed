/*
 * Event that carries the MetricData just persisted, with the publishing object as its source. The
 * entity accessor reads through to that data, so it needs a non-null MetricData.
 */
package com.zaltadex.idc.metrics.events;

import com.zaltadex.idc.domain.MonitoredEntity;
import com.zaltadex.idc.metrics.domain.MetricData;

import java.util.EventObject;

public class MetricDataPersistedEvent extends EventObject
{

	private static final long serialVersionUID = 2134827366943480052L;
	private MetricData metricData;
	
	public MetricDataPersistedEvent(Object source, MetricData metricData)
	{
		super(source);
		this.metricData = metricData;
	}

	public MonitoredEntity getEntity()
	{
		return metricData.getMonitoredEntity();
	}

	public MetricData getMetricData()
	{
		return metricData;
	}
	
	
}
