/*
 * Records one acknowledge state change as four final fields plus a toString for logs. It
 * implements Serializable because AlertAcknowledgeEvent, which has a serialVersionUID, holds one
 * as a field, and default serialization needs every non-transient field to be serializable.
 */
package com.telletix.dpa.alert.domain;

import java.io.Serializable;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One (un-)acknowledge of an alert on a database: when, by whom (null when done automatically),
 * which way, and the note given.
 */
public class AcknowledgeDetail implements Serializable {

    /**
     * Keep this value fixed while the serialized form stays the same; changing it makes earlier
     * serialized instances fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -4418923657120364519L;

    @NotNull
    private final ZonedDateTime dateTime;
    @Nullable
    private final String user;
    @NotNull
    private final AcknowledgeType acknowledge;
    @Nullable
    private final String note;

    public AcknowledgeDetail(@NotNull ZonedDateTime dateTime, @Nullable String user, @NotNull AcknowledgeType acknowledge, @Nullable String note) {
        this.dateTime = dateTime;
        this.user = user;
        this.acknowledge = acknowledge;
        this.note = note;
    }

    @NotNull
    public ZonedDateTime getDateTime() {
        return dateTime;
    }

    @Nullable
    public String getUser() {
        return user;
    }

    @NotNull
    public AcknowledgeType getAcknowledge() {
        return acknowledge;
    }

    @Nullable
    public String getNote() {
        return note;
    }

    @Override
    public String toString() {
        // User and note are quoted, so a missing one prints in quotes, e.g. user='null' for an
        // automatic acknowledge.
        return "AcknowledgeDetail{" +
                "dateTime=" + dateTime +
                ", user='" + user + '\'' +
                ", acknowledge=" + acknowledge +
                ", note='" + note + '\'' +
                '}';
    }
}
