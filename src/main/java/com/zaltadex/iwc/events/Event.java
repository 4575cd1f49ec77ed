/*
 * Common view of an event: entity, primary flag, time, description; comparable.
 */
package com.zaltadex.iwc.events;

public interface Event extends Comparable<Event> {
    public long getEntityId();
    public boolean isPrimaryEntityEvent();
    public long getEventTime();
    public String getDescription();
}
