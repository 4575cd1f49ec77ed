/*
 * Result for a multi-metric layer chart that keeps the layer chart properties and the chart data
 * it was drawn from. Its title and description come from those properties, and it reports having
 * data only when the chart data holds at least one data point.
 */
package com.zaltadex.iwc.charts.metrics;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.data.metrics.MetricLayerChartData;

public class MultipleMetricChartResult extends MetricChartResult {
	
	private MetricLayerChartProperties chartProperties;
	private MetricLayerChartData chartData;

	public MultipleMetricChartResult(String chartId, MetricLayerChartProperties chartProperties,
			MetricLayerChartData chartData, int imageWidth, int imageHeight, String filePath,
			String chartMap, String mapName) {
		super(chartId, imageWidth, imageHeight, filePath, chartMap, mapName);
		this.chartProperties = chartProperties;
		this.chartData = chartData;
	}

	public MetricLayerChartProperties getChartProperties() {
		return this.chartProperties;
	}
	
	@Override
	protected ChartAttributes getChartAttributes() {
		return this.chartProperties.getChartAttributes();
	}
	
	public MetricLayerChartData getChartData() {
		return this.chartData;
	}

	/**
	 * Zero data points, for example from an empty layer, gives false.
	 */
	@Override
	public boolean getChartHasData() {
		return (this.chartData.getNumberOfDataPoints() > 0);
	}

	@Override
	public String getChartDescription() {
		return this.chartProperties.getChartDescription();
	}
}
