package com.zaltadex.iwc.vsphere.metrics.service;

import com.zaltadex.ignite.vsphere.domain.VSphereDevice;
import com.zaltadex.ignite.vsphere.domain.VSphereDeviceType;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;
import com.zaltadex.iwc.metrics.domain.MetricDataResult;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricResolution;
import com.zaltadex.iwc.services.RepositoryAccessingService;

import java.util.List;
import java.util.Map;

/**
 * Read-side service for vSphere metrics, where hash identifies the monitored entity whose metrics
 * are read. It returns chart series, metric instance lists and rolled-up alarm levels for that
 * entity.
 */
public interface VSphereMetricDataProviderService extends
		RepositoryAccessingService {

	/**
	 * Builds a result for one metric over the given window at the chosen resolution, with the data
	 * in a single series named by caption. A separator is placed before the series.
	 */
	public MetricDataResult getMetricDataResult(Long hash,
			String caption, MetricInstance metricInstance,
			MetricResolution metricResolution, long startTime, long endTime);

	/**
	 * Same as the other overload, but scoped to one device. The device id is ignored when the
	 * metric is not device level, so the entity-wide data is read instead.
	 */
	public MetricDataResult getMetricDataResult(Long hash, String caption,
			Long deviceId, MetricInstance metricInstance,
			MetricResolution metricResolution, long startTime, long endTime);

	/**
	 * Gets detail metric data for the associated device Ids.
	 * 
	 * @param hash
	 * @param seriesName
	 * @param metricInstance
	 * @param metricResolution
	 * @param startTime
	 * @param endTime
	 * @return the {@link MetricDataResult} keyed by deviceId
	 */
	public Map<Long, MetricDataResult> getMetricDataResultsForDevices(
			Long hash, String seriesName, MetricInstance metricInstance,
			MetricResolution metricResolution, long startTime, long endTime);

	/**
	 * Appends one series named by caption to an existing result, at the result's own resolution.
	 * Calling it several times on the same result adds one series per call. When addSeparator is
	 * set, the new series starts with a gap.
	 */
	public abstract void addMetricData(MetricDataResult result, Long hash,
			String caption, long startTime, long endTime,
			boolean addSeparator);

	/**
	 * Device-scoped form of addMetricData. The objectId is dropped when the result's metric is not
	 * device level. The result's metric instance is expected to be a vSphere instance.
	 */
	public abstract void addMetricData(MetricDataResult result, Long hash,
			String caption, Long objectId, long startTime, long endTime,
			boolean addSeparator);

	/**
	 * Delegates to the metric instance service to tell whether the hash names a known entity.
	 */
	public boolean isValidHash(Long hash);

	/**
	 * Delegates to the metric instance service for the entity type of the hash.
	 */
	public VSphereEntityType getEntityTypeForHash(Long hash);

	/**
	 * Builds the list of available metric categories
	 * 
	 * @return List<Category>
	 */
	public List<String> getMetricCategories();

	/**
	 * Builds the list of optional metric instances associated with the instance name hash for the entity
	 * 
	 * @param hash
	 * @param type
	 * @return
	 */
	public List<MetricInstance> getMetricInstances(Long hash, VSphereEntityType type);

	/**
	 * Builds the list of optional metric instances associated with the instanceHash and category containing all optional metric instances.
	 * 
	 * @param hash
	 * @param category
	 * @param type
	 * @return
	 */
	public List<MetricInstance> getMetricInstances(Long hash, String category,
			VSphereEntityType type);

	/**
	 * Gets the metric instance associated with the given instance name hash and the specified metric name hash.
	 * 
	 * @param hash
	 * @param metricHash
	 * @return
	 */
	public MetricInstance getMetricInstanceByHash(Long hash,
			Long metricHash);

	/**
	 * Gets the metric instance associated with the given instance name hash and the specified metric name.
	 * 
	 * @param hash
	 * @param metricName
	 * @return
	 */
	public MetricInstance getMetricInstanceByName(Long hash,
			MetricName metricName);

	/**
	 * Gets the default metric properties for the default instance associated with the given instance name hash.
	 * 
	 * @param hash
	 * @return
	 */
	public MetricInstance getDefaultMetricPropertiesByHash(Long hash);

	/**
	 * Gets the default metric instance for the specified metric name.
	 * 
	 * @param metricName
	 * @return
	 */
	public MetricInstance getDefaultMetricInstanceByName(MetricName metricName);

	/**
	 * Returns only the <code>MetricInstance</code>s that are rendered on the Dashboard.
	 * 
	 * @return
	 */
	public List<MetricInstance> getDashboardMetricInstances(Long vmHash, Long hostHash);

	/**
	 * Returns the <code>MetricInstance</code>s rendered on the Resources page.
	 * 
	 * @return
	 */
	public List<MetricInstance> getResourcesMetricInstances(Long vmHash, Long hostHash);

	/**
	 * Gets the {@link AlarmLevel} for the provided metric name instance hash based on its criteria and categorizes it based off of whether it is in a state of OK, WARNING or
	 * DANGER.
	 * 
	 * @param database
	 * @param hash
	 * @param devicesByType
	 * @param entityType 
	 * @return
	 */
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
			Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType);

	/**
	 * Gets the {@link AlarmLevel} for the provided metric name instance hash based on its criteria and categorizes it based off of whether it is in a state of OK, WARNING or
	 * DANGER.
	 * 
	 * @param database
	 * @param hash
	 * @param devicesByType
	 * @param entityType 
	 * @param startTime 
	 * @param endTime 
	 * @return
	 */
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
			Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType,
			String category, Long startTime, Long endTime);

	/**
	 * Gets the {@link AlarmLevel} for the provided metric name instance hash based on its criteria and categorizes it based off of whether it is in a state of OK, WARNING or
	 * DANGER.
	 * 
	 * @param database
	 * @param hash
	 * @param devicesByType
	 * @param entityType
	 * @return
	 */
	public AlarmLevel getMetricAlarmLevel(MonitoredDatabase database, Long hash,
			Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType,
			String category);

	/**
	 * Gets the {@link AlarmLevel} for the provided metric name instance hash based on its criteria and categorizes it based off of whether it is in a state of OK, WARNING or
	 * DANGER, excluding the metrics rendered on the Dashboard view.
	 * 
	 * @param database
	 * @param hash
	 * @param devicesByType
	 * @param entityType
	 * @return
	 */
	public AlarmLevel getMetricAlarmLevelExcludingDashboard(MonitoredDatabase database, Long hash,
			Map<VSphereDeviceType, List<VSphereDevice>> devicesByType, VSphereEntityType entityType);

	/**
	 * Returns the latest point for the metric and device within the window, or null when none
	 * exists. A null endTime means the most recent value overall. Results, including misses, are
	 * cached, so repeated calls may skip the repository.
	 */
	public MetricDataPoint getLatestValue(Long hash,
			Long metricId, Long deviceId, Long startTime, Long endTime);
}
