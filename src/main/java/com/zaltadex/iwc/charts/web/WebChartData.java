/*
 * Read-only view a chart page uses: axis label, units, category labels, series names and each
 * series' values.
 */
package com.zaltadex.iwc.charts.web;

import java.util.Collection;

/**
 * <p>Interface used to provide chart data.</p>
 *
 */
public interface WebChartData {
	
	public String getValueAxisLabel();
	
	public String getDataUnits();

	public Collection<String> getCategories();

	public Collection<String> getSeries();
	
	public Double[] getSeriesData(String series);
}
