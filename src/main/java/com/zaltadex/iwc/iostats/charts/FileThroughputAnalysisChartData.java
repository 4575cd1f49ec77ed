package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alarms.Threshold;
import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.ChartSeriesProperties;
import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;
import com.zaltadex.iwc.charts.markers.ThresholdIntervalMarker;
import com.zaltadex.iwc.charts.markers.ThresholdMarker;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;
import com.zaltadex.iwc.iostats.data.IOFileDetailThroughputAnalysisDataSet;
import com.zaltadex.iwc.iostats.data.IOFileDetailTimeseriesData;
import com.zaltadex.iwc.iostats.domain.LatencyThreshold;

/**
 * This is the View Model for the File Throughput Analysis chart.
 * It shows the file throughput and latency for the same period of time.
 * There is a second axis for latency that displays latency thresholds.
 */
@SuppressWarnings("serial")
public class FileThroughputAnalysisChartData extends IOFileDetailChartData
{
	private IOFileDetailThroughputAnalysisDataSet dataSet;

	private boolean latencyThresholdsDisplayed = false;
	private Integer throughputPercentileSeriesIndex;
	private Integer throughputAverageSeriesIndex;
	private Integer latencySeriesIndex;
	
	/**
	 * This sets up the Threshold Analysis Chart.
	 * It shows two data values: throughput (MB/s) and latency (ms).
	 * If latency thresholds are defined, horizontal lines are rendered for them
	 * on the latency axis.
	 */
	public FileThroughputAnalysisChartData(IOFileDetailChartProperties chartProperties,
			IOFileDetailDataSet dataSet)
	{
		super(chartProperties,dataSet.getDatabaseFile());

		if (dataSet instanceof IOFileDetailThroughputAnalysisDataSet) {
			this.dataSet = (IOFileDetailThroughputAnalysisDataSet) dataSet;
		} else {
			throw new IllegalArgumentException("Incorrect data set [expected=" +
					IOFileDetailThroughputAnalysisDataSet.class.getName() + ", " +
					"actual=" + dataSet.getClass().getName() + "]"); 
		}

		// Axis 0 is the default value axis created by the base chart, and throughput is plotted on
		// it.
		Integer throughputAxis = 0;

		addFileData(
				throughputAxis, 
				"Throughput", 
				this.dataSet.getThroughputData().getDataPoints(), 
				THROUGHPUT_COLOR,
				ChartStyle.STACKED_BARS);
		
		// top drive average
		IOFileDetailTimeseriesData averageThroughput = this.dataSet.getAverageThroughputData();
		if (averageThroughput != null) {
			// create a new series group for the line on the throughput axis.
			Integer seriesGroupIndex = addSeriesGroup(throughputAxis);
			setSeriesGroupChartStyle(seriesGroupIndex, ChartStyle.LINES_ONLY);
			throughputAverageSeriesIndex = addSeries(seriesGroupIndex,"Average Throughput for Files on Drive");
			for (TimeSeriesDataPoint dp: averageThroughput.getDataPoints()) {
				addDataPoint(throughputAverageSeriesIndex, dp);
			}
			ChartSeriesProperties props = getPropertiesForSeries(throughputAverageSeriesIndex);
			props.setPaint(ChartColor.LIGHT_GRAY);
			props.setShowShapes(false);
			props.setLineWidth(3f);
		}
		// second value axis for latency
		Integer latencyAxis = addValueAxis();
		Integer latencyGroupIndex = addSeriesGroup(latencyAxis);
		latencySeriesIndex = addFileData(
				latencyGroupIndex,
				"Latency", 
				this.dataSet.getLatencyData().getDataPoints(),
				LATENCY_COLOR,
				ChartStyle.LINES_ONLY);
		ChartSeriesProperties props = getPropertiesForSeries(latencySeriesIndex);
		props.setLineWidth(3f);
		
		// add the latency threshold markers to the chart.
		addLatencyThresholdMarkers(latencyAxis);

		// set up the axis
		ChartAttributes chartAttributes = getChartAttributes();
		chartAttributes.setValueAxisLabel(throughputAxis, "Throughput (MB/s)");
		chartAttributes.setValueAxisLabel(latencyAxis, "Latency (ms)");
		chartAttributes.setDefaultChartStyle(ChartStyle.LINES_ONLY);
		
	}

	/**
	 * Shows horizontal lines for a horizontal interval depicting the latency
	 * alarm thresholds.
	 * This may be one, two, or zero (none are defined).
	 */
	private void addLatencyThresholdMarkers(Integer latencyAxisIndex) {
		// The thresholds are fetched as Threshold here and as LatencyThreshold in
		// getPlotAreaToolTip, so the two must stay consistent.
		Threshold criticalThreshold = dataSet.getCriticalThreshold();
		Threshold warningThreshold = dataSet.getWarningThreshold();
		if (criticalThreshold != null) {
			// add a marker for the value as a horizontal line
			ThresholdMarker marker = new ThresholdMarker(
					AlarmLevel.CRITICAL, 
					criticalThreshold.getMinValue().longValue());
			marker.setAxisIndex(latencyAxisIndex);
			marker.setShowMarkerIcon(true);
			addChartMarker(marker);
			// add a marker for the interval
			ThresholdIntervalMarker intervalMarker = new ThresholdIntervalMarker(criticalThreshold, false);
			intervalMarker.setAxisIndex(latencyAxisIndex);
			addChartMarker(intervalMarker);
			// Set when at least one threshold is drawn; the plot-area tooltip is empty otherwise.
			latencyThresholdsDisplayed = true;
		}
		if (warningThreshold != null) {
			// add a marker for the value as a horizontal line
			ThresholdMarker marker = new ThresholdMarker(
					AlarmLevel.WARNING, 
					warningThreshold.getMinValue().longValue());
			marker.setAxisIndex(latencyAxisIndex);
			marker.setShowMarkerIcon(true);
			addChartMarker(marker);
			// add a marker for the interval
			ThresholdIntervalMarker intervalMarker = new ThresholdIntervalMarker(warningThreshold, false);
			intervalMarker.setAxisIndex(latencyAxisIndex);
			addChartMarker(intervalMarker);
			latencyThresholdsDisplayed = true;
		}
	}

	/**
	 * Shows the latency thresholds in the plot area tooltip.
	 */
	@Override
	public String getPlotAreaToolTip() {
		if (!latencyThresholdsDisplayed) {
			return "";
		}

		LatencyThreshold critical = dataSet.getCriticalThreshold();
		LatencyThreshold warning = dataSet.getWarningThreshold();
		
		Threshold[] thresholds;
		// Builds an array that holds only the defined thresholds, critical first.
		if (critical==null || warning==null) {
			// only one is defined
			thresholds = new Threshold[1];
			thresholds[0] = critical!=null ? critical : warning; 
		} else {
			// Both are defined
			thresholds = new Threshold[2];
			thresholds[0] = critical;
			thresholds[1] = warning;
		}
		
		StringBuilder sb = new StringBuilder();
		// The tooltip uses the same quoted-argument format as the score chart, with '0','0' ahead
		// of the quoted HTML.
		sb.append("'0','0'");
		sb.append(",'<table>");
		sb.append("<tr><td><b>Latency Thresholds</b></td></tr>");
		sb.append(getThresholdHTMLForToolTip(thresholds));
		sb.append("</table>'");
		
		return sb.toString();
	}

	/**
	 * The throughput units are MB/s.
	 */
	@Override
	protected String getValueUnitsForTooltip(int seriesIndex) {
		// latency series
		if (latencySeriesIndex!=null && latencySeriesIndex.intValue()==seriesIndex) {
			return LATENCY_UNITS;
		} else {
			return "MB/s";
		}
	}

}
