/*
 * Holds one secondary data series for a chart: its name, the index of the chart it belongs to,
 * whether it uses its own value axis, its values and a drawing style. The constructor sets every
 * field except the style, which starts as LINES_AND_MARKERS until setChartStyle changes it.
 */
package com.zaltadex.iwc.charts.data;

import com.zaltadex.iwc.charts.ChartStyle;

public class SecondaryChartData
{
	private String name;
	
	private int chartIndex;
	
	private boolean separateAxis = true;
	
	private ChartStyle chartStyle = ChartStyle.LINES_AND_MARKERS;
	
	private Float[] values;

	public SecondaryChartData( String name, int chartIndex, boolean separateAxis, Float[] values)
	{
		this.name = name;
		this.chartIndex = chartIndex;
		this.separateAxis = separateAxis;
		this.values = values;
	}
	
	public String getName()
	{
        return name;
    }
	
	public int getChartIndex()
    {
        return chartIndex;
    }
	
	public Float[] getValues()
    {
        return values;
    }
	
	public boolean getUseSeparateAxis()
    {
        return separateAxis;
    }
	
	public ChartStyle getChartStyle()
	{
	    return chartStyle;
	}
	
	public void setChartStyle( ChartStyle chartStyle)
	{
	    this.chartStyle = chartStyle;
	}
	
}
