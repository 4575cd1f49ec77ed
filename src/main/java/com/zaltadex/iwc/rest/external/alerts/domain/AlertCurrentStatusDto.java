/*
 * Assembles the current state of one alert for JSON output: its identity, status, category and
 * type, the database instance it watches as an AlertDatabaseInstanceDto, two timestamps, and the
 * acknowledge details as an AlertAcknowledgeDto. All fields are final and set once by the single
 * constructor, so a caller gathers every value first and then builds the object; Jackson reads it
 * through the getters and writes the nested objects in place.
 */
package com.zaltadex.iwc.rest.external.alerts.domain;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.alert.domain.AlertCategoryType;
import com.telletix.dpa.alert.domain.AlertStatus;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.ZonedDateTime;

@ApiModel(description = "Information about the alert's current status")
public class AlertCurrentStatusDto
{
    @ApiModelProperty("The alert's ID")
    private final int alertId;

    @ApiModelProperty("The name of the alert's current status")
    private final AlertStatus status;

    @ApiModelProperty("The alert's name")
    private final String alertName;

    @ApiModelProperty("The alert's category")
    private final AlertCategoryType category;

    @ApiModelProperty("The alert's type")
    private final String type;

    @ApiModelProperty("The database instance associated with the alert")
    private final AlertDatabaseInstanceDto databaseInstance;

    /**
     * lastRun and lastChange use the same text pattern as the acknowledge date, so all three
     * timestamps in one response share one format with milliseconds and offset.
     */
    @ApiModelProperty("Date and time of the alert's last run")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime lastRun;

    @ApiModelProperty("Date and time of the alert's last status change")
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime lastChange;

    @ApiModelProperty("The alert's acknowledge state")
    private final AlertAcknowledgeDto acknowledge;

    /**
     * Arguments are stored as given with no null checks, so a null databaseInstance or acknowledge
     * reaches the output as null; the two ZonedDateTime parameters share a type, so swapping
     * lastRun and lastChange still compiles.
     */
    public AlertCurrentStatusDto(int alertId,
                                 AlertStatus status,
                                 String alertName,
                                 AlertCategoryType category,
                                 String type,
                                 AlertDatabaseInstanceDto databaseInstance,
                                 ZonedDateTime lastRun,
                                 ZonedDateTime lastChange,
                                 AlertAcknowledgeDto acknowledge)
    {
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

    public int getAlertId()
    {
        return alertId;
    }

    public AlertStatus getStatus()
    {
        return status;
    }

    public String getAlertName()
    {
        return alertName;
    }

    public AlertCategoryType getCategory()
    {
        return category;
    }

    public String getType()
    {
        return type;
    }

    public AlertDatabaseInstanceDto getDatabaseInstance()
    {
        return databaseInstance;
    }

    public ZonedDateTime getLastRun()
    {
        return lastRun;
    }

    public ZonedDateTime getLastChange()
    {
        return lastChange;
    }

    public AlertAcknowledgeDto getAcknowledge()
    {
        return acknowledge;
    }

    @Override
    public String toString()
    {
        // Nested DTOs are rendered through their own toString, so the whole object graph appears
        // on one line.
        return "AlertCurrentStatusDto{" + "alertId=" + alertId + ", status=" + status + ", alertName='" + alertName + '\'' + ", category=" + category + ", type='" + type + '\''
                + ", databaseInstance=" + databaseInstance + ", lastRun=" + lastRun + ", lastChange=" + lastChange + ", acknowledge=" + acknowledge + '}';
    }
}
