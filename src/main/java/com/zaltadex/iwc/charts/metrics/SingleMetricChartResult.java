/*
 * Pairs one metric's chart data with its chart properties as a MetricChartResult. Size, chart
 * attributes and description are read from the properties object, while the metric instance and
 * the has-data answer come from the data object. The properties must be non-null when
 * constructing, because the constructor reads width and height from them before storing anything.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.data.metrics.SingleMetricChartData;
import com.zaltadex.iwc.metrics.domain.MetricInstance;

public class SingleMetricChartResult extends MetricChartResult
{
	private SingleMetricChartProperties chartProperties;
	
	private SingleMetricChartData chartData;
	
	public SingleMetricChartResult(String databaseName, SingleMetricChartProperties chartProperties, SingleMetricChartData chartData, String chartTitle, String xAxisTitle, String yAxisTitle)
	{
		super(databaseName, chartProperties.getChartAttributes().getChartSize().getWidth(), chartProperties.getChartAttributes().getChartSize().getHeight(), chartTitle, yAxisTitle, xAxisTitle);
		
		this.chartProperties = chartProperties;
		this.chartData = chartData;
	}


	public SingleMetricChartData getChartData()
	{
		return chartData;
	}
	
	public SingleMetricChartProperties getChartProperties()
	{
		return chartProperties;
	}
	
	@Override
	protected ChartAttributes getChartAttributes()
	{
		return chartProperties.getChartAttributes();
	}
	
	public MetricInstance getMetricInstance()
	{
		return chartData.getMetricInstance();
	}

	@Override
	public boolean getChartHasData()
	{
		// True only when the data holds at least one point, so a count of zero means the chart is
		// treated as empty.
		return chartData.getNumberOfDataPoints() > 0 ? true : false;
	}


	@Override
	public String getChartDescription()
	{
		return chartProperties.getChartDescription();
	}
	
	
}
