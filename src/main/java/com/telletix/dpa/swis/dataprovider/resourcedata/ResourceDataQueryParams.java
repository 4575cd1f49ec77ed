/*
 * Holds the resource-data query parameters gathered from a filter, and each can be set only once.
 * Every setter stores its argument only while the field is null and returns true; once a value is
 * present it returns false and changes nothing. The provider reads the getters after the filter
 * visit, and a getter returns null when no term set its field.
 */
package com.telletix.dpa.swis.dataprovider.resourcedata;

import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.time.ZonedDateTime;

public class ResourceDataQueryParams {
    private Integer databaseId;
    private String resourceName;
    private String categoryName;
    /**
     * Both bounds are inclusive, because the handler already shifted strict comparisons by one
     * millisecond.
     */
    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    /**
     * timeUnit is passed to the adapter unchanged, whereas timesliceUnit is converted to a
     * MetricResolution and checked by the provider.
     */
    private TimeUnit timeUnit;
    private TimeUnit timesliceUnit;

    public Integer getDatabaseId() {
        return databaseId;
    }

    /**
     * A null argument leaves the field empty yet returns true, so a later call can still set it.
     */
    public boolean setDatabaseId(Integer databaseId) {
        if (!hasDatabaseId()) {
            this.databaseId = databaseId;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasDatabaseId() {
        return databaseId != null;
    }

    public String getResourceName() {
        return resourceName;
    }

    public boolean setResourceName(String resourceName) {
        if (!hasResourceName()) {
            this.resourceName = resourceName;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasResourceName() {
        return resourceName != null;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public boolean setCategoryName(String categoryName) {
        if (!hasCategoryName()) {
            this.categoryName = categoryName;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasCategoryName() {
        return categoryName != null;
    }

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    /**
     * A second lower bound is refused even when it is tighter, because the first stored bound
     * wins.
     */
    public boolean setStartTime(ZonedDateTime startTime) {
        if (!hasStartTime()) {
            this.startTime = startTime;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasStartTime() {
        return startTime != null;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public boolean setEndTime(ZonedDateTime endTime) {
        if (!hasEndTime()) {
            this.endTime = endTime;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasEndTime() {
        return endTime != null;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    public boolean setTimeUnit(TimeUnit unit) {
        if (!hasTimeUnit()) {
            this.timeUnit = unit;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasTimeUnit() {
        return timeUnit != null;
    }

    public TimeUnit getTimesliceUnit() {
        return timesliceUnit;
    }

    public boolean setTimesliceUnit(TimeUnit unit) {
        if (!hasTimesliceUnit()) {
            this.timesliceUnit = unit;
        }
        else {
            return false;
        }

        return true;
    }

    public boolean hasTimesliceUnit() {
        return timesliceUnit != null;
    }
}
