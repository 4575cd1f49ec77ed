package com.zaltadex.iwc.metrics.dao;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;

import java.util.List;
import java.util.Map;

public interface MetricsPropertiesDao extends RepositoryAccessingDao {

	/*****************
	 * Methods for accessing the CON_METRICS_DISABLED
	 * table.
	 ******************/

	/***
	 * Get the disabled properties for a metric, given the entity ID, entity type and metric name.
	 */
	MetricDisabled selectMetricsDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName);

	/***
	 * Insert new metric disabled properties for a metric name, given the entity ID and entity type.
	 */
	void insertMetricsDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName, MetricDisabled metricDisabled);

	/**
	 * entityType is in the signature but the implementation matches only on DB_ID and metric name.
	 */
	void deleteMetricsDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	
	/**
	 * Removes the metric's disabled rows for every entity at once.
	 */
	void deleteMetricsDisabled(MetricName metricName);

	/***
	 * Retrieves all metrics and their "disabled".
	 * 
	 * @return - A Map with the metric name hash as keys, with Map values keyed by entity ID holding the MetricDisabled.
	 */
	Map<Long, Map<Long, MetricDisabled>> selectAllMetricsDisabled();

	/**
	 * Retrieves the Metrics Names that are disabled for a database and entity type
	 * @param dbId, entityType
	 * @return - List<MetricName> 
	 */
	List<MetricName> getMetricsDisabledByError(Long dbId,  MonitoredEntityType entityType);
	
	/*****************
	 * Methods for accessing the CON_METRICS_THRESHOLDS
	 * table.
	 ******************/

	/***
	 * Retrieves the metric thresholds for a given entity ID and metric name.
	 */
	MetricThreshold[] selectMetricsThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName);

	/***
	 * Insert new metric thresholds associated with a particular entity ID and metric name.
	 */
	void insertMetricsThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName, MetricThreshold[] metricThresholds);

	/**
	 * As with deleteMetricsDisabled, entityType is taken but not matched on.
	 */
	void deleteMetricsThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	void deleteMetricsThresholds(MetricName metricName);

	/***
	 * Retrieves all metrics and their thresholds.
	 */
	Map<Long, Map<Long, List<MetricThreshold>>> selectAllMetricsThresholds();

	/**
	 * Returns an empty list for sources with no query of their own.
	 */
	List<Long> getMonitoredEntityIds(MetricSource metricSource);
}
