/*
 * Immutable record of one acknowledgement: who gave it, when, which AcknowledgeType, and an
 * optional note. Its public getters expose the fields for JSON serialization, and it appears both
 * as the details of AcknowledgeEventDto and inside AlertStatusEventPropertiesDto.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.alert.domain.AcknowledgeType;

import java.time.ZonedDateTime;

public class AlertAcknowledgeDto {
    private final String user;

    /**
     * Written as text with three-digit milliseconds and the zone's offset, where XXX gives +02:00
     * style or Z for a zero offset.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime date;

    private final AcknowledgeType acknowledge;
    private final String note;

    /**
     * Stores the arguments as given, with no null checks.
     */
    public AlertAcknowledgeDto(String user, ZonedDateTime date, AcknowledgeType acknowledge, String note) {
        this.user = user;
        this.date = date;
        this.acknowledge = acknowledge;
        this.note = note;
    }

    public String getUser() {
        return user;
    }

    public AcknowledgeType getAcknowledge() {
        return acknowledge;
    }

    public String getNote() {
        return note;
    }

    public ZonedDateTime getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "AlertAcknowledgeDto{" +
                "user='" + user + '\'' +
                ", date=" + date +
                ", acknowledge=" + acknowledge +
                ", note='" + note + '\'' +
                '}';
    }
}
