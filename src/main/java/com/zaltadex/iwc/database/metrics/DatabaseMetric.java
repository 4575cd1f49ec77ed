/*
 * Models a single-value database metric with an enabled flag and a bundle of custom-query
 * metadata. The setters fill the bundle under the keys QUERY_TYPE, METRIC_TYPE and WAIT_NAME.
 * Equality and hashing cover the superclass state, the bundle and the flag.
 */
package com.zaltadex.iwc.database.metrics;

import com.zaltadex.iwc.metrics.custom.CustomMetricDataBundle;
import com.zaltadex.iwc.metrics.custom.CustomMetricQueryType;
import com.zaltadex.iwc.metrics.custom.CustomMetricType;
import com.zaltadex.iwc.metrics.domain.AbstractMetric;
import com.zaltadex.iwc.metrics.domain.MetricSource;

import java.util.Objects;

public class DatabaseMetric extends AbstractMetric {

	private static final long serialVersionUID = -8460163356946261539L;

	// data bundle holding metadata on custom queries
	private final CustomMetricDataBundle customMetricDataBundle = new CustomMetricDataBundle();

	// is this metric enabled on the database?
	private boolean enabled = true;

	public DatabaseMetric() {
	}

	@Override
	public MetricSource getMetricSource() {
		return MetricSource.DATABASE;
	}

	/**
	 * Getter/setter pair exposing <code>heartbeat</code>.
	 */
	public long getHeartbeat() {
		return heartbeat;
	}
	public void setHeartbeat(long heartbeat) { // NOSONAR
		this.heartbeat = heartbeat;
	}

	/**
	 * Database-level metrics are all of the single value variety, so this always returns false.
	 *
	 * @see com.zaltadex.iwc.metrics.domain.Metric#isMultiValueMetric()
	 */
	@Override
	public boolean isMultiValueMetric() {
		return false;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public CustomMetricDataBundle getCustomMetricDataBundle() {
		return customMetricDataBundle;
	}
	
	/**
	 * A null or unknown name makes valueOf throw, and the catch leaves the bundle unchanged.
	 * METRIC_TYPE defaults to CUSTOM_QUERY only when it is still unset. So calling
	 * setCustomMetricTypeId before this keeps that id's type, and calling it afterwards replaces
	 * the default.
	 */
	public void setCustomMetricTypeName(String typeName) {
		try {
			CustomMetricQueryType queryType = CustomMetricQueryType.valueOf(typeName);

			customMetricDataBundle.putData("QUERY_TYPE", queryType);

			Object metricType = customMetricDataBundle.getData("METRIC_TYPE");
			if (metricType == null) {
				customMetricDataBundle.putData("METRIC_TYPE", CustomMetricType.CUSTOM_QUERY);
			}
		} catch (Exception ignored) {
			// unknown type names are ignored
		}
	}

	/**
	 * Any exception from fromId leaves the bundle as it was, so an earlier METRIC_TYPE survives.
	 */
	public void setCustomMetricTypeId(int id) {
		try {
			CustomMetricType metricType = CustomMetricType.fromId(id);
			customMetricDataBundle.putData("METRIC_TYPE", metricType);
		} catch (Exception ignored) {
			// unknown type ids are ignored
		}
	}

	public void setCustomMetricWaitName(String waitName) {
		// The wait name is stored as given, with no check.
		customMetricDataBundle.putData("WAIT_NAME", waitName);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		DatabaseMetric metric = (DatabaseMetric)o;
		// The exact class must match, so a subclass instance never equals a DatabaseMetric.
		return enabled == metric.enabled && Objects.equals(customMetricDataBundle, metric.customMetricDataBundle);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, so equal metrics share a hash code.
		return Objects.hash(super.hashCode(), customMetricDataBundle, enabled);
	}
}
