package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;
import com.zaltadex.iwc.iostats.data.IOFileDetailLatencyScoreDataSet;

import java.awt.Color;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * This is the model/view model for a normal latency vs. abnormal latency chart
 * which displays a file's overall score for a select period of time.
 * The view model is contained in the base class.
 */
@SuppressWarnings("serial")
public class FileLatencyScoreChartData extends IOFileDetailChartData
{
	private static final Color BAR_COLOR = new ChartColor(69,114,167);

	private IOFileDetailLatencyScoreDataSet dataSet;

	/**
	 * SimpleDateFormat is not thread-safe, so each chart instance holds its own formatter.
	 */
	private DateFormat tooltipDateFormat = new SimpleDateFormat("EEEE - MMMM d:  h:mma");

	
	/**
	 * Sets up the chart model/view model.
	 * 
	 * @param chartProperties
	 * @param dataSet
	 */
	public FileLatencyScoreChartData(IOFileDetailChartProperties chartProperties,
			IOFileDetailDataSet dataSet)
	{
		super(chartProperties,dataSet.getDatabaseFile());
		
		if (dataSet instanceof IOFileDetailLatencyScoreDataSet) {
			this.dataSet = (IOFileDetailLatencyScoreDataSet) dataSet;
		} else {
			throw new IllegalArgumentException("Incorrect data set [expected=" +
					IOFileDetailLatencyScoreDataSet.class.getName() + ", " +
					"actual=" + dataSet.getClass().getName() + "]"); 
		}
		
		List<TimeSeriesDataPoint> dataPoints = this.dataSet.getLatencyScoreData().getDataPoints();
		// This uses the full file name rather than the shortened one, even though the legend is
		// hidden below.
		addFileData(getFile().getName(), dataPoints, BAR_COLOR, ChartStyle.STACKED_BARS);
		
		// hide the axis and legend
		ChartAttributes chartAttributes = getChartAttributes();
		
		// hide the legend.
		chartAttributes.setShowLegend(false);
		
		// hide the axes
		chartAttributes.setShowValueAxes(false);
		
		// default to bars.
		chartAttributes.setDefaultChartStyle(ChartStyle.STACKED_BARS);
		
		// set the tooltip for the plot area with the chart title as more info.
		String title = chartAttributes.getChartTitle().getTitleText();
		StringBuilder sb = new StringBuilder();
		// The two leading '0' values and the single quotes around the HTML form a quoted argument
		// list for the plot-area tooltip. The quoting must stay balanced with the closing quote
		// appended below.
		sb.append("'0','0','<table style=text-align:left;>");
		sb.append("<tr><td style=font-weight:bold;>").append(title).append("</td></tr>");
		sb.append("<tr><td>Click Help for more information</td></tr></table>'");
		chartAttributes.setPlotAreaToolTipText(sb.toString());

		// don't show the data value in the data point tooltip.
		setShowDataValueInDataPointToolTip(false);

	}

	/**
	 * No units here.
	 */
	@Override
	protected String getValueUnitsForTooltip(int seriesIndex) {
		// An empty string rather than the inherited "milliseconds", because a score has no unit.
		return "";
	}

	/**
	 * Override to only show the start time of the bar.
	 */
	@Override
	protected DateFormat getTooltipDateFormat() {
		return tooltipDateFormat;
	}
}
