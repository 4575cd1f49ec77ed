/*
 * Reads events from a vSphere server and turns them into VSphereEventInfo objects. getEvents
 * builds a filter with createEventFilter, then reads the collector from the latest page backwards,
 * sorts the results oldest first with EventDateComparator, and converts each event that passes the
 * local type, key and renamed-VM checks. The connection is closed and the collector destroyed in
 * the finally block before any conversion runs. parameterService must be set first because
 * getMaxDescriptionLength reads it once for each converted event.
 */
package com.zaltadex.idc.vsphere.dao;

import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.idc.vsphere.events.VSphereEventFactory;
import com.zaltadex.idc.vsphere.events.VSphereEventInfo;
import com.zaltadex.idc.vsphere.exceptions.VSphereDataAccessException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.vsphere.domain.VSphereServerType;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByEntity;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.EventFilterSpecRecursionOption;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.VmRenamedEvent;
import com.vmware.vim25.mo.EventHistoryCollector;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VSphereEventsDaoImpl extends AbstractVSphereDao implements VSphereEventsDao {

    /**
     * Supplies the description length limits; while it is unset, each conversion fails inside the
     * per-event try and that event is logged and dropped.
     */
    private IgniteParameterService parameterService;

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }


    /**
     * Returns only events whose simple class name is in eventTypes and, when eventId is given,
     * whose key is greater than eventId, ordered by creation time; any failure while collecting is
     * wrapped by buildDataAccessException.
     */
    @Override
    public List<VSphereEventInfo> getEvents(Integer serverId, String[] eventTypes, Calendar startTime, Integer eventId) throws VSphereDataAccessException {
        List<Event> eventsList = new ArrayList<Event>();
        VSphereConnection connection = getConnection();
        ServiceInstance serviceInstance = connection.getServiceInstance();
        EventHistoryCollector eventHistoryCollector = null;
        try {
            EventFilterSpec eventFilter = createEventFilter(serviceInstance, eventTypes, startTime);
            eventHistoryCollector = serviceInstance.getEventManager().createCollectorForEvents(eventFilter);
            // With 100 per page, a latest page of 37 events ends reading at once, while a full
            // page of 100 leads to backward reads of 100 until a page is shorter or null.
            int pageSize = 100;
            eventHistoryCollector.setCollectorPageSize(pageSize);
            Event[] events = eventHistoryCollector.getLatestPage();

            if (events != null) {
                eventsList.addAll(Arrays.asList(events));
                // a full latest page means there may be older events, so page backwards until a partial page is read
                if (events.length >= pageSize) {
                    // The vSphere API moves the collector's view to just before the latest page,
                    // so readPreviousEvents continues with older events instead of re-reading the
                    // ones already added.
                    eventHistoryCollector.resetCollector();
                    do {
                        events = eventHistoryCollector.readPreviousEvents(pageSize);
                        if (events != null) {
                            eventsList.addAll(Arrays.asList(events));
                        }
                    } while (events != null && events.length >= pageSize);
                }
            }

        } catch (Exception e) {
            throw buildDataAccessException("Exception occurred executing getEvents for serverId " + serverId, e);
        } finally {
            // Both cleanups run whether reading succeeded or failed; an error while destroying the
            // collector is swallowed so it cannot replace the original exception or the result.
            closeConnection(connection);
            try {
                if (eventHistoryCollector != null) {
                    eventHistoryCollector.destroyCollector();
                }
            } catch (Exception ignore) {
            }
        }

        // Pages arrive newest first and are appended in that order, so this sort is what makes the
        // result ascending by creation time.
        Collections.sort(eventsList, new EventDateComparator());

        if (eventId != null) {
            logger.trace("event id filter      : {}", eventId);
        }
        // Matching uses the event's simple class name, so the requested strings must equal class
        // names such as VmRenamedEvent for an event to be kept.
        Set<String> eventTypesSet = new HashSet<String>(Arrays.asList(eventTypes));

        // isVCenter is computed once here and is only used by the renamed-VM check inside the
        // loop.
        VSphereServerType vsphereServerType = VSphereServerType.fromAboutInfoName(serviceInstance.getAboutInfo().name);
        boolean isVCenter = VSphereServerType.VCENTER.equals(vsphereServerType);

        List<VSphereEventInfo> vsphereEventInfos = new ArrayList<VSphereEventInfo>(eventsList.size());

        for (Event event : eventsList) {
            try {
                if (!eventTypesSet.contains(event.getClass().getSimpleName())) {
                    continue;
                }
                // The key must be strictly greater; with eventId 500, key 500 is skipped and key
                // 501 is kept.
                if (eventId != null && event.getKey() <= eventId) {
                    logger.trace("ignoring event id={} as it is not greater than event id filter {}", event.getKey(), eventId);
                    continue;
                }
                logger.trace("adding vSphere event - eventId={}, eventType={}, created={}", event.getKey(), event.getClass().getName(),
                        event.createdTime.getTime());

                // Skip renamed non-template VM events with a blank user name on a vCenter server.
                if (vSphereEventIsVMMovedEventAndCannotBeHandledAndIsVCenter(isVCenter, event)) {
                    continue;
                }

                // The length limit is looked up again for every event that reaches this point.
                vsphereEventInfos.add(VSphereEventFactory.createVSphereEventInfo(serverId, event, getMaxDescriptionLength()));

            } catch (Exception e) {
                // A failure on one event only drops that event; the loop continues with the rest.
                logger.warn("Ignoring event '{}'", event.getClass().getSimpleName(), e);
            }
        }

        return vsphereEventInfos;
    }

    /*
     * Returns true for a VmRenamedEvent that is not a template, has a blank user name and comes from a vCenter server.
     */
    private boolean vSphereEventIsVMMovedEventAndCannotBeHandledAndIsVCenter(boolean isVCenter, final Event event) {

        if (event instanceof VmRenamedEvent) {
            VmEvent vmEvent = (VmEvent) event;
            // A null user name does not match; only a non-null name that trims to empty, such as "
            // ", does.
            boolean casePossible = !vmEvent.isTemplate() && event.getUserName() != null && event.getUserName().trim().isEmpty() // no current user
                    && isVCenter;
            if (casePossible) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates an event filtering specification for the root folder of the vcenter to include all
     * of the given events types.
     */
    private EventFilterSpec createEventFilter(ServiceInstance serviceInstance, String[] eventTypes, Calendar startTime) {
        Folder rootFolder = serviceInstance.getRootFolder();
        EventFilterSpecByEntity entitySpec = new EventFilterSpecByEntity();
        entitySpec.setEntity(rootFolder.getMOR());
        entitySpec.setRecursion(EventFilterSpecRecursionOption.children);

        EventFilterSpec spec = new EventFilterSpec();
        spec.setEntity(entitySpec);
        spec.setType(eventTypes);
        // A null startTime leaves the filter without a time bound.
        if (startTime != null) {
            EventFilterSpecByTime timeFilterSpec = new EventFilterSpecByTime();
            timeFilterSpec.setBeginTime(startTime);
            spec.setTime(timeFilterSpec);
        }
        // The guard keeps the type list from being built when trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("eventFilter types    : {}", Arrays.asList(eventTypes));
            if (startTime != null) {
                logger.trace("timeFilter begin time: {}", startTime.getTime());
            }

        }
        return spec;
    }

    /**
     * Orders events by their createdTime instants, earliest first.
     */
    class EventDateComparator implements Comparator<Event> {
        public int compare(Event o1, Event o2) {
            return o1.getCreatedTime().getTime().compareTo(o2.getCreatedTime().getTime());
        }
    }

    /**
     * Chooses the double-byte chunk length when the server uses double-byte characters and the
     * non-double-byte length otherwise, reading the parameter again on each call.
     */
    private int getMaxDescriptionLength() {
        if (ServerInfoUtils.isUsingDoubleByteCharacters()) {
            return parameterService.getRepositoryParameterValue(Parameter.DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        } else {
            return parameterService.getRepositoryParameterValue(Parameter.NON_DOUBLE_BYTE_CHUNK_LENGTH).getInteger();
        }
    }

}
