/*
 * Holds named colors, named styles and per-metric attribute entries, and resolves a metric name to
 * a Paint and a ChartStyle. Each lookup goes metric name to attribute entry to color or style name
 * to value, and falls back to a default at any missing step. The defaults are resolved lazily from
 * a configured name and cached until that name is set again. Colors and attributes are added one
 * at a time; the style table is fixed in the constructor.
 */
package com.zaltadex.iwc.charts.metrics.attributes;

import com.zaltadex.iwc.charts.ChartStyle;

import java.awt.Color;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

public class MetricChartAttributesContainer
{
	/**
	 * Last-resort color, used when no default color name is set or the name is not in colorMap.
	 */
	private static final Paint DEFAULT_COLOR = new Color(0,0,150);
	
	private static final ChartStyle DEFAULT_STYLE = ChartStyle.LINES_AND_MARKERS;
	
	private Map<String, Paint> colorMap = new HashMap<String, Paint>();
	
	private String defaultColorName = null;
	
	private Paint defaultColor = null;
	
	private Map<String, ChartStyle> styleMap = new HashMap<String, ChartStyle>();
	
	private String defaultStyleName = null;
	
	private ChartStyle defaultStyle = null;
	
	private Map<String, MetricChartAttributes> attributeMap = new HashMap<String, MetricChartAttributes>();
	
	public MetricChartAttributesContainer()
	{
		// These keys are the only style names a metric entry or the default style name can resolve
		// to; any other name falls back to the default style.
		styleMap.put("linesAndMarkers", ChartStyle.LINES_AND_MARKERS);
		styleMap.put("stackedBars", ChartStyle.STACKED_BARS);
		styleMap.put("nonStackedBars", ChartStyle.NONSTACKED_BARS);
		styleMap.put("linesOnly", ChartStyle.LINES_ONLY);
		styleMap.put("markersOnly", ChartStyle.MARKERS_ONLY);
		styleMap.put("shadedArea", ChartStyle.SHADED_AREA);
	}
	
	public void addColor(MetricChartColor color)
	{
		colorMap.put(color.getName(), color.getPaint());
	}
	
	Map<String, Paint> getColorMap()
	{
		return colorMap;
	}
	
	/**
	 * Resolves once and caches: for example, with defaultColorName "red" and no "red" entry in
	 * colorMap, DEFAULT_COLOR is cached and returned until setDefaultColorName clears the cache.
	 */
	private Paint getDefaultColor()
	{
		if (defaultColor == null)
		{
			defaultColor = colorMap.get(defaultColorName);
			
			if (defaultColor == null)
				defaultColor = DEFAULT_COLOR;
		}
		
		return defaultColor;
	}
	public String getDefaultColorName()
	{
		return defaultColorName;
	}
	
	public void setDefaultColorName(String defaultColorName)
	{
		// A null name leaves the previous name in place, but the cached color is still cleared, so
		// the next lookup re-resolves it from the current name.
		if (defaultColorName != null)
			this.defaultColorName = defaultColorName;
		
		// Reset these so that we look up by name if we need to get them again
		defaultColor = null;
	}
	
	private ChartStyle getDefaultStyle()
	{
		if (defaultStyle == null)
		{
			defaultStyle = styleMap.get(defaultStyleName);
			
			if (defaultStyle == null)
				defaultStyle = DEFAULT_STYLE;
		}
		
		return defaultStyle;
	}
	public String getDefaultStyleName()
	{
		return defaultStyleName;
	}
	
	public void setDefaultStyleName(String defaultStyleName)
	{
		if (defaultStyleName != null)
			this.defaultStyleName = defaultStyleName;
		
		// Reset these so that we look up by name if we need to get them again
		defaultStyle = null;
	}
	
	public void addMetricChartAttributes(MetricChartAttributes metricChartAttributes)
	{
		// Keyed by metric name, so a later entry for the same metric replaces the earlier one.
		attributeMap.put(metricChartAttributes.getMetricName(), metricChartAttributes);
	}
	
	Map<String, MetricChartAttributes> getAttributeMap()
	{
		return attributeMap;
	}
	
	/**
	 * If the metric has no entry, or its color name is not in colorMap, the lookup yields null and
	 * the default color is used instead.
	 */
	public Paint getChartColorForMetric(String metricName)
	{
		MetricChartAttributes attributes = attributeMap.get(metricName);
		
		String colorName = attributes != null ? attributes.getColor() : null;
		Paint metricColor = colorMap.get(colorName);	
		return metricColor != null ? metricColor : getDefaultColor();
	}
	
	public ChartStyle getChartStyleForMetric(String metricName)
	{
		MetricChartAttributes attributes = attributeMap.get(metricName);
		
		String styleName = attributes != null ? attributes.getStyle() : null;
		ChartStyle metricStyle = styleMap.get(styleName);	
		return metricStyle != null ? metricStyle : getDefaultStyle();
	}
}
