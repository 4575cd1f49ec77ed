package com.zaltadex.iwc.iostats.charts;

import com.zaltadex.iwc.charts.ChartAttributes;
import com.zaltadex.iwc.charts.ChartStyle;
import com.zaltadex.iwc.charts.data.ChartColor;
import com.zaltadex.iwc.charts.data.ChartColorProvider;
import com.zaltadex.iwc.charts.data.ChartSeriesProperties;
import com.zaltadex.iwc.iostats.data.IOFileDetailDataSet;
import com.zaltadex.iwc.iostats.data.IOFileDetailLatencyComparisonDataSet;
import com.zaltadex.iwc.iostats.data.IOFileDetailTimeseriesData;
import com.zaltadex.iwc.iostats.domain.FileAggregationType;

import java.awt.Paint;

/**
 * This is the View Model for a File Latency Comparison Chart.
 * It serves all flavors: aggregate, drive, instance.
 */
@SuppressWarnings("serial")
public class FileLatencyComparisonChartData extends IOFileDetailChartData
{
	@SuppressWarnings("unused")
	private IOFileDetailLatencyComparisonDataSet dataSet;
	
	/**
	 * This sets up the latency charts.
	 * The aggregate flavor shows the file against the averages for the top files on the drive
	 * and in the instance; the drive and instance flavors show each file as its own series.
	 * 
	 * @param chartProperties The properties for the chart.
	 * @param dataSet The data set for the chart.
	 */
	public FileLatencyComparisonChartData(IOFileDetailChartProperties chartProperties,
			IOFileDetailDataSet dataSet)
	{
		super(chartProperties,dataSet.getDatabaseFile());
		
		if (dataSet instanceof IOFileDetailLatencyComparisonDataSet) {
			this.dataSet = (IOFileDetailLatencyComparisonDataSet) dataSet;
		} else {
			throw new IllegalArgumentException("Incorrect data set [expected=" +
					IOFileDetailLatencyComparisonDataSet.class.getName() + ", " +
					"actual=" + dataSet.getClass().getName() + "]"); 
		}
		// Stays null when no series is the focus file, and then every line is drawn at the normal
		// width.
		Integer fileSeriesIndex = null;
		if (chartProperties.getChartType() == IOFileDetailChartType.FILE_COMPARISON_AGGREGATE) {
			// the first file's data is the focus of the display.
			IOFileDetailTimeseriesData forFileData = this.dataSet.getFileSpecificLatencyData().get(0);
			fileSeriesIndex = addFileData(
					getShortenedFileName(forFileData.getFile()), 
					forFileData.getDataPoints(), 
					LATENCY_COLOR);
			// top drive files
			IOFileDetailTimeseriesData topDriveFilesAverageData = 
					this.dataSet.getAggregateLatencyData(FileAggregationType.ON_DRIVE);
			// Either average series may be absent, and then it is left out of the chart.
			if (topDriveFilesAverageData != null) {
				addFileData(
					"Average for Top Files on Drive", 
					topDriveFilesAverageData.getDataPoints(), 
					ChartColor.DARK_MAGENTA);
			}
			// top instance files
			IOFileDetailTimeseriesData topInstanceFilesAverageData = 
					this.dataSet.getAggregateLatencyData(FileAggregationType.IN_INSTANCE);
			if (topInstanceFilesAverageData != null) {
				addFileData(
					"Average for Top Files In Instance", 
					topInstanceFilesAverageData.getDataPoints(), 
					ChartColor.DARK_CYAN);
			}
		} else {
			for (IOFileDetailTimeseriesData forFileData: this.dataSet.getFileSpecificLatencyData()) {
				// set up the color if this is the selected file.
				boolean isSelectedFile = forFileData.getFile().getId().equals(dataSet.getDatabaseFile().getId());
				Paint fileColor = LATENCY_COLOR; 
				if (!isSelectedFile) {
					// pick a color by file name for non-selected files
					String shortName = getShortenedFileName(forFileData.getFile());
					// Colors are looked up by the shortened name, so the same file gets the same
					// color across charts.
					fileColor = ChartColorProvider.getColor(shortName);
				}
				Integer newIndex = addFileData(
						getShortenedFileName(forFileData.getFile()), 
						forFileData.getDataPoints(), 
						fileColor);
				// If the selected file is not in the list, fileSeriesIndex stays null and no line
				// is bolded.
				if (isSelectedFile) {
					fileSeriesIndex = newIndex;
				}
			}
		}
		// set up the line widths
		for (ChartSeriesProperties props: getSeriesPropertiesList()) {
			// This pass runs after all series are added, so it covers the average series as well.
			if (fileSeriesIndex != null && props.getIndex()==fileSeriesIndex.intValue()) {
				// draw this specific file in bold
				props.setLineWidth(3f);
			} else {
				props.setLineWidth(2f);
			}
		}
		// set up the axis
		ChartAttributes chartAttributes = getChartAttributes();
		chartAttributes.setDefaultChartStyle(ChartStyle.LINES_ONLY);
		chartAttributes.setValueAxisLabel(0, "Latency (ms)");
		
	}

}
