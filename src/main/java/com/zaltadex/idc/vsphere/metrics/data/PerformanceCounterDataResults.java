package com.zaltadex.idc.vsphere.metrics.data;

import com.zaltadex.ignite.vsphere.domain.VSphereEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>An intermediate container for holding a collection of {@link PerformanceCounterDataPoint} values.
 * The underlying data structure will automatically organize the data based on the performance counter
 * name.</p>
 */
public class PerformanceCounterDataResults {
	private VSphereEntity entity;
	private long sampleTime;
	private int sampleInterval;
	/**
	 * Counter names map to lists because one counter may carry an entity value and several device
	 * values in one sample.
	 */
	private Map<String, List<PerformanceCounterDataPoint>> dataMap = new HashMap<>();
	/**
	 * This starts true and can only go from true to false, so one bad point taints the set for
	 * good.
	 */
	private boolean validDataSet = true;

	/**
	 * Constructs a results container.
	 * @param entity the entity from which the values are being collected
	 * @param sampleTime the sample time in milliseconds
	 * @param sampleInterval the sample interval
	 */
	public PerformanceCounterDataResults(VSphereEntity entity, long sampleTime, int sampleInterval) {
		this.entity = entity;
		this.sampleTime = sampleTime;
		this.sampleInterval = sampleInterval;
	}

	/**
	 * Adds a data point to this results object.
	 * @param dataPoint the performance value data point
	 */
	public void addDataPoint(PerformanceCounterDataPoint dataPoint) {
		List<PerformanceCounterDataPoint> entryList = dataMap.get(dataPoint.getPerformanceCounter());
		if (entryList == null) {
			entryList = new ArrayList<>();
			dataMap.put(dataPoint.getPerformanceCounter(), entryList);
		}

		// Duplicates are kept, since two points with the same counter and instance are both
		// appended.
		entryList.add(dataPoint);

		// If the data point has a negative value, the entire set is invalid
		if (dataPoint.getValue() < 0) {
			validDataSet = false;
		}
	}

	/**
	 * Returns the entity from which the values are being collected.
	 * @return the results entity
	 */
	public VSphereEntity getEntity() {
		return entity;
	}

	/**
	 * Returns the performance sample interval.
	 * @return the performance sample interval
	 */
	public int getSampleInterval() {
		return sampleInterval;
	}

	/**
	 * Returns the sample time in milliseconds.
	 * @return the sample time
	 */
	public long getSampleTime() {
		return sampleTime;
	}

	/**
	 * Returns the collection of data points for a given performance counter name.
	 * @param performanceCounter the performance counter name
	 * @return the collection of data points for a given performance counter name
	 */
	public List<PerformanceCounterDataPoint> getDataPoints(String performanceCounter) {
		List<PerformanceCounterDataPoint> entryList = dataMap.get(performanceCounter);
		// An unknown counter gives an empty immutable list, never null, so callers must not add to
		// it.
		return (entryList != null ? entryList : Collections.<PerformanceCounterDataPoint>emptyList());
	}

	/**
	 * Returns true if data exists for the entity, false if the entity had no data at this collection interval
	 * @return true if data exists for the entity, false if no data
	 */
	public boolean getDataExists() {
		// This is true once any point is added, even a negative one, so check isValidDataSet as
		// well.
		return !dataMap.isEmpty();
	}

	/**
	 * <p>Indicates whether or not this data set is valid. A data set that contains any data point
	 * with a negative value is not valid.</p>
	 * @return true if no data point has a negative value; false otherwise
	 */
	public boolean isValidDataSet() {
		return validDataSet;
	}
}
