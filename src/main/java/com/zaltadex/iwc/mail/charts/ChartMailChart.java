/*
 * Wraps one chart for a mail. It is built either from a report, taking that report's chart
 * properties, or from chart properties alone, and is later given its rendered data through
 * addChartData.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.reports.Report;

public class ChartMailChart
{
	private Report report;
	private ChartProperties chartProperties;
	private ChartMailChartData chartData;

	public ChartMailChart(Report report)
	{
		this.report = report;
		this.chartProperties = report.getChartProperties();
	}

	public ChartMailChart(ChartProperties chartProperties)
	{
		this.chartProperties = chartProperties;
	}
	
	public boolean isReport()
	{
		// True only for the report constructor; the properties constructor leaves report null.
		return ( this.report != null );
	}

	public Report getReport()
	{
		return this.report;
	}

	public ChartProperties getChartProperties()
	{
		return this.chartProperties;
	}
	
	public void addChartData(ChartMailChartData chartData)
	{
		this.chartData = chartData;
	}
	
	public ChartMailChartData getChartData()
	{
		return this.chartData;
	}
}
