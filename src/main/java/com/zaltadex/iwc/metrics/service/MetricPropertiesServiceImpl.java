/*
 * Stores and caches two kinds of metric properties for monitored entities: whether a metric is
 * disabled, and its alarm thresholds. Reads look in a Spring cache keyed by entity id and metric
 * hash first, and on a miss they load from the DAO and store the result. Writes go to the DAO
 * first, then overwrite the cache entry, then notify the registered listeners. Type-wide defaults
 * live under entity id -1 and are reported to listeners with no entity id. Clearing stores a
 * placeholder entry instead of evicting it, and setCacheManager must run before any call that
 * touches a cache.
 */
package com.zaltadex.iwc.metrics.service;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.metrics.dao.MetricsPropertiesDao;
import com.zaltadex.iwc.metrics.domain.MetricDisabled;
import com.zaltadex.iwc.metrics.domain.MetricName;
import com.zaltadex.iwc.metrics.domain.MetricSource;
import com.zaltadex.iwc.metrics.domain.MetricThreshold;
import com.zaltadex.iwc.metrics.domain.MetricThresholdOverrides;
import com.zaltadex.iwc.metrics.events.MetricPropertyChangeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.cache.interceptor.SimpleKeyGenerator;
import org.springframework.util.Assert;

/**
 * Clear operations write a placeholder (new MetricDisabled(true) or an empty threshold array)
 * rather than removing the key, so the next read finds an entry and returns null without going
 * back to the DAO.
 */
public class MetricPropertiesServiceImpl
        implements MetricPropertiesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricPropertiesServiceImpl.class);

    /**
     * Entity id under which type-wide default rows and their cache entries are stored;
     * notifications for these defaults pass a null entity id instead.
     */
    private static final Long DEFAULT_ENTITY_ID = -1L;

    private MetricsPropertiesDao metricsPropertiesDao;
    /**
     * Holds MetricDisabled values keyed by (entity id, metric hash); it is filled lazily by
     * getMetricDisabled and in bulk by cacheMetricsDisabled.
     */
    private Cache metricsDisabledCache;
    /**
     * Holds MetricThreshold arrays under the same key shape as the disabled cache, where an empty
     * array stands for "no thresholds".
     */
    private Cache metricsThresholdsCache;
    /**
     * Iterated on every write; addListener keeps entries unique, so each listener gets one
     * callback per change.
     */
    private List<MetricPropertyChangeListener> listeners = new ArrayList<>();

    public void setMetricsPropertiesDao(MetricsPropertiesDao metricsPropertiesDao) {
        this.metricsPropertiesDao = metricsPropertiesDao;
    }

    /**
     * A null manager leaves any caches already set in place, but the assertions still throw
     * IllegalArgumentException if neither call has supplied both named caches.
     */
    public void setCacheManager(CacheManager cacheManager) {
        if (cacheManager != null) {
            this.metricsDisabledCache = cacheManager.getCache("metricsDisabledCache");
            this.metricsThresholdsCache = cacheManager.getCache("metricsThresholdsCache");
        }

        Assert.notNull(this.metricsDisabledCache, "metricsDisabledCache should not be null");
        Assert.notNull(this.metricsThresholdsCache, "metricsThresholdsCache should not be null");
    }

    @Override
    public void addListener(MetricPropertyChangeListener listener) {
        // Membership is checked with equals, so adding an equal listener twice does not produce
        // duplicate notifications.
        if (!this.listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    @Override
    public Long getDefaultEntityId() {
        return DEFAULT_ENTITY_ID;
    }

    @Override
    public MetricThresholdOverrides getMetricThresholdOverrides() {
        // Reads every threshold row straight from the DAO on each call and bypasses the threshold
        // cache.
        return new MetricThresholdOverrides(metricsPropertiesDao.selectAllMetricsThresholds());
    }

    @Override
    public synchronized MetricDisabled getMetricDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
        MetricDisabled metricDisabled = getMetricDisabledFromCache(entityId, metricName);
        if (metricDisabled == null) {
            // Whatever the DAO returns, including null, is written back to the cache so that later
            // reads of this key skip the DAO.
            metricDisabled = this.metricsPropertiesDao.selectMetricsDisabled(entityId, entityType, metricName);
            updateMetricDisabledCache(entityId, metricName, metricDisabled);
        }

        // Cache layer updates internally the entity metricDisabled state to a null metricDisabled when applicable
        // so we need to do an extra check here instead of returning the metricDisabled
        return (metricDisabled == null || metricDisabled.isNull()) ? null : metricDisabled;
    }

    @Override
    public void setMetricEnabled(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
        // Looks up the type default under entity id -1. If a default disabled row exists, deleting
        // the entity's row would let the default apply again, so an explicit per-entity row with
        // state -1 and reason "Enabled" is stored to override it. With no default, deleting the
        // entity's row is enough.
        MetricDisabled defaultMetricDisabled = this.getMetricDisabled(DEFAULT_ENTITY_ID, entityType, metricName);
        if (defaultMetricDisabled != null) {
            // entity has default value of disabled by default
            MetricDisabled metricDisabled = new MetricDisabled((short) -1, "Enabled");
            this.metricsPropertiesDao.insertMetricsDisabled(entityId, entityType, metricName, metricDisabled);
            updateMetricDisabledCache(entityId, metricName, metricDisabled);
        } else {
            this.metricsPropertiesDao.deleteMetricsDisabled(entityId, entityType, metricName);
            updateMetricDisabledCache(entityId, metricName, new MetricDisabled(true));
        }
        notifyChangeListeners(entityId, entityType, metricName);
    }

    @Override
    public void setMetricDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName, String reason, boolean isDisabled) {
        // Maps the flag to the stored state: true becomes 1 and false becomes 0. The row is
        // written to the DAO and cached as is.
        MetricDisabled metricDisabled = new MetricDisabled((short) (isDisabled ? 1 : 0), reason);
        this.metricsPropertiesDao.insertMetricsDisabled(entityId, entityType, metricName, metricDisabled);
        updateMetricDisabledCache(entityId, metricName, metricDisabled);
        notifyChangeListeners(entityId, entityType, metricName);
    }

    @Override
    public void clearMetricDisabled(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
        this.metricsPropertiesDao.deleteMetricsDisabled(entityId, entityType, metricName);
        updateMetricDisabledCache(entityId, metricName, new MetricDisabled(true));
        notifyChangeListeners(entityId, entityType, metricName);
    }

    @Override
    public void setMetricDisabledByDefault(MonitoredEntityType entityType, MetricName metricName) {
        // Writes the default row under entity id -1 with state 0 and a fixed reason. Listeners
        // receive the type-wide callback because the entity id passed to them is null.
        MetricDisabled metricDisabled = new MetricDisabled((short) 0, "Metric disabled by default");
        this.metricsPropertiesDao.insertMetricsDisabled(DEFAULT_ENTITY_ID, entityType, metricName, metricDisabled);
        updateMetricDisabledCache(DEFAULT_ENTITY_ID, metricName, metricDisabled);
        notifyChangeListeners(null, entityType, metricName);
    }

    @Override
    public void clearMetricDisabledByDefault(MonitoredEntityType entityType, MetricName metricName) {
        this.metricsPropertiesDao.deleteMetricsDisabled(DEFAULT_ENTITY_ID, entityType, metricName);
        updateMetricDisabledCache(DEFAULT_ENTITY_ID, metricName, new MetricDisabled(true));
        notifyChangeListeners(null, entityType, metricName);
    }

    @Override
    public void enabledMetricsDisabledByError(Long entityId, MonitoredEntityType entityType, String message) {
        try {
            // Each metric is cleared through clearMetricDisabled, so every one gets a DAO delete,
            // a cache placeholder and its own listener notification. An exception from the lookup
            // or from any clear ends the loop and is only logged at debug level, while clears
            // already done remain in place.
            for (MetricName metricName : this.metricsPropertiesDao.getMetricsDisabledByError(entityId, entityType)) {
                clearMetricDisabled(entityId, entityType, metricName);
            }
        } catch (Exception ex) {
            LOGGER.debug("Error enabling metrics disabled by error for {} [{}]", entityType.getName(), message, ex);
        }
    }

    @Override
    public synchronized MetricThreshold[] getMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
        MetricThreshold[] metricThresholds = getMetricThresholdsFromCache(entityId, metricName);
        if (metricThresholds == null) {
            metricThresholds = this.metricsPropertiesDao.selectMetricsThresholds(entityId, entityType, metricName);
            updateMetricThresholdsCache(entityId, metricName, metricThresholds);
        }

        // Cache layer updates internally the entity metricThresholds state to an empty metricThresholds when applicable
        // so we need to do an extra check here instead of returning the metricThresholds
        return (metricThresholds == null || metricThresholds.length == 0) ? null : metricThresholds;
    }

    @Override
    public void setMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName,
                                    Long lowCritical, Long highCritical, Long lowWarning, Long highWarning) {
        // Converts the four optional bounds into threshold objects, then stores, caches and
        // notifies through the private overload.
        this.setMetricThresholds(entityId, entityType, metricName,
                getMetricThresholds(lowCritical, highCritical, lowWarning, highWarning));
    }

    @Override
    public void clearMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
        this.metricsPropertiesDao.deleteMetricsThresholds(entityId, entityType, metricName);
        // An empty array is cached so that the getter returns null for this key without querying
        // the DAO.
        updateMetricThresholdsCache(entityId, metricName, new MetricThreshold[0]);
        notifyChangeListeners(entityId, entityType, metricName);
    }

    @Override
    public void setDefaultMetricThresholds(MonitoredEntityType entityType, MetricName metricName,
                                           Long lowCritical, Long highCritical, Long lowWarning, Long highWarning) {
        this.setDefaultMetricThresholds(entityType, metricName,
                getMetricThresholds(lowCritical, highCritical, lowWarning, highWarning));
    }

    @Override
    public void clearDefaultMetricThresholds(MonitoredEntityType entityType, MetricName metricName) {
        this.metricsPropertiesDao.deleteMetricsThresholds(DEFAULT_ENTITY_ID, entityType, metricName);
        updateMetricThresholdsCache(DEFAULT_ENTITY_ID, metricName, new MetricThreshold[0]);
        notifyChangeListeners(null, entityType, metricName);
    }

    /**
     * Same three steps as the per-entity overload, but it always targets entity id -1 and sends
     * the type-wide notification.
     */
    private void setDefaultMetricThresholds(MonitoredEntityType entityType, MetricName metricName,
                                            MetricThreshold[] metricThresholds) {
        this.metricsPropertiesDao.insertMetricsThresholds(DEFAULT_ENTITY_ID, entityType, metricName, metricThresholds);
        updateMetricThresholdsCache(DEFAULT_ENTITY_ID, metricName, metricThresholds);
        notifyChangeListeners(null, entityType, metricName);
    }

    @Override
    public void restoreDefaults(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
        // Runs two independent clears, so listeners are notified twice, first for thresholds and
        // then for the disabled state.
        clearMetricThresholds(entityId, entityType, metricName);
        clearMetricDisabled(entityId, entityType, metricName);
    }

    @Override
    public void cacheMetricsDisabled(Collection<MetricName> metricNameHashes, MetricSource metricSource) {
        try {
            MetricDisabled defaultMetricDisabled = new MetricDisabled(true);
            for (MetricName metricName : metricNameHashes) {
                updateMetricDisabledCache(DEFAULT_ENTITY_ID, metricName, defaultMetricDisabled);
            }

            for (Long entityId : this.metricsPropertiesDao.getMonitoredEntityIds(metricSource)) {
                for (MetricName metricName : metricNameHashes) {
                    updateMetricDisabledCache(entityId, metricName, defaultMetricDisabled);
                }
            }

            Map<Long, Map<Long, MetricDisabled>> metricsDisabled =
                    this.metricsPropertiesDao.selectAllMetricsDisabled();
            if (!metricsDisabled.isEmpty()) {
                for (MetricName metricName : metricNameHashes) {
                    // The outer map is keyed by metric hash and the inner map by entity id, and
                    // each inner key is used directly as the cache entity id.
                    Map<Long, MetricDisabled> metricDisabledMap = metricsDisabled.get(metricName.getHash());
                    if (metricDisabledMap != null) {
                        for (Map.Entry<Long, MetricDisabled> entry : metricDisabledMap.entrySet()) {
                            updateMetricDisabledCache(entry.getKey(), metricName, entry.getValue());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("Failed to cache metrics disabled for metric source [{}] due to [{}].",
                    metricSource, ex.getMessage(), ex);
            // A partly warmed cache would hold placeholders that hide real rows, since readers
            // would get null without asking the DAO. Clearing it all makes every later read fall
            // back to the DAO.
            this.metricsDisabledCache.clear();
        }
    }

    @Override
    public void cacheMetricThrehsolds(Collection<MetricName> metricNameHashes, MetricSource metricSource) {
        try {
            MetricThreshold[] defaultMetricThreshold = new MetricThreshold[0];
            for (MetricName metricName : metricNameHashes) {
                updateMetricThresholdsCache(DEFAULT_ENTITY_ID, metricName, defaultMetricThreshold);
            }

            for (Long entityId : this.metricsPropertiesDao.getMonitoredEntityIds(metricSource)) {
                for (MetricName metricName : metricNameHashes) {
                    updateMetricThresholdsCache(entityId, metricName, defaultMetricThreshold);
                }
            }

            Map<Long, Map<Long, List<MetricThreshold>>> metricsDisabled =
                    this.metricsPropertiesDao.selectAllMetricsThresholds();
            if (!metricsDisabled.isEmpty()) {
                for (MetricName metricName : metricNameHashes) {
                    Map<Long, List<MetricThreshold>> metricThresholdMap = metricsDisabled.get(metricName.getHash());
                    if (metricThresholdMap != null) {
                        for (Map.Entry<Long, List<MetricThreshold>> entry : metricThresholdMap.entrySet()) {
                            List<MetricThreshold> metricThresholdList = entry.getValue();
                            // Lists from the DAO are turned into arrays because the cache and the
                            // getters work with MetricThreshold arrays.
                            updateMetricThresholdsCache(entry.getKey(), metricName, metricThresholdList.toArray(
                                    new MetricThreshold[metricThresholdList.size()]));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.debug("Failed to cache metrics thresholds for metric source [{}] due to [{}].",
                    metricSource, ex.getMessage(), ex);
            // The whole thresholds cache is cleared for the same reason as in
            // cacheMetricsDisabled: partial placeholders would mask stored thresholds.
            this.metricsThresholdsCache.clear();
        }
    }

    private void notifyChangeListeners(Long entityId, MonitoredEntityType entityType, MetricName metricName) {
        for (MetricPropertyChangeListener listener : this.listeners) {
            try {
                // A null entity id marks a type-wide default change and selects the two-argument
                // callback.
                if (entityId != null) {
                    listener.metricPropertyChanged(entityId, entityType, metricName);
                } else {
                    listener.metricPropertyChanged(entityType, metricName);
                }
            } catch (Exception ignore) {
            }
        }
    }

    private void setMetricThresholds(Long entityId, MonitoredEntityType entityType, MetricName metricName,
                                     MetricThreshold[] metricThresholds) {
        this.metricsPropertiesDao.insertMetricsThresholds(entityId, entityType, metricName, metricThresholds);
        updateMetricThresholdsCache(entityId, metricName, metricThresholds);
        notifyChangeListeners(entityId, entityType, metricName);
    }

    private synchronized MetricThreshold[] getMetricThresholdsFromCache(Long entityId, MetricName metricName) {
        Cache.ValueWrapper value = this.metricsThresholdsCache.get(getCacheKey(entityId, metricName));
        // A null wrapper means no entry for the key. A wrapper around an empty array is a cached
        // "none", which the public getter turns into null.
        return value == null ? null : (MetricThreshold[]) value.get();
    }

    private synchronized void updateMetricThresholdsCache(Long entityId, MetricName metricName,
                                                          MetricThreshold[] metricThresholds) {
        this.metricsThresholdsCache.put(getCacheKey(entityId, metricName), metricThresholds);
    }

    private synchronized MetricDisabled getMetricDisabledFromCache(Long entityId, MetricName metricName) {
        Cache.ValueWrapper value = this.metricsDisabledCache.get(getCacheKey(entityId, metricName));
        return value == null ? null : (MetricDisabled) value.get();
    }

    private synchronized void updateMetricDisabledCache(Long entityId, MetricName metricName, MetricDisabled disabled) {
        // Overwrites any existing entry unconditionally, so the latest write wins.
        this.metricsDisabledCache.put(getCacheKey(entityId, metricName), disabled);
    }

    /**
     * Builds one threshold per alarm level that has at least one bound, and produces a single NONE
     * threshold when every bound is null. For example, (null, 100, null, 80) gives [CRITICAL(null,
     * 100), WARNING(null, 80)], and (null, null, 5, null) gives [WARNING(5, null)]. The result is
     * never empty, so a set never writes the empty placeholder.
     */
    private MetricThreshold[] getMetricThresholds(Long lowCritical, Long highCritical,
                                                  Long lowWarning, Long highWarning) {
        List<MetricThreshold> metricThresholds = new ArrayList<>();

        // No bounds at all means an explicit "no alarm" threshold
        if (lowCritical == null && highCritical == null && lowWarning == null && highWarning == null) {
            metricThresholds.add(new MetricThreshold(AlarmLevel.NONE));
        } else {
            if (lowCritical != null || highCritical != null) {
                metricThresholds.add(new MetricThreshold(AlarmLevel.CRITICAL, lowCritical, highCritical));
            }
            if (lowWarning != null || highWarning != null) {
                metricThresholds.add(new MetricThreshold(AlarmLevel.WARNING, lowWarning, highWarning));
            }
        }

        return metricThresholds.toArray(new MetricThreshold[metricThresholds.size()]);
    }

    private Object getCacheKey(Long entityId, MetricName metricName) {
        // Two arguments give a composite key that compares entity id and hash by equality, so the
        // default id -1 and real entity ids never collide. A null metricName throws
        // NullPointerException here.
        return SimpleKeyGenerator.generateKey(entityId, metricName.getHash());
    }
}
