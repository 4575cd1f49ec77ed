package com.zaltadex.iwc.events.annotations;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.events.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects events for one annotation marker, keeping running totals as each event is added so the
 * first and last times, the average time and the base-entity flag need no rescan. The first and
 * last times are those of the first and most recent calls to addEvent, not the minimum and
 * maximum, so they match the time span only when events are added in time order.
 */
public class EventAnnotationGroup {
	private List<Event> events = new ArrayList<>();
	private long eventTimeSummation;
	private long firstEventTime;
	private long lastEventTime;
	private boolean specificToBaseEntity = false;

	public void addEvent(Event e) {
		long eventTime = e.getEventTime();
		if (events.isEmpty()) {
			firstEventTime = eventTime;
		}
		events.add(e);
		lastEventTime = eventTime;
		// Running sum for getAverageTime; for example, times 1000, 2000 and 4000 sum to 7000.
		eventTimeSummation += eventTime;
		// The flag only ever turns on: one primary event makes the whole group count as specific
		// to the base entity.
		if (e.isPrimaryEntityEvent()){
			specificToBaseEntity = true;
		}
	}

    public boolean isSpecificToBaseEntity() {
        return specificToBaseEntity;
    }
    
    public List<Event> getEvents() {
		return events;
	}

	public int getEventCount() {
		return events.size();
	}

	public long getFirstEventTime() {
		return firstEventTime;
	}

	public long getLastEventTime() {
		return lastEventTime;
	}

	/**
	 * Compares only the stored first and last times; with no events both are 0.
	 */
	public boolean eventsAllInSameDay() {
		return DateTimeUtils.inSameDay(firstEventTime, lastEventTime);
	}
	
	/**
	 * Integer division drops the remainder, so 7000 / 3 gives 2333; an empty group returns 0
	 * instead of dividing by zero.
	 */
	public long getAverageTime() {
		long time = 0;
		if (!events.isEmpty()) {
			time = eventTimeSummation / events.size();
		}
		return time;
	}
	
}
