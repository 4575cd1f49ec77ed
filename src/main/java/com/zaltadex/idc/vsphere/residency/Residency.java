package com.zaltadex.idc.vsphere.residency;

/**
 * A period during which something resided on a host or VM (identified by id and name). Times are
 * milliseconds since the epoch; an end time of 0 means the residency is still open.
 */
public class Residency {

    private final Long id;
    private final String name;
    private final long startTime;
    private final long endTime;

    /**
     * Nothing checks that the end is after the start. A non-zero end before the start gives a
     * residency that contains no time at all.
     */
    public Residency(Long id, String name, long startTime, long endTime) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * True when the time lies from the start to the end, both inclusive; an open residency
     * contains every time from its start on.
     */
    public boolean containsTime(long time) {
        // Start 1000 and end 2000 contains 2000 but not 2001; start 1000 and end 0 contains every
        // time from 1000 on.
        return time >= startTime && (endTime == 0 || time <= endTime);
    }

    @Override
    public String toString() {
        return "Residency [id=" + id + ", name=" + name + ", startTime=" + startTime + ", endTime=" + endTime + "]";
    }
}
