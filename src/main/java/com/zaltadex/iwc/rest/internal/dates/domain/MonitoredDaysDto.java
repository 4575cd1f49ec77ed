/*
 * Holds one day's record count. The day is derived from a millisecond epoch timestamp in the JVM's
 * default time zone. It is serialized as an ISO yyyy-MM-dd string under the key "date".
 */
package com.zaltadex.iwc.rest.internal.dates.domain;

import com.zaltadex.iwc.database.MonitoredDay;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

public class MonitoredDaysDto {

    private final LocalDate date;

    private final int count;

    public MonitoredDaysDto(MonitoredDay day) {
        // The time of day is dropped. For example, epoch millisecond 0 gives 1970-01-01 under UTC
        // but 1969-12-31 in a zone behind UTC, such as UTC-5.
        this.date = LocalDateTime.ofInstant(Instant.ofEpochMilli(day.getTime()), TimeZone.getDefault().toZoneId())
                .toLocalDate();
        this.count = day.getNumberOfRecords();
    }

    /**
     * Same conversion as above, for callers that hold the raw milliseconds and count instead of a
     * MonitoredDay.
     */
    public MonitoredDaysDto(long date, int count) {
        this.date = LocalDateTime.ofInstant(Instant.ofEpochMilli(date), TimeZone.getDefault().toZoneId())
                .toLocalDate();
        this.count = count;
    }

    @JsonProperty("date")
    public String getFormattedDate() {
        return DateTimeFormatter.ISO_LOCAL_DATE.format(date);
    }

    public int getCount() {
        return count;
    }
}
