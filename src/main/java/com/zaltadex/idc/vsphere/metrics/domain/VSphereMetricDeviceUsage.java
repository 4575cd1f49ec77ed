package com.zaltadex.idc.vsphere.metrics.domain;

/**
 * Indicates the different ways in which a vSphere metric can be calculated
 * against a metric's device-level data.
 */
public enum VSphereMetricDeviceUsage {
	NONE("none"),
	INDIVIDUAL("individual"),
	SUMMATION("sum"),
	AVERAGE("average"),
	MAXIMUM("max");

	private final String key;

	private VSphereMetricDeviceUsage(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}

	public static VSphereMetricDeviceUsage fromKey(String key) {
		for (VSphereMetricDeviceUsage deviceUsage : VSphereMetricDeviceUsage.values()) {
			// The key match ignores case, and a null key finds nothing and throws.
			if (deviceUsage.key.equalsIgnoreCase(key)) {
				return deviceUsage;
			}
		}

		throw new IllegalArgumentException("Invalid VSphereMetricDeviceUsage key [" + key + "]");
	}
}
