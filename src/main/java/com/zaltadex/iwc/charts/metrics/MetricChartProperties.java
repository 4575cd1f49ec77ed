/*
 * Holds the time window, event request type and live-time flag shared by all metric chart
 * properties, and passes the monitored database's repository and the database itself to the base
 * chart properties. The range set by a constructor or by setTimeRange is what getStartTime,
 * getEndTime and getDuration read, though subclasses may override the getters. Subclasses also
 * decide through isSingleMetricChart whether one metric or several are drawn.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.charts.AbstractChartProperties;
import com.zaltadex.iwc.charts.types.ChartCategory;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.events.EventRequestType;

public abstract class MetricChartProperties extends AbstractChartProperties {

	private long startTime;
	private long endTime;
	private EventRequestType eventRequest = EventRequestType.NONE;
	private boolean isLiveTime = false;
	
	/**
	 * Leaves startTime and endTime at 0 until setTimeRange is called, so getDuration returns 0
	 * until then.
	 */
	public MetricChartProperties(MonitoredDatabase database) {
		super(database.getRepository(), database);
	}
	
	public MetricChartProperties(MonitoredDatabase database, long startTime, long endTime) {
		super(database.getRepository(), database);
		this.startTime = startTime;
		this.endTime = endTime;
	}

	@Override
	public ChartCategory getChartCategory() {
		return ChartCategory.METRIC;
	}
	
	@Override
	public String getPropertyHash() {
		return "";
	}
	
	@Override
	public boolean getChartsCanBeCached() {
		return false;
	}
	
	/**
	 * Metric charts report that they cannot be cached and that any cache is overridden.
	 */
	@Override
	public boolean getOverrideCache() {
		return true;
	}
	
	public abstract boolean isSingleMetricChart();
		
	@Override
	public DataValueType getDataValueType() {
		return DataValueType.METRIC;
	}

	public void setTimeRange(long startTime, long endTime) {
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	@Override
	public long getStartTime() {
		return this.startTime;
	}
	
	@Override
	public long getEndTime() {
		return this.endTime;
	}
	
	public long getDuration() {
		return (this.getEndTime() - this.getStartTime());
	}
	
	public EventRequestType getEventRequestType() {
		return eventRequest; 
	}
	
	public void setEventRequestType(EventRequestType eventRequest) {
		this.eventRequest = eventRequest;
	}
	
	public boolean isLiveTime() {
		return isLiveTime;
	}

	public void setLiveTime(boolean isLiveTime) {
		this.isLiveTime = isLiveTime;
	}
}
