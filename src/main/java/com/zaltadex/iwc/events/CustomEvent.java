/*
 * Holds one custom event as an immutable value, built only through the nested builder, whose
 * defaults and fluent setters the private constructor copies field by field. The constructor falls
 * back to the CUSTOM type when the builder's type was set to null. Callers read the fields through
 * getters, get a display string for the time from getFormattedEventTime, and sort events by time
 * through compareTo, which compares only the event time.
 */
package com.zaltadex.iwc.events;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Represents a custom event.
 * 
 *
 */
public final class CustomEvent implements Event {

    /**
     * The pattern gives month/day/year with a 12-hour clock whose hour is not zero-padded, then an
     * AM/PM marker.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter
            .ofPattern("MM/dd/yyyy h:mm:ss a");

    private final long entityId;
    /**
     * Boxed so that it can stay null when the builder never sets a database id.
     */
    private final Integer databaseId;
    private final long eventTime;
    private final String eventTitle;
    private final String description;
    private final String createdBy;
    private final String url;
    private final CustomEventType eventType;
    private final boolean primaryEntityEvent;

    /**
     * Creates a new CustomEvent.
     * 
     * @param builder the builder used for the constructor
     */
    private CustomEvent(CustomEventBuilder builder) {
        super();
        entityId = builder.entityId;
        databaseId = builder.databaseId;
        eventTitle = builder.eventTitle;
        eventTime = builder.eventTime;
        description = builder.description;
        createdBy = builder.createdBy;
        primaryEntityEvent = builder.primaryEntityEvent;
        // The builder starts with CUSTOM, but eventType(null) can overwrite that, so this check
        // keeps the field non-null for callers such as the IDLE check in the annotation HTML.
        if (builder.eventType == null) {
            eventType = CustomEventType.CUSTOM;
        } else {
            eventType = builder.eventType;
        }
        url = builder.url;
    }

    @Override
    public long getEntityId() {
        return entityId;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    @Override
    public long getEventTime() {
        return eventTime;
    }

    /**
     * Turns the epoch-millisecond time into a ZonedDateTime through DateTimeUtils, so the zone
     * shown is whatever that helper applies, and then formats it with the shared pattern.
     */
    public String getFormattedEventTime() {
        final ZonedDateTime time = DateTimeUtils.zdtFromMillis(getEventTime());
        return DATE_TIME_FORMATTER.format(time);
    }

    public String getEventTitle() {
        return eventTitle;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public CustomEventType getEventType() {
        return eventType;
    }

    public String getUrl() {
        return url;
    }
    
    @Override
    public boolean isPrimaryEntityEvent() {
        return primaryEntityEvent;
    }

    /**
     * Orders events by ascending event time only, so two different events with the same time
     * compare as 0; Long.compare avoids the overflow a subtraction of two longs could hit.
     */
    @Override
    public int compareTo(Event e) {
        return Long.compare(this.getEventTime(), e.getEventTime());
    }

    /**
     * Lists every field, including nulls, which StringBuilder prints as "null".
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();

        builder.append(this.getClass().getSimpleName());
        builder.append(" [");
        builder.append("entityId=").append(entityId);
        builder.append(", databaseId=").append(databaseId);
        builder.append(", eventTime=").append(eventTime);
        builder.append(", eventTitle=").append(eventTitle);
        builder.append(", description=").append(description);
        builder.append(", createdBy=").append(createdBy);
        builder.append(", eventType=").append(eventType);
        builder.append(", url=").append(url);
        builder.append(", primaryEntityEvent=").append(primaryEntityEvent);
        builder.append(']');

        return builder.toString();
    }

    /**
     * The nested static 'builder' class used to build this class's instances
     *
     */
    public static class CustomEventBuilder {

        /**
         * The value -1 marks a missing entity id; it is also what the Long overload stores for a
         * null argument.
         */
        private long entityId = -1;
        private Integer databaseId;
        /**
         * If eventTime is never set, the event time stays 0, the epoch.
         */
        private long eventTime;
        private String eventTitle;
        private String description;
        private String createdBy;
        private String url;
        private CustomEventType eventType = CustomEventType.CUSTOM;
        /**
         * Events count as primary unless a caller clears this flag, which makes the annotation
         * HTML highlight them.
         */
        private boolean primaryEntityEvent = true;

        /**
         * Empty constructor.
         */
        public CustomEventBuilder() {
            super();
        }

        public CustomEventBuilder entityId(long entityId) {
            this.entityId = entityId;
            return this;
        }

        /**
         * Unboxes with a null guard, so entityId((Long) null) gives -1 rather than throwing.
         */
        public CustomEventBuilder entityId(Long entityId) {
            this.entityId = (entityId == null ? -1 : entityId);
            return this;
        }

        public CustomEventBuilder databaseId(Integer databaseId) {
            this.databaseId = databaseId;
            return this;
        }

        public CustomEventBuilder eventTime(long eventTime) {
            this.eventTime = eventTime;
            return this;
        }

        public CustomEventBuilder eventTitle(String eventTitle) {
            this.eventTitle = eventTitle;
            return this;
        }

        public CustomEventBuilder description(String description) {
            this.description = description;
            return this;
        }

        public CustomEventBuilder createdBy(String createdBy) {
            this.createdBy = createdBy;
            return this;
        }

        public CustomEventBuilder eventType(CustomEventType eventType) {
            this.eventType = eventType;
            return this;
        }

        public CustomEventBuilder primaryEntityEvent(boolean primaryEntityEvent) {
            this.primaryEntityEvent = primaryEntityEvent;
            return this;
        }

        public CustomEventBuilder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Each call makes a new event from the builder's current values, so one builder can be
         * changed and built again without affecting events already built.
         */
        public CustomEvent build() {
            return new CustomEvent(this);
        }
    }

}
