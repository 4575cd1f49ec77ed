/*
 * Holds the events for one start/end window and request type behind the EventCollection interface.
 * The public constructor stores the caller's list as given, and that list may be null. The
 * protected constructor starts with an empty ArrayList that subclasses such as the aggregate fill
 * in.
 */
package com.zaltadex.iwc.vsphere.events;

import com.zaltadex.iwc.events.EventCollection;
import com.zaltadex.iwc.events.EventRequestType;

import java.util.ArrayList;
import java.util.List;

public class VSphereEventCollection implements EventCollection<VSphereEvent> {
	protected long startTime;
	protected long endTime;
    protected List<VSphereEvent> events;
    protected EventRequestType vSphereRequestEventsType;

    public VSphereEventCollection(long startTime, long endTime, List<VSphereEvent> events, EventRequestType vSphereRequestEventsType) {
        this.startTime = startTime;
        this.endTime = endTime;
        // The reference is kept, so later changes the caller makes to this list show through
        // getEvents.
        this.events = events;
        this.vSphereRequestEventsType = vSphereRequestEventsType;
    }

    protected VSphereEventCollection(long startTime, long endTime, EventRequestType vSphereRequestEventsType) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.vSphereRequestEventsType = vSphereRequestEventsType;
        this.events = new ArrayList<VSphereEvent>();
    }

	@Override
	public long getStartTime() {
		return startTime;
	}

	@Override
	public long getEndTime() {
		return endTime;
	}

	@Override
	public List<VSphereEvent> getEvents() {
		return events;
	}

    public EventRequestType getVsphereRequestEventsType() {
        return vSphereRequestEventsType;
    }

    @Override
	public int getEventCount() {
		// A null list counts as zero events rather than throwing.
		return  events != null ?events.size() : 0;
	}

}
