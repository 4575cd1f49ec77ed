package com.zaltadex.iwc.vsphere.events;

import com.zaltadex.iwc.events.EventRequestType;

import java.util.Collections;
import java.util.List;

/**
 * Aggregates/combines other VSphereEventCollections into a single collection. Aggregation is only available prior to
 * using collection functionality (i.e., pre getEvents())
 */
public class AggregateVSphereEventCollection extends VSphereEventCollection {

    public AggregateVSphereEventCollection(long startTime, long endTime, EventRequestType vSphereRequestEventsType) {
        super(startTime, endTime, vSphereRequestEventsType);
    }


    /** Aggregation of VsphereEventCollection objects */
    public void addEventCollection(VSphereEventCollection vSphereEventCollection) {
        // Copies the other collection's current events into this one; later changes to that
        // collection are not picked up. Duplicates are kept.
        List<VSphereEvent> otherEvents = vSphereEventCollection.getEvents();
        if (otherEvents != null) {
            events.addAll(otherEvents);
        }
    }

    @Override
    public List<VSphereEvent> getEvents() {
        // Sorts in place by event time on every call, so the returned list is the same mutable
        // list, now ordered.
        Collections.sort(events);
        return events;
    }

}
