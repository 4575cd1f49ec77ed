/*
 * Immutable snapshot of one alert's current state for the REST layer: identifier, status, name,
 * category, type, the database instance it concerns, run and change times, and acknowledgement
 * details. Callers build it through the full constructor and Jackson serializes it through the
 * getters. Nothing is validated or copied, so every reference argument, null included, is exposed
 * exactly as passed.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.zaltadex.iwc.rest.internal.alerts.domain.detail.AlertAcknowledgeDto;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.alert.domain.AlertCategoryType;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;

public class AlertCurrentStatusDto {
    private final int alertId;
    private final AlertStatus status;
    private final String alertName;
    private final AlertCategoryType category;
    private final String type;
    private final AlertDatabaseInstanceDto databaseInstance;
    /**
     * Both timestamps are written as strings with millisecond precision and the zone offset in XXX
     * form, so a zero offset prints as Z and a two-hour offset as +02:00.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime lastRun;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime lastChange;
    private final AlertAcknowledgeDto acknowledge;

    /**
     * Argument order matters because several parameters share a type: alertName and type are both
     * Strings, and lastRun and lastChange are both ZonedDateTime, so swapping either pair compiles
     * but mislabels the output.
     */
    public AlertCurrentStatusDto(int alertId, AlertStatus status, String alertName, AlertCategoryType category,
                                 String type, AlertDatabaseInstanceDto databaseInstance, ZonedDateTime lastRun,
                                 ZonedDateTime lastChange, AlertAcknowledgeDto acknowledge) {
        this.alertId = alertId;
        this.status = status;
        this.alertName = alertName;
        this.category = category;
        this.type = type;
        this.databaseInstance = databaseInstance;
        this.lastRun = lastRun;
        this.lastChange = lastChange;
        this.acknowledge = acknowledge;
    }

    public int getAlertId() {
        return alertId;
    }

    public AlertStatus getStatus() {
        return status;
    }

    public String getAlertName() {
        return alertName;
    }

    public AlertCategoryType getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }

    public AlertDatabaseInstanceDto getDatabaseInstance() {
        return databaseInstance;
    }

    public ZonedDateTime getLastRun() {
        return lastRun;
    }

    public ZonedDateTime getLastChange() {
        return lastChange;
    }

    public AlertAcknowledgeDto getAcknowledge() {
        return acknowledge;
    }
    
    /**
     * Used for debug text: string fields are quoted, and nested objects contribute their own
     * toString output.
     */
    @Override
    public String toString() {
        return "AlertCurrentStatusDto{" +
                "alertId=" + alertId +
                ", status=" + status +
                ", alertName='" + alertName + '\'' +
                ", category=" + category +
                ", type='" + type + '\'' +
                ", databaseInstance=" + databaseInstance +
                ", lastRun=" + lastRun +
                ", lastChange=" + lastChange +
                ", acknowledge=" + acknowledge +
                '}';
    }
}
