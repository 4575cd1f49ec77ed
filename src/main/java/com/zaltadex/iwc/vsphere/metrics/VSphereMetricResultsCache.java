/*
 * Keeps in-memory vSphere metric values in two layers: the latest value per metric, and values
 * keyed by sample time. Each layer has one map keyed by entity id for metrics with no device, and
 * one keyed by an entity/device pair. The innermost maps go from metric definition id to
 * MetricDataPoint. dataPersisted overwrites latest values with the points at an event's newest
 * sample time, while the untimed cacheValue only fills gaps. The timestamped layer is filled only
 * by the timestamped cacheValue. Getters pass createMap false and never add maps; writers pass
 * true so that missing levels are built on demand.
 */
package com.zaltadex.iwc.vsphere.metrics;

import com.zaltadex.idc.domain.MonitoredEntity;
import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.idc.metrics.domain.MetricData;
import com.zaltadex.idc.metrics.events.MetricDataPersistedEvent;
import com.zaltadex.idc.metrics.events.MetricDataPersistenceListener;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.metrics.domain.MetricDataPoint;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereMetricResultsCache implements MetricDataPersistenceListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereMetricResultsCache.class);

    private static final long ENTRY_TIMEOUT = 1800000L;

    /**
     * Half of ENTRY_TIMEOUT; this is passed as the second TimeoutHashMap argument for the two
     * older-value maps.
     */
    private static final long EXPIRATION_CHECK_FREQUENCY = ENTRY_TIMEOUT / 2;

    /**
     * Entity id to metric definition id to the latest point.
     */
    private Map<Long, Map<Long, MetricDataPoint>> latestEntityValuesMap =
            new TimeoutHashMap<Long, Map<Long, MetricDataPoint>>(86400000L, 43200000L);
    private Map<EntityDeviceKey, Map<Long, MetricDataPoint>> latestEntityDeviceValuesMap =
            new TimeoutHashMap<EntityDeviceKey, Map<Long, MetricDataPoint>>(86400000L, 43200000L);

    /**
     * Entity id to sample time to metric definition id to point; the device map below has the same
     * shape keyed by entity/device.
     */
    private Map<Long, Map<Long, Map<Long, MetricDataPoint>>> olderEntityValuesMap =
            new TimeoutHashMap<Long, Map<Long, Map<Long, MetricDataPoint>>>(ENTRY_TIMEOUT, EXPIRATION_CHECK_FREQUENCY);
    private Map<EntityDeviceKey, Map<Long, Map<Long, MetricDataPoint>>> olderEntityDeviceValuesMap =
            new TimeoutHashMap<EntityDeviceKey, Map<Long, Map<Long, MetricDataPoint>>>(ENTRY_TIMEOUT, EXPIRATION_CHECK_FREQUENCY);

    /**
     * Writes to the latest maps from dataPersisted and from the untimed cacheValue are
     * synchronized on this monitor, so cacheValue's check and insert cannot interleave with a
     * persisted update. The getters and the timestamped writes do not take it.
     */
    private Object latestEntityValueMapMonitor = new Object();

    @Override
    public boolean receiveEventsForType(MonitoredEntityType windowsType) {
        // Only types that report isVSphereType deliver persistence events here.
        return windowsType.isVSphereType();
    }

    @Override
    public void dataPersisted(MetricDataPersistedEvent dataPersistedEvent) {
        MonitoredEntity entity = dataPersistedEvent.getEntity();
        try {
            MetricData metricData = dataPersistedEvent.getMetricData();
            // Only the newest sample time is read; points for earlier sample times in the same
            // MetricData are not cached by this method.
            Long latestSampleTime = metricData.getLatestSampleTime();
            if (latestSampleTime != null) {
                List<com.zaltadex.idc.metrics.domain.MetricDataPoint> dataPoints = metricData.getDataPointsForSampleTime(latestSampleTime);
                if (dataPoints != null && !dataPoints.isEmpty()) {
                    synchronized (this.latestEntityValueMapMonitor) {
                        // The entity-level map is keyed by the event entity's id and created
                        // before the loop, even if no point ends up stored in it. Device keys
                        // instead use each point's own entity id.
                        Map<Long, MetricDataPoint> entityValueMap = this.getLatestMetricValuesMap(entity.getId(), true);
                        for (int i=0; i<dataPoints.size(); i++) {
                            com.zaltadex.idc.metrics.domain.MetricDataPoint dataPoint = dataPoints.get(i);
                            Long entityId = dataPoint.getEntityId();
                            Long deviceId = dataPoint.getObjectId();
                            Long metricDefId = dataPoint.getMetricId();
                            // A null or -1 object id marks an entity-level metric. Any other id is
                            // stored under an entity/device key, and a point with no metric id is
                            // skipped on both paths.
                            if (deviceId == null || deviceId == -1) {
                                // Store by metric def id
                                if (metricDefId != null) {
                                    // A later persisted point for the same metric replaces the
                                    // earlier one.
                                    entityValueMap.put(metricDefId, new MetricDataPoint(false, dataPoint.getTimeStamp(), dataPoint.getValue()));
                                }
                            } else if (deviceId != null && metricDefId != null) {
                                // Store by device object id
                                Map<Long, MetricDataPoint> entityDeviceValueMap = this.getLatestDeviceMetricValuesMap(
                                        new EntityDeviceKey(entityId, deviceId), true);
                                entityDeviceValueMap.put(metricDefId, new MetricDataPoint(false, dataPoint.getTimeStamp(), dataPoint.getValue()));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during caching is caught and logged at debug level, so the points
            // processed before the failure stay cached and the rest are skipped.
            Date sampleDate = new Date(dataPersistedEvent.getMetricData().getLatestSampleTime());
            LOGGER.debug("Error caching latest vSphere metric data values for {} [type={}, sampleDate={}]",
                    new Object[] {entity.getName(), entity.getEntityType(), sampleDate});
        }
    }

    public MetricDataPoint getValue(Long entityId, Long metricDefId, Long deviceId) {
        Map<Long, MetricDataPoint> valueMap = null;
        // Here only null selects the entity-level map. A deviceId of -1 is looked up under the
        // entity/device key "entityId---1".
        if (deviceId == null) {
            valueMap = this.getLatestMetricValuesMap(entityId, false);
        } else {
            valueMap = this.getLatestDeviceMetricValuesMap(new EntityDeviceKey(entityId, deviceId), false);
        }
        return valueMap != null ? valueMap.get(metricDefId) : null;
    }

    public MetricDataPoint getValue(Long entityId, Long metricDefId, Long deviceId, Long sampleTime) {
        Map<Long, MetricDataPoint> valueMap = null;
        MetricDataPoint point = null;
        if (deviceId == null) {
            // sampleTime must equal the exact time used when the value was cached; no nearby time
            // is searched.
            valueMap = this.getMetricValuesMapForTimestamp(entityId, sampleTime, false);
        } else {
            valueMap = this.getDeviceMetricValuesMapForTimestamp(new EntityDeviceKey(entityId, deviceId), sampleTime, false);
        }
        if (valueMap != null) {
            point = valueMap.get(metricDefId);
        }
        return point;
    }

    public void cacheValue(Long entityId, Long metricDefId, Long deviceId, MetricDataPoint initialValue) {
        synchronized (latestEntityValueMapMonitor) {
            // A value is written only when none exists yet, so it never replaces one stored by
            // dataPersisted. A null metricDefId is ignored.
            if (getValue(entityId, metricDefId, deviceId) == null && metricDefId != null) {
                if (deviceId == null) {
                    // Store by metric def id
                    this.getLatestMetricValuesMap(entityId, true).put(metricDefId, initialValue);
                } else {
                    // Store by device object id
                    this.getLatestDeviceMetricValuesMap(new EntityDeviceKey(entityId, deviceId), true).
                            put(metricDefId, initialValue);
                }
            }
        }
    }

    public void cacheValue(Long entityId, Long metricDefId, Long deviceId, Long sampleTime, MetricDataPoint value) {
        if (deviceId == null) {
            // The timestamped write replaces any existing value and takes no lock.
            this.getMetricValuesMapForTimestamp(entityId, sampleTime, true).put(metricDefId, value);
        } else {
            this.getDeviceMetricValuesMapForTimestamp(new EntityDeviceKey(entityId, deviceId), sampleTime, true).
                    put(metricDefId, value);
        }
    }

    private Map<Long, MetricDataPoint> getLatestMetricValuesMap(Long entityId, boolean createMap) {
        Map<Long, MetricDataPoint> entityValueMap = latestEntityValuesMap.get(entityId);
        if (entityValueMap == null && createMap) {
            entityValueMap = new HashMap<Long, MetricDataPoint>();
            // When entityId is null, the new map is returned but not stored in
            // latestEntityValuesMap.
            if (entityValueMap != null && entityId != null) {
                latestEntityValuesMap.put(entityId, entityValueMap);
            }
        }
        return entityValueMap;
    }

    private Map<Long, MetricDataPoint> getLatestDeviceMetricValuesMap(EntityDeviceKey key, boolean createMap) {
        Map<Long, MetricDataPoint> entityDeviceValueMap = latestEntityDeviceValuesMap.get(key);
        if (entityDeviceValueMap == null && createMap) {
            entityDeviceValueMap = new HashMap<Long, MetricDataPoint>();
            if (entityDeviceValueMap != null && key != null) {
                latestEntityDeviceValuesMap.put(key, entityDeviceValueMap);
            }
        }
        return entityDeviceValueMap;
    }


    private Map<Long, MetricDataPoint> getMetricValuesMapForTimestamp(Long entityId, Long sampleTime, boolean createMap) {
        Map<Long, MetricDataPoint> entityValueMap = null;
        Map<Long, Map<Long, MetricDataPoint>> entityMap = olderEntityValuesMap.get(entityId);
        if (entityMap == null && createMap) {
            // Each entity's sample-time map is its own TimeoutHashMap, built from 1000*60*30 and
            // 1000*60*15, the same figures as ENTRY_TIMEOUT and its half.
            entityMap = new TimeoutHashMap<Long, Map<Long, MetricDataPoint>>(1000 * 60 * 30, 1000 * 60 * 15);
            olderEntityValuesMap.put(entityId, entityMap);
        }
        if (entityMap != null) {
            entityValueMap = entityMap.get(sampleTime);
            if (entityValueMap == null && createMap) {
                entityValueMap = new HashMap<Long, MetricDataPoint>();
                entityMap.put(sampleTime, entityValueMap);
            }
        }
        return entityValueMap;
    }

    private Map<Long, MetricDataPoint> getDeviceMetricValuesMapForTimestamp(EntityDeviceKey key, Long sampleTime, boolean createMap) {
        Map<Long, MetricDataPoint> entityDeviceValueMap = null;
        Map<Long, Map<Long, MetricDataPoint>> entityDeviceMap = olderEntityDeviceValuesMap.get(key);
        if (entityDeviceMap == null && createMap) {
            // Same layout as the entity-level helper, with one sample-time map per entity/device
            // key.
            entityDeviceMap = new TimeoutHashMap<Long, Map<Long, MetricDataPoint>>(1000 * 60 * 30, 1000 * 60 * 15);
            olderEntityDeviceValuesMap.put(key, entityDeviceMap);
        }
        if (entityDeviceMap != null) {
            entityDeviceValueMap = entityDeviceMap.get(sampleTime);
            if (entityDeviceValueMap == null && createMap) {
                entityDeviceValueMap = new HashMap<Long, MetricDataPoint>();
                entityDeviceMap.put(sampleTime, entityDeviceValueMap);
            }
        }
        return entityDeviceValueMap;
    }

    private class EntityDeviceKey {
        String key;

        public EntityDeviceKey(Long entityId, Long deviceId) {
            // Entity 12 and device 5 give "12--5". A null id renders as "null", so null ids still
            // produce a usable key.
            this.key = entityId + "--" + deviceId;
        }

        public String toString() {
            return this.key;
        }

        public int hashCode() {
            return key.hashCode();
        }

        /**
         * Equality and hashCode both rest on the joined string, so two keys built from the same
         * ids match as map keys.
         */
        public boolean equals(Object other) {
            if (other instanceof EntityDeviceKey) {
                EntityDeviceKey otherKey = (EntityDeviceKey)other;
                return this.key.equals(otherKey.key);
            } else {
                return false;
            }

        }
    }

}
