package com.zaltadex.iwc.charts.data;

import java.awt.Paint;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class ChartTransientIntervalData.
 * <p>Holds data for an interval on a chart (i.e. planned downtime interval). Holds chart color data as well as secondary datasets to "overlay" on the plot for the interval.
 */
public class ChartTransientIntervalData {
	// holds series properties for "overlay" marks on the plot, used to mark transient events (i.e. planned down time intervals), 
	//  also holds a named dataset of time series data points for each overlay
	private int groupIndex;
	private Paint lineColor;
	private Paint fillColor;
	private List<String> datasetNames = new ArrayList<String>();
	private List<List<TimeSeriesDataPoint>> datasets = new ArrayList<List<TimeSeriesDataPoint>>();
	
	/**
	 * Instantiates a new chart transient interval data.
	 *
	 * @param groupIndex the group index
	 * @param lineColor the line color
	 * @param fillColor the fill color
	 */
	public ChartTransientIntervalData(int groupIndex, Paint lineColor, Paint fillColor) {
		this.groupIndex = groupIndex;
		this.lineColor = lineColor;
		this.fillColor = fillColor;
	}
	
	/**
	 * @return the group index
	 */
	public int getGroupIndex() {
		return this.groupIndex;
	}
	
	/**
	 * @return the line color
	 */
	public Paint getLineColor() {
		return this.lineColor;
	}
	
	/**
	 * @return the fill color
	 */
	public Paint getFillColor() {
		return this.fillColor;
	}
	
	/**
	 * Adds a dataset.
	 *
	 * @param name the name of the dataset
	 * @param data the data points of the dataset
	 */
	public void addDataset(String name, List<TimeSeriesDataPoint> data) {
		// Names and datasets are added in pairs, so index i in getDatasetNames matches index i in
		// getDatasets.
		this.datasetNames.add(name);
		// The list is stored without a copy, so later changes by the caller show up here.
		this.datasets.add(data);
	}
	
	/**
	 * Return the dataset names
	 * @return the dataset names
	 */
	public List<String> getDatasetNames() {
		// This returns the live list. Adding to it directly, rather than through addDataset,
		// breaks the pairing of names with datasets.
		return this.datasetNames;
	}
	
	/**
	 * Return the datasets
	 * @return the datasets
	 */
	public List<List<TimeSeriesDataPoint>> getDatasets() {
		return this.datasets;
	}
}
