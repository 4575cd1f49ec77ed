/*
 * Groups the charts shown together in a chart mail, with a name, description and link. A group is
 * built from a report group, a single report, or chart properties. Charts are stored in
 * constructor order, and addChartData fills them by that index. Optional metrics data, a blocking
 * chart and an anomaly chart each attach to one main chart through an index that the setters clamp
 * to the last chart. Two flags record whether the group came from a report group and whether it
 * counts as a report.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.charts.ChartProperties;
import com.zaltadex.iwc.reports.Report;
import com.zaltadex.iwc.reports.ReportGroup;

import java.util.ArrayList;
import java.util.List;

public class ChartMailChartGroup
{
	private String name;
	private String description;
	private String url;
	private List<ChartMailChart> charts = new ArrayList<ChartMailChart>();
	private boolean isReportGroup;
	private ChartMailMetricsData metricsData;
	/**
	 * These indexes default to 0, the first chart, until their setters run.
	 */
	private int associatedWaitTimeChartIndex = 0;
	private ChartMailChart blockingChart = null;
	private int associatedBlockingChartIndex = 0;
	private ChartMailChart anomalyChart = null;
	private int associatedAnomalyChartIndex = 0;
	private boolean isReport = false;
	
	public ChartMailChartGroup( ReportGroup reportGroup, Report[] reports, String url )
	{
		for ( Report report : reports )
		{
			this.charts.add( new ChartMailChart( report ) );
		}

		this.name = reportGroup.getName();

		// An auto-email report group that uses its default description gets an empty description
		// instead of the group's text.
		if ( reportGroup.isAutoEmailReportGroup() && reportGroup.isAutoEmailDefaultDesc() )
		{
			this.description = "";
		}
		else
		{
			this.description = reportGroup.getDescription();
		}
		
		this.url = url;
		this.isReportGroup = true;
		// Both flags are set here; the single-report constructor sets only isReport, and the
		// properties constructors leave isReportGroup false.
		this.isReport = true;
	}
	
	public ChartMailChartGroup( Report report, String url )
	{
		this.charts.add( new ChartMailChart( report ) );
		// No name or description is set, so both stay null for the single-report and
		// single-properties forms.
		this.url = url;
		this.isReport = true;
	}

	public ChartMailChartGroup( ChartProperties chartProperties, String url, boolean isReport )
	{
		this.charts.add( new ChartMailChart( chartProperties ) );
		this.url = url;
		this.isReport = isReport;
	}
	
	public ChartMailChartGroup( ChartProperties chartProperties, String url )
	{
		this.charts.add( new ChartMailChart( chartProperties ) );
		this.url = url;
	}

	public ChartMailChartGroup( ChartProperties[] chartPropertiesArray, String name, String description, String url )
	{
		for (ChartProperties chartProperties : chartPropertiesArray )
		{
			this.charts.add( new ChartMailChart( chartProperties ) );
		}
		
		this.name = name;
		this.description = description;
		this.url = url;
	}

	public void setMetricsData(ChartMailMetricsData metricsData, int associatedWaitTimeChartIndex )
	{
		this.metricsData = metricsData;
		// An index past the end is clamped to the last chart: with 3 charts, 5 becomes 2. Negative
		// values pass unchanged, and with no charts the result is -1.
		if ( associatedWaitTimeChartIndex < this.charts.size() )
		{
			this.associatedWaitTimeChartIndex = associatedWaitTimeChartIndex;
		}
		else
		{
			this.associatedWaitTimeChartIndex = this.charts.size() - 1;
		}
	}

	public ChartMailMetricsData getMetricsData()
	{
		return this.metricsData;
	}

	public int getMetricsWaitTimeChartIndex()
	{
		return this.associatedWaitTimeChartIndex;
	}
	
	public void addChartData( int chartIndex, ChartMailChartData chartData )
	{
		// chartIndex follows constructor order; an index outside the list throws
		// IndexOutOfBoundsException from the list.
		this.charts.get( chartIndex ).addChartData( chartData );
	}

	public String getName()
	{
		return this.name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public String getURL()
	{
		return this.url;
	}

	public List<ChartMailChart> getCharts()
	{
		return this.charts;
	}

	public ChartMailChart getChart(int chartIndex)
	{
		return this.charts.get( chartIndex );
	}
	
	public boolean isReportGroup()
	{
		return this.isReportGroup;
	}
	
	public boolean isReport()
	{
		return this.isReport;
	}

	public int getNumberOfCharts()
	{
		return this.charts.size();
	}
	
	public void setBlockingChart( ChartProperties blockingChartProperties, int associatedBlockingChartIndex )
	{
		// The blocking chart is built from properties only, so its isReport is false, and each
		// call replaces the previous one.
		this.blockingChart = new ChartMailChart( blockingChartProperties );
		if ( associatedBlockingChartIndex < this.charts.size() )
		{
			this.associatedBlockingChartIndex = associatedBlockingChartIndex;
		}
		else
		{
			this.associatedBlockingChartIndex = this.charts.size() - 1;
		}
	}
	
	public ChartMailChart getBlockingChart()
	{
		return this.blockingChart;
	}
	
	public void addBlockingChartData(ChartMailChartData blockingChartData)
	{
		// Data passed before setBlockingChart has run is ignored.
		if ( this.blockingChart != null )
		{
			this.blockingChart.addChartData( blockingChartData );
		}
	}
	
	public int getBlockingChartIndex()
	{
		return this.associatedBlockingChartIndex;
	}
	
	public void setAnomalyChart( ChartProperties anomalyChartProperties, int associatedAnomalyChartIndex )
	{
		// Same clamping as the blocking index: an index at or past the chart count becomes the
		// last index.
		this.anomalyChart = new ChartMailChart( anomalyChartProperties );
		if ( associatedAnomalyChartIndex < this.charts.size() )
		{
			this.associatedAnomalyChartIndex = associatedAnomalyChartIndex;
		}
		else
		{
			this.associatedAnomalyChartIndex = this.charts.size() - 1;
		}
	}
	
	public ChartMailChart getAnomalyChart()
	{
		return this.anomalyChart;
	}
	
	public void addAnomalyChartData( ChartMailChartData anomalyChartData )
	{
		if ( this.anomalyChart != null )
		{
			this.anomalyChart.addChartData( anomalyChartData );
		}
	}
	
	public int getAnomalyChartIndex()
	{
		return this.associatedAnomalyChartIndex;
	}
}
