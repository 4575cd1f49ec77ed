package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.ChartTitleBuilder;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.ChartSeriesProperties;
import com.zaltadex.iwc.charts.data.TimeSeriesChartData;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;
import com.zaltadex.iwc.iostats.domain.DatabaseFile;
import com.zaltadex.iwc.utils.FileUtils;

import java.awt.Paint;
import java.util.List;

/**
 * This is the base data models for File Detail Charts.
 * There is a common look and feel to all charts.
 */
@SuppressWarnings("serial")
public abstract class IOFileDetailChartData extends TimeSeriesChartData
{
	static final Paint THROUGHPUT_COLOR = ChartColor.DARK_GREEN;
	static final Paint LATENCY_COLOR = ChartColor.DARK_BLUE;

	
	/**
	 * The latency units are milliseconds.
	 */
	static final String LATENCY_UNITS = "milliseconds"; 

	/**
	 * Factory method to create the model/view model for the chart.
	 * @param chartProperties The properties for the chart.
	 * @param dataSet The data set.
	 * @return The model to render the chart.
	 */
	public static IOFileDetailChartData getChartData(
			IOFileDetailChartProperties chartProperties,
			IOFileDetailDataSet dataSet)
	{
		IOFileDetailChartType chartType = chartProperties.getChartType();
		// Every chart type needs a matching data set subclass; otherwise the chosen constructor
		// throws IllegalArgumentException.
		switch (chartType) {
		case LATENCY_SCORE:
			return new FileLatencyScoreChartData(chartProperties, dataSet);
		case TYPICAL_HOUR:
			return new FileLatencyTypicalHourChartData(chartProperties, dataSet);
		case FILE_COMPARISON_AGGREGATE:
		case FILE_COMPARISON_DRIVE:
		case FILE_COMPARISON_INSTANCE:
			return new FileLatencyComparisonChartData(chartProperties, dataSet);
		case THROUGHPUT_ANALYSIS:
			return new FileThroughputAnalysisChartData(chartProperties, dataSet);
		default:
			throw new UnsupportedOperationException("Unsupported FileDetail chart type [" +
					chartProperties.getChartType() + "]");
		}
	}

	/**
	 * The properties for the chart model/view model
	 */
	private IOFileDetailChartProperties chartProperties;

	/**
	 * The file for which the chart is applicable.
	 */
	private DatabaseFile file;

	/**
	 * The chart date range. This is one minute before and after the
	 * actual data range.
	 */
	private long[] chartDateRange = new long[2];

	
	/**
	 * Protected constructor for derived classes.
	 * This takes care of the common view model elements for all chart view models. 
	 */
	protected IOFileDetailChartData(IOFileDetailChartProperties chartProperties,
			DatabaseFile file)
	{
		// The time range comes from the chart properties, so subclasses must not rely on the data
		// points to define it.
		super(chartProperties.getChartAttributes(), chartProperties.getStartTime(), chartProperties.getEndTime());
		this.chartProperties = chartProperties;
		this.file = file;
		
		// get the date range for the chart 
		this.chartDateRange[0] = getStartTime() - 60*1000;
		this.chartDateRange[1] = getEndTime() + 60*1000;
		
		// create some common attributes.
		ChartAttributes chartAttributes = getChartAttributes();
		// wire up the chart date range.
		chartAttributes.setFixedDateAxisRange(chartDateRange);
		// set the title if not done already
		if (!chartAttributes.getChartTitle().containsText()) {
			ChartTitleBuilder.addTitle(chartProperties, file);
			// mark the title as system generated.
			chartProperties.setTitleIsSystemGenerated(true);
		}
		
		// allow data point tooltips
		setShowDataPointToolTip(true);
	}
	
	
	/**
	 * @return the properties for the chart.
	 */
	public IOFileDetailChartProperties getChartProperties() {
		return chartProperties;
	}

	/**
	 * gets the file for the chart.
	 */
	public DatabaseFile getFile() {
		return file;
	}

	
	/**
	 * The chart date range.
	 * This is the start and end time of the data. It is expanded by 1 minute on either side
	 * to keep the data from running off the edges of the chart.
	 */
	public long[] getChartDateRange() {
		// Returns the internal array, which is also the one wired into the axis range, so callers
		// must not modify it.
		return chartDateRange;
	}
	
	/**
	 * Get the shortened version of the file graphed in this series.
	 */
	public String getShortenedFileName() {
		return getShortenedFileName(file);
	}

	/**
	 * Get the shortened version of a file.
	 */
	public String getShortenedFileName(DatabaseFile f) {
		// Names are shortened to at most 30 characters for legends and colors.
		final int MAX_LENGTH = 30;
		return FileUtils.getShortenedFile(f.getName(), MAX_LENGTH);
	}


	/**
	 * Indicates the paint and data for a series.
	 * This wires the paint into both the line and the fill.
	 * This method accepts a data set.
	 */
	protected Integer addFileData(String seriesName, List<TimeSeriesDataPoint> dataPoints, Paint paint) {
		return addFileData(
				Integer.valueOf(0), 
				seriesName, 
				dataPoints, 
				paint, 
				null);
	}

	/**
	 * Indicates the paint and data for a series.
	 * This wires the paint into both the line and the fill.
	 * This method accepts a data set and chart style.
	 */
	protected Integer addFileData(
			String seriesName, 
			List<TimeSeriesDataPoint> dataPoints, 
			Paint paint, 
			ChartStyle style) 
	{
		return addFileData(
				Integer.valueOf(0), 
				seriesName, 
				dataPoints, 
				paint,
				style);
	}

	/**
	 * Indicates the paint and data for a series.
	 * This wires the paint into both the line and the fill.
	 * This method accepts a series group, a data set and chart style.
	 */
	protected Integer addFileData(
			Integer groupIndex,
			String seriesName, 
			List<TimeSeriesDataPoint> dataPoints, 
			Paint paint,
			ChartStyle style)
	{
		Integer seriesIndex = addSeries(groupIndex,seriesName);
		for (TimeSeriesDataPoint dp: dataPoints) {
			addDataPoint(seriesIndex, dp);
		}
		ChartSeriesProperties props = getPropertiesForSeries(seriesIndex);
		props.setPaint(paint);
		// Fill and line share one paint, so bars and lines of a series match.
		props.setFillPaint(paint);
		props.setShowShapes(false);
		
		// The style applies to the whole group, so it overrides the style of every other series
		// already in that group. A null style keeps the group's current style.
		if (style != null) {
			// set up the style for the group.
			setSeriesGroupChartStyle(groupIndex, style);
		}
		return seriesIndex;
	}
	
	/**
	 * This is intended for derived classes to indicate units if the cursor is
	 * on a specific point or bar.
	 */
	@Override
	protected String getValueUnitsForTooltip(int seriesIndex) {
		// Milliseconds is the default, since most file detail series are latency; charts with
		// other units override this.
		return LATENCY_UNITS;
	}
	


}
