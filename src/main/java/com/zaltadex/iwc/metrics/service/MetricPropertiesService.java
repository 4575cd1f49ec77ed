package com.zaltadex.iwc.metrics.service;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.domain.MetricThresholdOverrides;
import com.zaltadex.iwc.metrics.events.MetricPropertyChangeListener;
import com.zaltadex.iwc.services.IgniteService;

import java.util.Collection;

public interface MetricPropertiesService extends IgniteService {

	/**
	 * Returns the default entity ID.
	 */
	Long getDefaultEntityId();
	
	/**
	 * Returns the metric threshold overriddes for all metrics.
	 */
	MetricThresholdOverrides getMetricThresholdOverrides();
	
	// **** MetricPropertyChangeListener methods ****
	
	/**
	 * Add a listener for metric changes.
	 * 
	 * @param metricPropertyChangeListener
	 */
	void addListener(MetricPropertyChangeListener metricPropertyChangeListener);
	
	// **** Disabled Metric Methods ****
	
	/**
	 * Find the MetricDisabled for the entity and metric.
	 * 
	 * @return null if the metric is enabled or the the MetricDisabled instance for this metric
	 */
	MetricDisabled getMetricDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	

	/**
	 * Set the specific metric (name at source) enabled.
	 */
	void setMetricEnabled(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	
	
	/**
	 * Set the specific metric (name at source) disabled.
	 */
	void setMetricDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName, String reasonCode, boolean disabledDueToError);
	
	
	/**
	 * Clear any metric disabled for the specific metric.
	 */
	void clearMetricDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	
	
	/**
	 * Set the specific metric disabled as default for all entities of that type.
	 */
	void setMetricDisabledByDefault(MonitoredEntityType entityType, MetricName metricName);
	
	
	/**
	 * Enable a default entity metric disabled (that is not an override).
	 */
	void clearMetricDisabledByDefault(MonitoredEntityType entityType, MetricName metricName);
	
	
	/**
	 * Enable all metrics disabled by a specific error for the entity.
	 */
	void enabledMetricsDisabledByError(Long entityId, MonitoredEntityType entityType, String reasonCode);
	
	
	/**
	 * Cache the disabled defaults in the set when they are loaded into the applications/services metric instance cache. 
	 * 
	 * @param disabledDefaults
	 */
	void cacheMetricsDisabled(Collection<MetricName> disabledDefaults, MetricSource metricSource);
	
	
	// **** Metric Thresholds Methods ****
	
	/**
	 * Return the warning and critical {@link MetricThreshold} for the entity and metric.  
	 * One or both may be null if no thresholds are set.
	 */
	MetricThreshold[] getMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	
	/**
	 * Set the metric thresholds for the entity.
	 */
	void setMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName, 
			Long lowCritical, Long highCritical,
			Long lowWarning, Long highWarning);
	
	/**
	 * Clear the metric thresholds for the entity.
	 */
	void clearMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	
	/**
	 * Set the metric thresholds for the default entity.
	 */
	void setDefaultMetricThresholds(MonitoredEntityType entityType, MetricName metricName, 
			Long lowCritical, Long highCritical,
			Long lowWarning, Long highWarning);
	

	/**
	 * Clear the default metric thresholds for the entity.
	 */
	void clearDefaultMetricThresholds(MonitoredEntityType entityType, MetricName metricName);
	
	/**
	 * Cache the required thresholds for the set of metrics.
	 *  
	 * @param metricNames
	 */
	void cacheMetricThrehsolds(Collection<MetricName> metricNames, MetricSource metricSource);

	/**
	 * Restore the threshold defaults and metrics disabled for the entity and metric name.
	 */
	void restoreDefaults(Long entityId, MonitoredEntityType entityType, MetricName metricName);
	
}
