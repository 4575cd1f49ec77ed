package com.zaltadex.iwc.events;

import java.util.List;

/**
 * Represents a collection of events that occurred.
 * 
 */
public interface EventCollection<T extends Event> {

    /**
     * The start and end times bound the searched range of the events.
     */
    public long getStartTime();

    public long getEndTime();

    public List<T> getEvents();

    public int getEventCount();
}
