/*
 * Holds extra attributes for a custom metric as a string-keyed map of serializable values.
 * CustomMetric reads the METRIC_TYPE and QUERY_TYPE entries to choose which metric class to build.
 * Two bundles are equal, and hash alike, exactly when their maps hold the same entries.
 */
package com.zaltadex.iwc.metrics.custom;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A data bundle for extra attributes that can be associated with a custom metric.
 */
public class CustomMetricDataBundle implements Serializable {
	
	private static final long serialVersionUID = 1631630144397423521L;
	
    public static final String QUERY_TYPE = "QUERY_TYPE";
    public static final String METRIC_TYPE = "METRIC_TYPE";
    public static final String WAIT_NAME = "WAIT_NAME";
    
	private final Map<String, Serializable> dataMap = new HashMap<String, Serializable>();

	/**
	 * Returns null both when the key is absent and when it was stored with a null value.
	 */
	public Serializable getData(String key) {
		return dataMap.get(key);
	}
	
	public void putData(String key, Serializable value) {
		dataMap.put(key, value);
	}
	
	public void clearData() {
		dataMap.clear();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		CustomMetricDataBundle other = (CustomMetricDataBundle) obj;
		return Objects.equals(dataMap, other.dataMap);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dataMap);
	}	
}
