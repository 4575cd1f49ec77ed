/*
 * Immutable detail record for one alert result on a database: status, a single value or a list of
 * multi-row results, description, database name, run and change times, and acknowledgement. It is
 * filled entirely through the constructor and read through getters. Values, lists included, are
 * kept as passed without copying or checks, so a caller that later modifies the multiValue list
 * changes what this object reports.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.zaltadex.iwc.rest.internal.alerts.domain.detail.AlertAcknowledgeDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.CurrentMultiResultDto;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;
import java.util.List;

public class AlertStatusDetailDto {
    private final AlertStatus status;
    private final String value;
    private final List<CurrentMultiResultDto> multiValue;
    private final String description;
    private final String dbName;
    /**
     * Serialized as a string with milliseconds and an XXX offset, which renders UTC as Z.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime lastRun;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private final ZonedDateTime lastChange;
    private final AlertAcknowledgeDto acknowledge;

    /**
     * value and multiValue are independent parameters, and nothing here requires only one of them
     * to be set. description and dbName are both Strings, so their order matters.
     */
    public AlertStatusDetailDto(AlertStatus status, String value, List<CurrentMultiResultDto> multiValue,
                                String description, String dbName, ZonedDateTime lastRun, ZonedDateTime lastChange,
                                AlertAcknowledgeDto acknowledge) {
        this.status = status;
        this.value = value;
        this.multiValue = multiValue;
        this.description = description;
        this.dbName = dbName;
        this.lastRun = lastRun;
        this.lastChange = lastChange;
        this.acknowledge = acknowledge;
    }

    public AlertStatus getStatus() {
        return status;
    }

    public String getValue() {
        return value;
    }

    public List<CurrentMultiResultDto> getMultiValue() {
        return multiValue;
    }

    public String getDescription() {
        return description;
    }

    public String getDbName() {
        return dbName;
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
     * Used for debug text: description is printed without quotes, unlike the other string fields.
     */
    @Override
    public String toString() {
        return "AlertStatusDetailDto{" +
                "status=" + status +
                ", value='" + value + '\'' +
                ", multiValue=" + multiValue +
                ", description=" + description +
                ", dbName='" + dbName + '\'' +
                ", lastRun=" + lastRun +
                ", lastChange=" + lastChange +
                ", acknowledge=" + acknowledge +
                '}';
    }
}
