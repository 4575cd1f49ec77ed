/*
 * Presents one acknowledge detail as an ACKNOWLEDGE entry of an alert's event history, with the
 * same date, type and detail getters as StatusEvent.
 */
package com.telletix.dpa.alert.status.detail.domain;

import com.telletix.dpa.alert.domain.AcknowledgeDetail;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * An (un-)acknowledge in the event history of an alert on a database.
 */
public class AcknowledgeEvent {

    @NotNull
    private final AcknowledgeDetail detail;

    public AcknowledgeEvent(@NotNull AcknowledgeDetail detail) {
        this.detail = detail;
    }

    @NotNull
    public ZonedDateTime getEventDate() {
        // No date is stored here; each call reads it from the wrapped detail.
        return detail.getDateTime();
    }

    @NotNull
    public HistoryEventType getEventType() {
        return HistoryEventType.ACKNOWLEDGE;
    }

    @NotNull
    public AcknowledgeDetail getDetail() {
        return detail;
    }
}
