package com.zaltadex.iwc.charts.metrics.attributes;

/**
 * The chart colour and style names of one metric, e.g.
 * <code>&lt;metric metricName="CPU Utilization" color="darkBlue" style="linesAndMarkers"/&gt;</code>;
 * built by the digester through the setters. The names are resolved by
 * {@link MetricChartAttributesContainer}.
 */
public class MetricChartAttributes
{
	/**
	 * All three values stay null until the digester sets them; the container resolves the colour
	 * and style names into paints and styles.
	 */
	private String metricName;
	
	private String color;
	
	private String style;
	
	public String getMetricName()
	{
		return metricName;
	}
	
	public void setMetricName(String metricName)
	{
		this.metricName = metricName;
	}
	
	public String getColor()
	{
		return color;
	}
	
	public void setColor(String color)
	{
		this.color = color;
	}
	
	public String getStyle()
	{
		return style;
	}
	
	public void setStyle(String style)
	{
		this.style = style;
	}
}
