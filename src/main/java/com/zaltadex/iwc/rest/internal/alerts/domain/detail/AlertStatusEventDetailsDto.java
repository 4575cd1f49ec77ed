/*
 * Immutable description of one alert status event: the status reached, a duration, a count and
 * optional extra properties. It holds no logic, and its toString nests the properties' own
 * toString output.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.telletix.dpa.alert.domain.AlertStatus;

public class AlertStatusEventDetailsDto {
    private final AlertStatus alertStatus;
    /**
     * The unit of this value is set by whoever builds the object, since the class only stores it.
     */
    private final long duration;
    private final int count;
    private final AlertStatusEventPropertiesDto properties;

    /**
     * Takes the four values as given, with no range or null checks, so a zero or negative duration
     * or count passes through unchanged.
     */
    public AlertStatusEventDetailsDto(
            AlertStatus alertStatus,
            long duration,
            int count,
            AlertStatusEventPropertiesDto properties) {
        this.alertStatus = alertStatus;
        this.duration = duration;
        this.count = count;
        this.properties = properties;
    }

    public AlertStatus getAlertStatus() {
        return alertStatus;
    }

    public long getDuration() {
        return duration;
    }

    public int getCount() {
        return count;
    }

    public AlertStatusEventPropertiesDto getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "AlertStatusEventDetailsDto{" +
                "alertStatus=" + alertStatus +
                ", duration=" + duration +
                ", count=" + count +
                ", properties=" + properties +
                '}';
    }
}
