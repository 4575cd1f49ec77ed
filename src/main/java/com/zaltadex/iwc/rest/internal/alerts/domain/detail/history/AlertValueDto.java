/*
 * Immutable triple of a value string, the AlertStatus it maps to, and a description. It is used as
 * an entry in the single and multi result history DTOs.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail.history;

import com.telletix.dpa.alert.domain.AlertStatus;

public class AlertValueDto {
    private final String value;
    private final AlertStatus status;
    private final String description;

    /**
     * Stores all three as given, with no null or format check on the value string.
     */
    public AlertValueDto(String value, AlertStatus status, String description) {
        this.value = value;
        this.status = status;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public AlertStatus getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "AlertValueDto{" +
                "value='" + value + '\'' +
                ", status=" + status +
                ", description=" + description +
                '}';
    }
}
