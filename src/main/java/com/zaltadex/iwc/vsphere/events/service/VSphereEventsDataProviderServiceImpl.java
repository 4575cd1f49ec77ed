/*
 * Serves vSphere event collections for an entity and time window, loading them from the DAO on a
 * cache miss and keeping the result in a TimeoutHashMap. New ConvEvents and VM migrations act as
 * invalidation signals. Each event or migration time removes every live-time entry, plus each
 * fixed entry whose window contains that time. Lookups run under the read lock and sweeps under
 * the write lock, so no lookup overlaps a sweep. The residency overload narrows a residency's
 * window and then delegates to the id-based lookup.
 */
package com.zaltadex.iwc.vsphere.events.service;

import com.zaltadex.idc.vsphere.dao.VSphereEventsDataProviderDao;
import com.zaltadex.idc.vsphere.events.ConvEvent;
import com.zaltadex.idc.vsphere.events.ConvEventAddedListener;
import com.zaltadex.idc.vsphere.inventory.VirtualMachineMigration;
import com.zaltadex.idc.vsphere.residency.Residency;
import com.zaltadex.idc.vsphere.residency.events.VirtualMachineResidencyUpdateListener;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.events.EventRequestType;
import com.zaltadex.iwc.vsphere.events.VSphereEvent;
import com.zaltadex.iwc.vsphere.events.VSphereEventCollection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class VSphereEventsDataProviderServiceImpl implements ConvEventAddedListener, VirtualMachineResidencyUpdateListener, VSphereEventsDataProviderService {

    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock read = readWriteLock.readLock();
    private final Lock write = readWriteLock.writeLock();

    /**
     * getVsphereEvents calls this on every cache miss, so it has to be set before the first
     * lookup.
     */
    private VSphereEventsDataProviderDao vSphereEventsDataProviderDao;

    /** Cached event collections; entries are cleared when events arrive or a migration occurs */
    private final Map<EventCollectionKey, VSphereEventCollection> eventCollectionCacheMap =
            new TimeoutHashMap<>(600000L, 120000L);

    public void setVsphereEventsDataProviderDao(VSphereEventsDataProviderDao vSphereEventsDataProviderDao) {
        this.vSphereEventsDataProviderDao = vSphereEventsDataProviderDao;
    }

    /** Cache key; live-time keys ignore the absolute start and end time and only use the range length */
    private class EventCollectionKey {

        private static final String KEY_DELIM = "|";

        private final long startTime;
        private final long endTime;
        private final int hashCode;
        private final boolean isLiveTime;

        EventCollectionKey(long entityId, long startTime, long endTime, EventRequestType vSphereRequestEventsType, boolean isLiveTime) {
           this.startTime = startTime;
           this.endTime = endTime;
           this.isLiveTime = isLiveTime;
           if (isLiveTime) {
               // Only the window length goes into a live-time hash. Entity 7 over 1000..4000 and
               // over 9000..12000 both have length 3000, so with the same request type they share
               // one key.
               this.hashCode = (entityId + KEY_DELIM + (endTime - startTime) + KEY_DELIM + vSphereRequestEventsType.hashCode()).hashCode();
           } else {
               // Fixed-window keys include both endpoints, so any shift of the window gives a
               // different key.
               this.hashCode = (entityId + KEY_DELIM + startTime + KEY_DELIM + endTime + KEY_DELIM + vSphereRequestEventsType.hashCode()).hashCode();
           }
        }

        boolean isLiveTime() {
            return isLiveTime;
        }

        /**
         * Both bounds are exclusive: for a window 1000..4000, times 1000 and 4000 leave the entry
         * cached, while 2500 matches.
         */
        boolean isInTimeFrame(long milliseconds) {
            return milliseconds > startTime && milliseconds < endTime;
        }

        @Override
        public boolean equals(Object object) {
            // Equality compares only the precomputed hash values. The stored start and end times
            // take no part.
            return object != null ? hashCode == object.hashCode() : false;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    @Override
    public void onVirtualMachineResidencyUpdate(VirtualMachineMigration vmm) {
        // The migration time is the single point checked against each cached window.
        clearEventCollectionCacheAsNeeded(vmm.getMigrationTime());
    }

    /**
     * If nothing is cached, there is nothing to clear.
     */
    @Override
    public void handleConvEvents(List<ConvEvent> convEventsList) {
        if (!eventCollectionCacheMap.isEmpty()) {
            for(ConvEvent convEvent : convEventsList) {
                // Each event's Date is turned into epoch milliseconds and swept on its own, so a
                // batch of n events makes n sweeps, each one taking the write lock.
                clearEventCollectionCacheAsNeeded(convEvent.getEventDate().getTime());
            }
        }
    }

    @Override
    public VSphereEventCollection getVsphereEvents(long entityId, long startTime,
                                                   long endTime,  EventRequestType vSphereRequestEventsType, boolean isLiveTime) {

        // The key is built outside the lock because it depends only on the arguments.
        EventCollectionKey key = new EventCollectionKey(entityId, startTime, endTime, vSphereRequestEventsType, isLiveTime);

        VSphereEventCollection vSphereEventCollection;

        read.lock();
        try {

            vSphereEventCollection = eventCollectionCacheMap.get(key);

            if (vSphereEventCollection == null) {
                // On a miss, the DAO result is wrapped with the window that was requested. If the
                // DAO returns null, the collection keeps null and reports a count of 0.
                List<VSphereEvent> vSphereEvents = vSphereEventsDataProviderDao.getVsphereEvents(entityId, startTime, endTime, vSphereRequestEventsType);
                vSphereEventCollection = new VSphereEventCollection(startTime, endTime, vSphereEvents, vSphereRequestEventsType);
                // For live-time keys, a later request with the same length and type gets this
                // collection back, still carrying the first request's start and end times.
                eventCollectionCacheMap.put(key, vSphereEventCollection);
            }

        } finally {
            read.unlock();
        }

        return vSphereEventCollection;
    }

    @Override
    public VSphereEventCollection getVsphereEvents(List<Residency> residencies, int residencyIndex, EventRequestType vSphereRequestEventsType, boolean isLiveTime) {
        // residencyIndex must be a valid index into the list, otherwise get throws.
        Residency residency = residencies.get(residencyIndex);
        long endDate = residency.getEndTime();
        // Avoid overlapping with the next residency when it starts exactly where this one ends
        if (residencyIndex < residencies.size() - 1 && endDate == residencies.get(residencyIndex + 1).getStartTime()) {
            // With residencies 0..60000 and 60000..120000, index 0 ends at 59000, so an event at
            // 60000 is fetched only for the second one. The last residency, and any residency
            // followed by a gap, keep their end time.
            endDate -= 1000;
        }
        // The residency's own id is passed as the entity id.
        return getVsphereEvents(residency.getId(), residency.getStartTime(), endDate, vSphereRequestEventsType, isLiveTime);
    }

    private void clearEventCollectionCacheAsNeeded(long milliseconds) {
        write.lock();
        try {
            Iterator<EventCollectionKey> eventCollectionKeyIterator = eventCollectionCacheMap.keySet().iterator();
            while(eventCollectionKeyIterator.hasNext()) {
                EventCollectionKey eventCollectionKey = eventCollectionKeyIterator.next();
                // Live-time entries are dropped on every sweep whatever the time. Fixed entries
                // are dropped only when the time falls strictly inside their window.
                if (eventCollectionKey.isLiveTime() || eventCollectionKey.isInTimeFrame(milliseconds)) {
                    eventCollectionKeyIterator.remove();
                }
            }
        } finally {
            write.unlock();
        }
    }
}
