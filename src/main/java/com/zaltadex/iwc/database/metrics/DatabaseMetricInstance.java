package com.zaltadex.iwc.database.metrics;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;

import java.util.Objects;

/**
 * {@code MetricInstance} subclass that binds a {@link com.zaltadex.iwc.metrics.domain.Metric} to a
 * {@link com.zaltadex.iwc.database.MonitoredDatabase}.
 */
public class DatabaseMetricInstance extends MetricInstance {

	/**
	 * Equality adds the metric id to the base instance's equality, so the same metric on the same
	 * database with different ids differs.
	 */
	private static final long serialVersionUID = -1951840788838993735L;
	
	/**
	 * Metric ID identifies the binding between a database and a statistic.
	 */
	private final Long metricId;

	/**
	 * Constructs a new database metric instance
	 *
	 * @param metricId            identifies the binding between a database and a statistic
	 * @param metric              base {@code Metric}
	 * @param databaseId          database to which this applies
	 * @param disabled            disabled state of the statistic on this database
	 * @param metricDefaultConfig threshold configuration
	 * @param isSystemDefined     flag passed through to the base instance
	 */
	public DatabaseMetricInstance(Long metricId, DatabaseMetric metric, Long databaseId, MetricDisabled disabled, MetricThreshold[] metricDefaultConfig, boolean isSystemDefined) {
		super(metric, databaseId, disabled, metricDefaultConfig, isSystemDefined);
		this.metricId = metricId;
	}

	@Override
	public MonitoredEntityType getMonitoredEntityType() {
		return MonitoredEntityType.DATABASE;
	}

	@Override
	public Long getMetricId() {
		return metricId;
	}

	/**
	 * @return this is a delegation to the underlying {@link com.zaltadex.iwc.metrics.domain.Metric} instance
	 */
	@Override
	public long getHeartbeat(){
		// Assumes the base metric is a DatabaseMetric, which the constructor guarantees by its
		// parameter type.
		return ((DatabaseMetric)metric).getHeartbeat();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		DatabaseMetricInstance instance = (DatabaseMetricInstance)o;
		return Objects.equals(metricId, instance.metricId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), metricId);
	}
}
