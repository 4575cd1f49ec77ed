/*
 * Turns one server's batch of vSphere annotation events into ConvEvent records, stores them and
 * then tells listeners about the stored records on background threads. writeAnnotationEvents keeps
 * only events that touch a monitored host or VM. It counts the records it will build so it can
 * reserve that many keys from the DAO in one call, then builds them in the same order. saveEvents
 * tries one transactional batch insert and, if that throws, inserts each record on its own,
 * passing only those that succeeded to notifyConvEventListeners. All collaborators arrive through
 * setters and must be set before any events are handled.
 */
package com.zaltadex.idc.vsphere.events.listener;

import com.zaltadex.idc.vsphere.dao.VSphereEventsDataProviderDao;
import com.zaltadex.idc.vsphere.events.ConvEvent;
import com.zaltadex.idc.vsphere.events.ConvEventAddedListener;
import com.zaltadex.idc.vsphere.events.VSphereEventInfo;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class VSphereEventPersistor implements VSphereAnnotationEventsListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereEventPersistor.class);

    /**
     * Each listener gets its own new thread per non-empty saved batch; this list must be set
     * before such a batch is saved.
     */
    private List<ConvEventAddedListener> convEventAddedListeners;
    private VSphereEventsDataProviderDao vsphereEventsDataProviderDao;
    private VSphereInventoryFromRepositoryDao vsphereInventoryFromRepositoryDao;
    /**
     * Wraps the batch insert; any exception from it sends saveEvents into its one-by-one fallback.
     */
    private TransactionTemplate transactionTemplate;

    public void setVsphereEventsDataProviderDao(VSphereEventsDataProviderDao vsphereEventsDataProviderDao) {
        this.vsphereEventsDataProviderDao = vsphereEventsDataProviderDao;
    }

    @Override
    public void handleAnnotationEvents(Integer serverId, List<VSphereEventInfo> events) {
        writeAnnotationEvents(serverId, events);
    }

    public void setTransactionTemplate(TransactionTemplate transactionTemplate) {
        this.transactionTemplate = transactionTemplate;
    }
    
    public void setEventAddedListeners(List<ConvEventAddedListener> convEventAddedListeners) {
        this.convEventAddedListeners = convEventAddedListeners;
    }
    
    public void setInventoryDao(VSphereInventoryFromRepositoryDao vsphereInventoryFromRepositoryDao) {
        this.vsphereInventoryFromRepositoryDao = vsphereInventoryFromRepositoryDao;
    }

    /**
     * Keys are assigned in list order and overwrite any id already on the events, then the events
     * take the same save-and-notify path as annotation events.
     */
    public void persistEvents(List<ConvEvent> events) {
        int[] nextConvEventKeys = vsphereEventsDataProviderDao.getNextConvEventKeys(events.size());
        for (int i = 0; i < events.size(); i++) {
            events.get(i).setId(nextConvEventKeys[i]);
        }
        saveEvents(events);
    }
    
    /**
     * Returns how many records were built, which can be more than were stored if the fallback
     * drops some inserts.
     */
    private int writeAnnotationEvents(Integer serverId, List<VSphereEventInfo> events) {
        if (events == null || events.isEmpty()) {
            return 0;
        }

        // The filtered list replaces the input, so both loops below see only events for monitored
        // entities.
        events = removeEvents(events);

        // This counting pass must apply the same three checks in the same order as the build loop,
        // so that each reserved key index is used in step.
        int numEventsToAdd = 0;
        for (VSphereEventInfo eventInfo : events) {
            if (eventOk(eventInfo)) {
                numEventsToAdd++;
            }
            if (buildDestHostEvent(eventInfo)) {
                numEventsToAdd++;
            }
            if (buildSourceHostEvent(eventInfo)) {
                numEventsToAdd++;
            }
        }
        List<ConvEvent> convEvents = new ArrayList<ConvEvent>(numEventsToAdd);
        // Example: a VM event with a VM id, a destination host and a source host counts 3, so 3
        // keys such as 101, 102 and 103 are reserved here.
        int[] eventIds = vsphereEventsDataProviderDao.getNextConvEventKeys(numEventsToAdd);
        int currentEventIdIndex = 0;
        for (VSphereEventInfo eventInfo : events) {
            VSphereEntityType entityType = eventInfo.getEntityType();
            if (entityType == VSphereEntityType.VIRTUAL_MACHINE) {
                // Stays null when the VM record is skipped for a missing VM id, so any host
                // records built below then have no parent id.
                Integer vmConvEventId = null;
                if (eventOk(eventInfo)) {
                    ConvEvent vmEvent = createConvEvent(eventInfo, serverId, eventIds[currentEventIdIndex++], eventInfo.getVmEntityId(),
                            null, null, eventInfo.getVmDescription());
                    vmConvEventId = vmEvent.getId();
                    convEvents.add(vmEvent);
                }
                // Continuing the example, the destination host record gets key 102 and the source
                // host record gets 103, and both point to 101 as parent id with the VM id as
                // parent entity.
                if (buildDestHostEvent(eventInfo)) {
                    convEvents.add(createConvEvent(eventInfo, serverId, eventIds[currentEventIdIndex++], eventInfo.getHostEntityId(),
                            vmConvEventId, eventInfo.getVmEntityId(), eventInfo.getDestinationHostDescription()));
                }
                if (buildSourceHostEvent(eventInfo)) {
                    convEvents.add(createConvEvent(eventInfo, serverId, eventIds[currentEventIdIndex++], eventInfo.getSourceHostEntityId(),
                            vmConvEventId, eventInfo.getVmEntityId(), eventInfo.getSourceHostDescription()));
                }
            } else if (entityType == VSphereEntityType.HOST && eventOk(eventInfo)) {
                convEvents.add(createConvEvent(eventInfo, serverId, eventIds[currentEventIdIndex++], eventInfo.getHostEntityId(),
                        null, null, eventInfo.getDestinationHostDescription()));
            } else if (entityType == VSphereEntityType.DATACENTER && eventOk(eventInfo)) {
                convEvents.add(createConvEvent(eventInfo, serverId, eventIds[currentEventIdIndex++], eventInfo.getDatacenterEntityId(),
                        null, null, null));
            }
        }

        saveEvents(convEvents);
        return convEvents.size();
    }

    private void saveEvents(List<ConvEvent> events) {
        try {
            AnnotationEventTransactionalInsert doTransactionalInsert = new AnnotationEventTransactionalInsert(events);
            transactionTemplate.execute(doTransactionalInsert);
        } catch (Exception e) {
            // Fallback path: each record is inserted alone, outside the template, so one bad
            // record cannot block the rest.
            ArrayList<ConvEvent> successfullyAddedEvents = new ArrayList<ConvEvent>();
            for (ConvEvent event : events) {
                try {
                    vsphereEventsDataProviderDao.insertEvents(Collections.singletonList(event));
                    successfullyAddedEvents.add(event);
                } catch (Exception innerE) {
                    LOGGER.warn("Unable to insert ConvEvent:{}", event, innerE);
                }
            }
            // Listeners are then told only about records whose single insert did not throw.
            events = successfullyAddedEvents;
        }
        
        notifyConvEventListeners(events);
    }

    /**
     * Builds and returns a new list; the caller's list is not changed.
     */
    private List<VSphereEventInfo> removeEvents(List<VSphereEventInfo> events) {
        List<VSphereEventInfo> eventsFiltered = new ArrayList<VSphereEventInfo>();
        
        // Index 0 holds the monitored host ids and index 1 the monitored VM ids.
        Set<Long>[] hostsMonitoringDatabases = vsphereInventoryFromRepositoryDao.getHostsMonitoringDatabases();
        // With no monitoring data, every event is dropped and nothing is written.
        if(hostsMonitoringDatabases == null || hostsMonitoringDatabases.length <= 0) {
            return eventsFiltered;
        }
        
        Set<Long> hostsMonitored = hostsMonitoringDatabases[0];
        Set<Long> vmsMonitored = hostsMonitoringDatabases[1];
        
        for (VSphereEventInfo eventInfo : events) {
            boolean addEvent = false;
            Long hostEntityId = eventInfo.getHostEntityId();
            Long sourceHostEntityId = eventInfo.getSourceHostEntityId();
            Long vmEntityId = eventInfo.getVmEntityId();

            // A match on the VM, the host or the source host is enough to keep the event, and
            // later checks are skipped once one matches.
            if(vmEntityId != null && vmsMonitored.contains(vmEntityId)) {
                addEvent = true;
            } else if(hostEntityId != null && hostsMonitored.contains(hostEntityId)) {
                addEvent = true;
            } else if(sourceHostEntityId != null && hostsMonitored.contains(sourceHostEntityId)) {
                addEvent = true;
            }

            if(addEvent) {
                eventsFiltered.add(eventInfo);
            }
        }
        return eventsFiltered;
    }

    /**
     * Fails only when the entity's own id is missing for a VM, host or datacenter event; every
     * other entity type passes.
     */
    private boolean eventOk(VSphereEventInfo eventInfo) {
        boolean eventOk = true;
        if (eventInfo.getEntityType() == VSphereEntityType.VIRTUAL_MACHINE) {
            if (eventInfo.getVmEntityId() == null) {
                eventOk = false;
            }
        } else if (eventInfo.getEntityType() == VSphereEntityType.HOST) {
            if (eventInfo.getHostEntityId() == null) {
                eventOk = false;
            }
        } else if (eventInfo.getEntityType() == VSphereEntityType.DATACENTER) {
            if (eventInfo.getDatacenterEntityId() == null) {
                eventOk = false;
            }
        }
        return eventOk;
    }

    private boolean buildSourceHostEvent(VSphereEventInfo eventInfo) {
        return eventInfo.requiresSourceHostEvent() && eventInfo.getSourceHostEntityId() != null;
    }

    private boolean buildDestHostEvent(VSphereEventInfo eventInfo) {
        return eventInfo.requiresDestinationHostEvent() && eventInfo.getHostEntityId() != null;
    }

    private void notifyConvEventListeners(List<ConvEvent> events) {
        // All listener threads share one read-only view of the same list.
        final List<ConvEvent> convEvents = Collections.unmodifiableList(events);
        // An empty batch starts no threads.
        if (!events.isEmpty()) {
            for (final ConvEventAddedListener listener: convEventAddedListeners) {
                Runnable notifyConvEventAddedListener = new Runnable() {
                    @Override
                    public void run() {
                        listener.handleConvEvents(convEvents);
                    }
                };
                // The thread is not joined, so saveEvents returns before listeners finish, and
                // listener failures do not reach this class.
                new Thread(notifyConvEventAddedListener, "ConvEventAddedListener-" + listener.getClass().getSimpleName()).start();
            }
        }
    }

    private ConvEvent createConvEvent(VSphereEventInfo eventInfo, Integer serverId, int id, 
            Long entityId, Integer parentId, Long parentEntityId, String sysEventDescription) {
        ConvEvent convEvent = new ConvEvent();
        convEvent.setId(id);
        convEvent.setServerId(serverId);
        convEvent.setEntityId(entityId);
        convEvent.setParentId(parentId);
        convEvent.setParentEntityId(parentEntityId);
        convEvent.setEventDate(new Timestamp(eventInfo.getCreated().getTimeInMillis()));

        // A null description falls back to the vSphere event message, so the host and VM records
        // carry their own text only when one was supplied.
        String eventDescription = sysEventDescription;
        if(eventDescription == null) {
            eventDescription = eventInfo.getVsphereEventMessage();
        }
        convEvent.setEventDescription(eventDescription);
        return convEvent;
    }

    /**
     * A non-static inner class, so it can use the outer instance's DAO; saveEvents discards the
     * value returned by insertEvents, and any exception from it leads to the fallback.
     */
    class AnnotationEventTransactionalInsert implements TransactionCallback {
        private List<ConvEvent> convEvents;

        AnnotationEventTransactionalInsert(List<ConvEvent> convEvents) {
            this.convEvents = convEvents;
        }

        @Override
        public Object doInTransaction(TransactionStatus transactionStatus) {
            return vsphereEventsDataProviderDao.insertEvents(convEvents);
        }
    }
}
