/*
 * Holds the metric charts for one database and time range in a chart mail. The constructor
 * registers each metric with no data. getMetricChartPropertiesList turns the metrics into chart
 * requests, and addMetricChartResult stores each rendered image against its metric. The
 * insertion-ordered map keeps the metrics in constructor order throughout.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.charts.metrics.MetricMailChartProperties;
import com.zaltadex.iwc.charts.metrics.SingleMetricChartResult;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ChartMailMetricsData
{
	private MonitoredDatabase database;
	private long startTime;
	private long endTime;
	private boolean showBaselines;

	/**
	 * Values stay null until a result is added for that metric, so getMetricChartData can return
	 * null entries.
	 */
	private Map<MetricInstance, MailChartData> metricDataMap = new LinkedHashMap<MetricInstance, MailChartData>();

	public ChartMailMetricsData( MonitoredDatabase database, List<MetricInstance> metricInstances, long startTime, long endTime, boolean showBaselines )
	{
		this.database = database;
		this.startTime = startTime;
		this.endTime = endTime;
		this.showBaselines = showBaselines;
		
		for (MetricInstance metricInstance : metricInstances )
		{
			// A metric equal to an earlier one collapses into that entry, so getMetricCount can be
			// below the list size.
			this.metricDataMap.put( metricInstance, null );
		}
	}

	public MonitoredDatabase getDatabase()
	{
		return this.database;
	}

	public long getStartTime()
	{
		return this.startTime;
	}

	public long getEndTime()
	{
		return this.endTime;
	}

	public boolean getShowBaselines()
	{
		return this.showBaselines;
	}

	public int getMetricCount()
	{
		return this.metricDataMap.size();
	}

	public Collection<MetricInstance> getMetrics()
	{
		return this.metricDataMap.keySet();
	}

	public List<MetricMailChartProperties> getMetricChartPropertiesList()
	{
		List<MetricMailChartProperties> chartPropertiesList = new ArrayList<MetricMailChartProperties>();

		for (MetricInstance metricInstance : this.metricDataMap.keySet() )
		{
			MetricMailChartProperties chartProps = new MetricMailChartProperties( this.database, metricInstance, this.startTime, this.endTime, this.showBaselines );
			chartPropertiesList.add( chartProps );
		}

		return chartPropertiesList;
	}

	public void addMetricChartResult( MetricInstance metric, SingleMetricChartResult chartResult )
	{
		MailChartData chartData = new MailChartData();

		metric.getDisplayName();
		// Spaces become underscores in the chart name, so CPU Usage gives CPU_Usage.
		String chartName = metric.getName().replaceAll(" ", "_");

		chartData.setChartFilePathAndName( chartResult.getImageFilePath(), chartName );
		chartData.setChartSize( chartResult.getImageHeight(), chartResult.getImageWidth() );

		// Replacing the value of an existing key keeps its position; a metric not registered in
		// the constructor is appended at the end.
		this.metricDataMap.put( metric, chartData );
	}
	
	public List<MailChartData> getMetricChartData()
	{
		// Returns a copy in metric order, so changing the list leaves the map unchanged.
		return new ArrayList<MailChartData>(this.metricDataMap.values());
	}
}
