/*
 * Common contract for data-dimension chart types: family, numeric id, description.
 */
package com.zaltadex.iwc.charts.types;

public interface DataDimensionChart
{
	public DataDimensionChartFamily getChartFamily();
	public int getId();
	public String getDescription();
}
