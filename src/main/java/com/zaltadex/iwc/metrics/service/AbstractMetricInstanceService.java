package com.zaltadex.iwc.metrics.service;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricInstance;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.events.MetricPropertyChangeListener;

import java.util.Collection;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.util.Assert;

public abstract class AbstractMetricInstanceService extends AbstractRepositoryService implements MetricPropertyChangeListener {

	// injected
	private Cache metricsPropertiesCache;
	private MetricPropertiesService metricPropertiesService; 
	private DatabaseManager databaseManager;
	
	/**
	 * Fails fast when the cache manager is null or has no cache of that name.
	 */
	public void setCacheManager(CacheManager cacheManager) {
		if (cacheManager != null) {
			this.metricsPropertiesCache = cacheManager.getCache("metricsPropertiesCache");
		}
		
		Assert.notNull(this.metricsPropertiesCache, "metricsPropertiesCache should not be null");
	}
	
	public void setDatabaseManager(DatabaseManager databaseManager) {
		this.databaseManager = databaseManager;
	}
	
	/**
	 * Registers this service as a listener, so its cache entries are evicted when properties
	 * change. The argument must not be null.
	 */
	public void setMetricPropertiesService(MetricPropertiesService metricPropertiesService) {
		this.metricPropertiesService = metricPropertiesService;
		this.metricPropertiesService.addListener(this);
	}
	
	public void metricPropertyChanged(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
		// remove metric instances from the cache 
		removeMetricPropertiesInstanceFromCache(entityId, metricName);
	}
	
	/**
	 * A change for any entity drops the metric's cached instances for every monitored database.
	 */
	public void metricPropertyChanged(MonitoredEntityType entityType, MetricName metricName) {
		flushMetricPropertiesInstanceCache(metricName);
	}
	

	protected abstract MetricSource getMetricSource();
	
	/**
	 * Get the default entity ID.
	 */
	protected Long getDefaultEntityId() {
		return this.metricPropertiesService.getDefaultEntityId();
	}
	
	/**
	 * Cache metrics disabled
	 */
	protected void cacheMetricsDisabled(Collection<MetricName> metricNames) {
		this.metricPropertiesService.cacheMetricsDisabled(metricNames, getMetricSource());
	}
	
	/**
	 * Cache metrics thresholds
	 */
	protected void cacheMetricsThresholds(Collection<MetricName> metricNames) {
		this.metricPropertiesService.cacheMetricThrehsolds(metricNames, getMetricSource());
	}
	
	/**
	 * Find the MetricDisabled for the entity, type and name.
	 * 
	 * @return null if the metric is enabled or the the MetricDisabled instance for this metric
	 */
	protected MetricDisabled getMetricDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
		return this.metricPropertiesService.getMetricDisabled(entityId, entityType, metricName);
	}
	
	/**
	 * Return the warning and critical {@link MetricThreshold} for the entity and metric.  
	 * One or both may be null if no thresholds are set.
	 */
	protected MetricThreshold[] getMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
		return this.metricPropertiesService.getMetricThresholds(entityId, entityType, metricName);
	}
	
	/**
	 * Returns the cached MetricInstance bean for the specified entity ID and metric hash.
	 * 
	 * @param entityId
	 * @param metricHash
	 * @return null if no instance is cached
	 */
	protected MetricInstance getMetricInstanceFromCache(Long entityId, Long metricHash) {
		MetricInstance metricInstance = null;
		
		Cache.ValueWrapper wrapper = this.metricsPropertiesCache.get(getCacheKey(entityId, metricHash));
		if (wrapper != null) {
			metricInstance = (MetricInstance) wrapper.get();
		}
		
		return metricInstance;
	}
	
	
	protected void updateMetricPropertiesInstanceCache(Long entityId, Long metricHash, MetricInstance metricProperties) {
		this.metricsPropertiesCache.put(getCacheKey(entityId, metricHash), metricProperties);
	}
	
	/**
	 * The key is built from the entity ID and the metric hash, in that order, so the same pair
	 * always finds the same entry.
	 */
	private Object getCacheKey(Long entityId, Long metricHash) {
		return SimpleKeyGenerator.generateKey(new Object[]{entityId, metricHash});
	}
	
	/**
	 * Evict a metric properties instance from the cache
	 */
	private void removeMetricPropertiesInstanceFromCache(Long entityId, MetricName metricName) {
		this.metricsPropertiesCache.evict(getCacheKey(entityId, metricName.getHash()));
	}
	
	
	/**
	 * Invalidate the metric instance cache for all entities
	 */
	protected void flushMetricPropertiesInstanceCache(MetricName metricName) {
		// Any failure, such as the monitor list being unavailable, is swallowed, and entries for
		// the remaining databases may stay cached.
		try {
			// iterate over all database monitors and evict their cached instance of the metric
			DatabaseMonitor[] databaseMonitors = this.databaseManager.getDatabaseMonitors();
			for (DatabaseMonitor databaseMonitor : databaseMonitors) {

				// Database IDs serve as entity IDs, so only database entries are evicted here.
				Object cacheKey = getCacheKey(databaseMonitor.getDatabaseId().longValue(), metricName.getHash());
				this.metricsPropertiesCache.evict(cacheKey);
			}
		} catch (Exception e) {
		}
	}
	
}
