/*
 * Buffers the latest sample time of each vSphere entity as its metric data is persisted, then
 * writes the buffered times to the entity times table when persistLatestSampleTimes runs.
 * dataPersisted and persistLatestSampleTimes share lastSampleTimeMap under mapMonitor. The DAO
 * write happens outside the lock, so incoming events are not held up by it.
 */
package com.zaltadex.idc.vsphere.metrics.postprocessors;

import com.zaltadex.idc.domain.MonitoredEntityType;
import com.zaltadex.idc.metrics.events.MetricDataPersistedEvent;
import com.zaltadex.idc.metrics.events.MetricDataPersistenceListener;
import com.zaltadex.idc.vsphere.dao.VSphereEntityTimesDao;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VSphereEntityCollectionTimeProcessor implements MetricDataPersistenceListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereEntityCollectionTimeProcessor.class);
    private VSphereEntityTimesDao entityTimesDao;
    /**
     * Maps entity id to latest sample time; a later event for the same entity replaces the earlier
     * time.
     */
    private Map lastSampleTimeMap = new HashMap();
    private Object mapMonitor = new Object();

    public void setEntityTimeDao(VSphereEntityTimesDao entityTimesDao) {
        this.entityTimesDao = entityTimesDao;
    }

    public void persistLatestSampleTimes() {
        Long[] ids = null;
        Long[] times = null;

        synchronized (mapMonitor) {
            int size = lastSampleTimeMap.size();
            if (size > 0) {
                // Both arrays are read from the same HashMap with no change in between, so keys
                // and values line up index by index.
                ids = (Long[])lastSampleTimeMap.keySet().toArray(new Long[size]);
                times = (Long[])lastSampleTimeMap.values().toArray(new Long[size]);
                lastSampleTimeMap.clear();
            }
        }

        if ((ids != null) && (ids.length > 0)) {
            try {
                // If this write fails, the drained times are only logged and are not put back.
                // Those entities are written again only after new data for them arrives.
                entityTimesDao.updateLatestDetailDates(ids, times);
            } catch (Exception ex) {
                LOGGER.warn("Error writing latest sample times to entity times table", ex);
            }
        }
    }


    @Override
    public void dataPersisted(MetricDataPersistedEvent event) {
        synchronized (mapMonitor) {
            Long timestamp = event.getMetricData().getLatestSampleTime();
            if (timestamp != null) {
                lastSampleTimeMap.put(event.getEntity().getId(), timestamp);
            }
        }
    }

    @Override
    public boolean receiveEventsForType(MonitoredEntityType type) {
        return type.isVSphereType();
    }
}
