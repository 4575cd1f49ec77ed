package com.zaltadex.idc.vsphere.metrics.data;

/**
 * <p>Represents a single "performance counter" value retrieved from VSphere for a given entity.
 * Each data point can represent an entity level data point (if the performance counter's "instance" is
 * blank), or a device-level data point (such as CPU or NIC) if the instance is non-blank.</p>
 *
 */
public class PerformanceCounterDataPoint {
	/**
	 * The counter name is the key that the results container groups on.
	 */
	private String performanceCounter;
	/**
	 * Null or blank means an entity-level value; any other value names a device such as a CPU or
	 * NIC.
	 */
	private String instance;
	/**
	 * A negative value marks the whole results set it is added to as invalid.
	 */
	private double value;

	/**
	 * Constructs a data point.
	 * 
	 * @param performanceCounter the fully qualified performance counter name for the VSphere value
	 * @param instance the performance counter instance, or null for entity level counters
	 * @param value the value for the performance counter at the time of sampling
	 */
	public PerformanceCounterDataPoint(String performanceCounter, String instance, double value) {
		this.performanceCounter = performanceCounter;
		this.instance = instance;
		this.value = value;
	}

	/**
	 * Returns the fully qualified performance counter name for the VSphere value.
	 * @return the value's performance counter
	 */
	public String getPerformanceCounter() {
		return performanceCounter;
	}

	/**
	 * Returns the performance counter instance, or null for entity level counters.
	 * @return the value's performance counter instance
	 */
	public String getInstance() {
		return instance;
	}

	/**
	 * Returns the value for the performance counter at the time of sampling.
	 * @return the performance counter's value
	 */
	public double getValue() {
		return value;
	}
}
