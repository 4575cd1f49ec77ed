/*
 * Holds an optional time window for a deadlock query, on top of the base class's database ids.
 * Each bound stays null until it is set, and hasStartTime and hasEndTime let callers tell an open
 * bound from a given one.
 */
package com.telletix.dpa.swis.dataprovider.deadlock;

import com.telletix.dpa.swis.dataprovider.BaseQueryParamsWithDatabaseIds;

import java.time.ZonedDateTime;

/**
 * Database ids and the time window of a deadlock query.
 */
public class DeadlockQueryParams extends BaseQueryParamsWithDatabaseIds {
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(ZonedDateTime startTime) {
        this.startTime = startTime;
    }

    public boolean hasStartTime() {
        return startTime != null;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(ZonedDateTime endTime) {
        this.endTime = endTime;
    }

    public boolean hasEndTime() {
        return endTime != null;
    }
}
