/*
 * Holds one timestamped wait value plus optional string attributes keyed by data dimension.
 * Attributes are added after construction, and a null dimension or null value is silently ignored,
 * so hasDimension is true only for dimensions given a non-null value.
 */
package com.zaltadex.iwc.data.timeseries.domain;

import com.zaltadex.iwc.data.DataDimension;

import java.time.ZonedDateTime;
import java.util.EnumMap;
import java.util.Map;

/**
 * A single wait time data record of dateTime, wait and attributes of different dimension types.
 */
public class WaitTimeRecord {

	private final ZonedDateTime dateTime;
	private final double wait;
	/**
	 * EnumMap iterates in enum declaration order; adding the same dimension again replaces the
	 * earlier value.
	 */
	private final Map<DataDimension, String> dimensions = new EnumMap<>(DataDimension.class);


	public WaitTimeRecord(ZonedDateTime dateTime, double wait) {
		this.dateTime = dateTime;
		this.wait = wait;
	}

	public ZonedDateTime getDateTime() {
		return dateTime;
	}

	public double getWait() {
		return wait;
	}

	public void addDimension(DataDimension dimension, String value) {
		if (dimension != null && value != null) {
			dimensions.put(dimension, value);
		}
	}

	public boolean hasDimension(DataDimension dimension) {
		return dimensions.containsKey(dimension);
	}

	public String getDimensionValue(DataDimension dimension) {
		return dimensions.get(dimension);
	}
}
