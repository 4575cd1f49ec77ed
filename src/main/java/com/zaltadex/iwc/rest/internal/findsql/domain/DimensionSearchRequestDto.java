/*
 * Carries an optional search time window as a start and an end offset date-time; the values are
 * set once through the constructor and only read afterward.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import java.time.OffsetDateTime;

public final class DimensionSearchRequestDto {
    private OffsetDateTime timeRangeFrom;
    private OffsetDateTime timeRangeTo;

    /**
     * Leaves both bounds null; the class has no setters.
     */
    public DimensionSearchRequestDto() {
    }

    public DimensionSearchRequestDto(OffsetDateTime timeRangeFrom, OffsetDateTime timeRangeTo) {
        this.timeRangeFrom = timeRangeFrom;
        this.timeRangeTo = timeRangeTo;
    }

    public OffsetDateTime getTimeRangeFrom() {
        return timeRangeFrom;
    }

    public OffsetDateTime getTimeRangeTo() {
        return timeRangeTo;
    }

    @Override
    public String toString() {
        return "DimensionSearchRequestDto{" +
                "timeRangeFrom=" + timeRangeFrom +
                ", timeRangeTo=" + timeRangeTo +
                '}';
    }
}
