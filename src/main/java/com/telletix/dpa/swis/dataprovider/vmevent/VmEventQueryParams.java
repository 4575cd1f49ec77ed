/*
 * Holds the time window of a VM event query beside the database ids from its base class. Each
 * bound is set at most once, and a null bound lets the adapter derive a one-hour window.
 */
package com.telletix.dpa.swis.dataprovider.vmevent;

import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;

import java.time.ZonedDateTime;

public class VmEventQueryParams extends BaseQueryParamsWithDatabaseIds {
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;

    public VmEventQueryParams() {
        super();
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public boolean setStartTime(ZonedDateTime startTime) {
        // The first value wins, and later calls return false. Passing null keeps the bound unset,
        // so a later call can still set it.
        if (hasStartTime()) {
            return false;
        }
        this.startTime = startTime;
        return true;
    }

    public boolean hasStartTime() {
        return startTime != null;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public boolean setEndTime(ZonedDateTime endTime) {
        if (hasEndTime()) {
            return false;
        }
        this.endTime = endTime;
        return true;
    }

    public boolean hasEndTime() {
        return endTime != null;
    }
}
