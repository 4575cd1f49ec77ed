package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.ChartSeriesProperties;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;
import com.zaltadex.iwc.iostats.data.IOFileDetailTypicalHourDataSet;

import java.awt.Paint;
import java.util.List;

/**
 * This is the model for Typical Hour latency charts for files.
 */
@SuppressWarnings("serial")
public class FileLatencyTypicalHourChartData extends IOFileDetailChartData
{
	@SuppressWarnings("unused")
	private IOFileDetailTypicalHourDataSet dataSet;
	
	public FileLatencyTypicalHourChartData(IOFileDetailChartProperties chartProperties,
			IOFileDetailDataSet dataSet)
	{
		super(chartProperties,dataSet.getDatabaseFile());
		
		if (dataSet instanceof IOFileDetailTypicalHourDataSet) {
			this.dataSet = (IOFileDetailTypicalHourDataSet) dataSet;
		} else {
			throw new IllegalArgumentException("Incorrect data set [expected=" +
					IOFileDetailTypicalHourDataSet.class.getName() + ", " +
					"actual=" + dataSet.getClass().getName() + "]"); 
		}

		List<TimeSeriesDataPoint> dataPoints = this.dataSet.getLatencyDataForFile().getDataPoints();
		Integer seriesIndex = addFileData(
				getShortenedFileName(), 
				dataPoints, 
				LATENCY_COLOR);
		// The width is set after addFileData, which assigns paint and hides shapes but sets no
		// width.
		ChartSeriesProperties props = getPropertiesForSeries(seriesIndex);
		props.setLineWidth(2f);
		
		// Each average that is null is skipped, so zero to three reference lines may appear.
		addTypicalHourSeries(
				"Typical Hour for File", 
				this.dataSet.getTypicalHourAverageForFile(), 
				ChartColor.DARK_MAGENTA);
		addTypicalHourSeries(
				"Typical Hour for Top Files on Drive", 
				this.dataSet.getTypicalHourAverageForTopDriveFiles(), 
				ChartColor.DARK_CYAN);
		addTypicalHourSeries(
				"Typical Hour for Top Files in Instance", 
				this.dataSet.getTypicalHourAverageForTopInstanceFiles(), 
				ChartColor.VERY_DARK_GREEN);
		
		// set up the axis
		ChartAttributes chartAttributes = getChartAttributes();
		chartAttributes.setDefaultChartStyle(ChartStyle.LINES_ONLY);
		chartAttributes.setValueAxisLabel(0, "Latency (ms)");
		
	}
	
	/**
	 * Add a horizontal line (typical hour average) to the data set for the duration of the selected
	 * time period.
	 * @param name The series name.
	 * @param average The value to display as a horizontal line.
	 * @param paint The paint for the series.
	 */
	private void addTypicalHourSeries(String name, Double average, Paint paint) {
		if (average==null) {
			return;
		}
		
		Integer seriesIndex = addSeries(name);
		long[] range = getChartDateRange();
		// The line spans the padded chart range, one minute beyond the data on each side, so it
		// reaches both chart edges.
		addDataPoint(seriesIndex, new TimeSeriesDataPoint(range[0], average.doubleValue()));
		addDataPoint(seriesIndex, new TimeSeriesDataPoint(range[1], average.doubleValue()));
		
		ChartSeriesProperties props = getPropertiesForSeries(seriesIndex);
		props.setPaint(paint);
		props.setLineWidth(2f);
		props.setShowShapes(false);
		
	}
	

}
