/*
 * Common base for alert history entries, holding when the event happened, its HistoryEventType and
 * a details payload. Subclasses only choose the payload type at construction, and Jackson writes
 * all three through the getters.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.alert.status.detail.domain.HistoryEventType;

import java.time.ZonedDateTime;

public abstract class HistoryEventDto {
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime eventDate;
    private final HistoryEventType eventType;
    /**
     * Declared as Object, so Jackson serializes whatever runtime type a subclass passed in.
     */
    private final Object details;

    /**
     * Protected, so only subclasses can create events, and each one fixes the details type.
     */
    protected HistoryEventDto(ZonedDateTime eventDate, HistoryEventType eventType, Object details) {
        this.eventDate = eventDate;
        this.eventType = eventType;
        this.details = details;
    }

    public ZonedDateTime getEventDate() {
        return eventDate;
    }

    public HistoryEventType getEventType() {
        return eventType;
    }

    public Object getDetails() {
        return details;
    }

    /**
     * Subclasses that do not override this, such as both shown here, still print with the
     * HistoryEventDto label.
     */
    @Override
    public String toString() {
        return "HistoryEventDto{" +
                "eventDate=" + eventDate +
                ", eventType=" + eventType +
                ", details=" + details +
                '}';
    }
}
