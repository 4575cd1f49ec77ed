/*
 * Pairs an alert id with its name, with value equality. Two mappings are equal when both fields
 * match, nulls included through Objects.equals, and hashCode uses the same two fields, so
 * instances work as set or map keys. With no setters, the values stay fixed after construction.
 */
package com.zaltadex.iwc.rest.internal.rules.domain;

import java.util.Objects;

public class AlertNameMappingDto {
    private Integer alertId;
    private String alertName;

    public AlertNameMappingDto(Integer alertId, String alertName) {
        this.alertId = alertId;
        this.alertName = alertName;
    }

    public Integer getAlertId() {
        return alertId;
    }

    public String getAlertName() {
        return alertName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AlertNameMappingDto that = (AlertNameMappingDto) o;
        return Objects.equals(alertId, that.alertId) && Objects.equals(alertName, that.alertName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertId, alertName);
    }
}
