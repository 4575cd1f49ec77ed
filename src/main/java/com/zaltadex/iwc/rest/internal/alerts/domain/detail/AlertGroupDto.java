/*
 * Immutable snapshot of an alert group's id and name, copied from an AlertGroup when the DTO is
 * built and exposed only through getters.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain.detail;

import com.zaltadex.iwc.alerts.AlertGroup;

/**
 * An alert group through which an alert is assigned to a database.
 */
public class AlertGroupDto {
    private final String id;
    private final String name;

    /**
     * Reads both values once, so later changes to the group do not show here; a null group throws
     * NullPointerException.
     */
    public AlertGroupDto(AlertGroup group) {
        this.id = group.getId();
        this.name = group.getName();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "AlertGroupDto{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
