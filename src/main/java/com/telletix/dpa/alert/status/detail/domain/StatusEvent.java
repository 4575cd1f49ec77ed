/*
 * Pairs a date with a status period detail as a STATUS entry of an alert's event history, with the
 * same getters as AcknowledgeEvent.
 */
package com.telletix.dpa.alert.status.detail.domain;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * A status period in the event history of an alert on a database.
 */
public class StatusEvent {

    @NotNull
    private final ZonedDateTime eventDate;
    @NotNull
    private final StatusEventDetail detail;

    public StatusEvent(@NotNull ZonedDateTime eventDate, @NotNull StatusEventDetail detail) {
        // The date is kept apart from the detail's from and to times, and nothing here ties it to
        // either of them.
        this.eventDate = eventDate;
        this.detail = detail;
    }

    @NotNull
    public ZonedDateTime getEventDate() {
        return eventDate;
    }

    @NotNull
    public HistoryEventType getEventType() {
        return HistoryEventType.STATUS;
    }

    @NotNull
    public StatusEventDetail getDetail() {
        return detail;
    }
}
