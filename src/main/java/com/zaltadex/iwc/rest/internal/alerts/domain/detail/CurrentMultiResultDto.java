package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.telletix.dpa.alert.domain.AlertStatus;

/**
 * One row of the current result of a multiple-value alert: its name, value, description and the
 * status it produced. A null description is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CurrentMultiResultDto {
    /**
     * NON_NULL covers every field, not only description, so a null name, value or status is also
     * left out of the JSON.
     */
    private final String name;
    /**
     * Held as text whatever the alert measures. No numeric type is kept.
     */
    private final String value;
    private final String description;
    private final AlertStatus status;

    public CurrentMultiResultDto(String name, String value, String description, AlertStatus status) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    public AlertStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "CurrentMultiResultDto{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", description='" + description + '\'' +
                ", status=" + status +
                '}';
    }
}
