package com.zaltadex.iwc.events;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a collection of custom events that occurred.
 * 
 */
public class CustomEventCollection implements EventCollection<CustomEvent> {

    /**
     * Fields are protected so subclasses can read and set them directly; startOfFirstTimeSlice
     * stays 0 until its setter is called.
     */
    protected long startTime;
    protected long endTime;
    protected long startOfFirstTimeSlice;
    protected List<CustomEvent> events;

    /**
     * Creates an instance of {@code CustomEventCollection}.
     * 
     * @param startTime the beginning date and time for the events that are
     *            searched
     * @param endTime the ending date and time for the events that are searched
     * @param events the list of events for the specified time range
     */
    public CustomEventCollection(long startTime, long endTime, List<CustomEvent> events) {
        super();
        this.startTime = startTime;
        this.endTime = endTime;
        // The given list is kept as is, not copied, so later addEvent calls change the caller's
        // list, and a null list is allowed.
        this.events = events;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    public void setStartOfFirstTimeSlice(long startOfFirstTimeSlice) {
        this.startOfFirstTimeSlice = startOfFirstTimeSlice;
    }

    public long getStartOfFirstTimeSlice() {
        return startOfFirstTimeSlice;
    }

    /**
     * Creates the list on first use when the collection was built with null events.
     */
    public void addEvent(CustomEvent e) {
        if (events == null) {
            events = new ArrayList<>();
        }
        events.add(e);
    }

    @Override
    public List<CustomEvent> getEvents() {
        return events;
    }

    /**
     * Returns 0 for a null list instead of failing.
     */
    @Override
    public int getEventCount() {
        return (events == null ? 0 : events.size());
    }
}
