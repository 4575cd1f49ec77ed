/*
 * Holds one query window [startTime, endTime) and the events loaded for it, grouped by event time
 * in a sorted map so the cache can cut out sub-ranges. The row mapper fills it one event at a time
 * through addCustomEvent, and then the whole holder is handed to the cache.
 */
package com.zaltadex.iwc.events.dao;

import com.zaltadex.iwc.events.CustomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;

class CustomEventCacheHolder {
    private long startTime;

    private long endTime;

    private ConcurrentNavigableMap<Long, List<CustomEvent>> eventMap;

    public CustomEventCacheHolder(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.eventMap = new ConcurrentSkipListMap<>();
    }

    /**
     * Events with the same timestamp share one list and are appended in the order they are added.
     */
    protected void addCustomEvent(CustomEvent event) {
        Long eventDate = event.getEventTime();

        List<CustomEvent> eventList = eventMap.get(eventDate);
        if (eventList == null) {
            eventList = new ArrayList<CustomEvent>();
            eventMap.put(eventDate, eventList);
        }
        eventList.add(event);
    }

    protected ConcurrentNavigableMap<Long, List<CustomEvent>> getEventMap() {
        return eventMap;
    }

    protected long getStartTime() {
        return startTime;
    }

    protected long getEndTime() {
        return endTime;
    }

}
