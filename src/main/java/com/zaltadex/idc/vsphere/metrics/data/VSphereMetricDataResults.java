package com.zaltadex.idc.vsphere.metrics.data;

import com.zaltadex.idc.metrics.domain.MetricDataPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A collection of metric data points.
 * <p>
 * The data points are stored in data maps, grouped according to their metric's
 * name. This class provides for room to store one data point for an entity level
 * metric per data collection, as well as allowing for multiple data points to exist
 * for device-level metrics. All data points are also kept in a flat list.
 */
public class VSphereMetricDataResults {
	/**
	 * Each point sits in both the map and the flat list, so the two always hold the same points.
	 */
	private Map<String, List<MetricDataPoint>> metricDataMap = new HashMap<>();
	private List<MetricDataPoint> dataPointList = new ArrayList<>();

	/**
	 * Adds a metric data point to the results.
	 * @param metricName the name of the metric the value represents
	 * @param dataPoint the data point
	 */
	public void addMetricDataPoint(String metricName, MetricDataPoint dataPoint) {
		List<MetricDataPoint> dataPointCol = metricDataMap.get(metricName);
		if (dataPointCol == null) {
			dataPointCol = new ArrayList<>();
			metricDataMap.put(metricName, dataPointCol);
		}

		dataPointCol.add(dataPoint);

		// Add it to the ongoing, flattened data point list
		dataPointList.add(dataPoint);
	}

	/**
	 * Returns the data points for a given metric, or null if there are none.
	 * @param metricName the metric's name
	 * @return the collection of data points
	 */
	public List<MetricDataPoint> getDataPointsForMetric(String metricName) {
		// Unlike the results container, this returns null and not an empty list for an unknown
		// metric.
		return metricDataMap.get(metricName);
	}

	/**
	 * <p>Returns the entity-level data point for a given metric name, or null if one does
	 * not exist. Entity-level data points have a null or negative "objectId" value in the
	 * {@link MetricDataPoint}.</p>
	 * @param metricName the data point's metric name
	 * @return the corresponding data point, or null if one does not exist
	 */
	public MetricDataPoint getEntityLevelDataPoint(String metricName) {
		List<MetricDataPoint> dataPointCol = getDataPointsForMetric(metricName);
		if (dataPointCol != null) {
			for (int i = 0; i < dataPointCol.size(); i++) {
				MetricDataPoint dataPoint = dataPointCol.get(i);
				// The first match is returned, so if a metric has more than one entity-level
				// point, the later ones are never seen.
				if (dataPoint.getObjectId() == null || dataPoint.getObjectId() < 0) {
					return dataPoint;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the flat, ongoing list of data points.
	 * @return the flat list of data points
	 */
	public List<MetricDataPoint> getDataPointList() {
		// The live list is returned, so a caller's changes show up here but not in the per-metric
		// map.
		return dataPointList;
	}
}
