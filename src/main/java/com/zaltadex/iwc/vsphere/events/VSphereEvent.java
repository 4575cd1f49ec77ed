/*
 * Holds one event's entity id, time, description and primary-entity flag, all set in the
 * constructor with no setters. Events are ordered by time alone, which is the order
 * Collections.sort gives in the aggregate collection.
 */
package com.zaltadex.iwc.vsphere.events;

import com.zaltadex.iwc.events.Event;

/**
 * Lightweight version of ConvEvent used for serialization in rich domain object (cubes, charts, etc).
 */
public class VSphereEvent implements Event {

    private long entityId;
    private long eventTime;
    private String description;
    private boolean primaryEntityEvent;

    public VSphereEvent(long entityId, long eventTime, String description, boolean primaryEntityEvent) {
        this.entityId = entityId;
        this.eventTime = eventTime;
        this.description = description;
        this.primaryEntityEvent = primaryEntityEvent;
    }

    @Override
    public boolean isPrimaryEntityEvent() {
        return primaryEntityEvent;
    }

    @Override
    public long getEntityId() {
        return entityId;
    }

    @Override
    public long getEventTime() {
        return eventTime;
    }

    @Override
    public String getDescription() {
        return description;
    }


    @Override
    public int compareTo(Event event) {
        // Only the sign of the difference is returned: for times 5000 and 3000 the difference is
        // 2000, so the result is 1. Equal times give 0 whatever the entity or description.
        long time = this.getEventTime() - event.getEventTime();
        if (time < 0) {
            return -1;
        } else if (time > 0) {
            return 1;
        } else {
            return 0;
        }
    }
}
