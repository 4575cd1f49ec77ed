/*
 * REST view of a database instance: its numeric id, its name and its assigned alert groups. One
 * constructor converts a domain AlertDatabaseInstance, turning each assigned group into an
 * AlertGroupDto; the other takes ready-made values.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.zaltadex.iwc.rest.internal.alerts.domain.detail.AlertGroupDto;
import com.telletix.dpa.alert.domain.AlertDatabaseInstance;

import java.util.List;
import java.util.stream.Collectors;

public class AlertDatabaseInstanceDto {
    private final int dbId;
    private final String name;
    private final List<AlertGroupDto> assignedAlertGroups;

    public AlertDatabaseInstanceDto(AlertDatabaseInstance instance) {
        this.dbId = instance.getDbId();
        this.name = instance.getName();
        // Groups are converted in source order into an unmodifiable list; a null group list or a
        // null element makes this throw.
        this.assignedAlertGroups = instance.getAssignedAlertGroups().stream()
                .map(AlertGroupDto::new)
                .collect(Collectors.toUnmodifiableList());
    }
    
    /**
     * Keeps the caller's list itself, so later changes the caller makes to it show in this object.
     */
    public AlertDatabaseInstanceDto(int dbId, String name, List<AlertGroupDto> assignedAlertGroups) {
        this.dbId = dbId;
        this.name = name;
        this.assignedAlertGroups = assignedAlertGroups;
    }

    public int getDbId() {
        return dbId;
    }

    public String getName() {
        return name;
    }

    public List<AlertGroupDto> getAssignedAlertGroups() {
        return assignedAlertGroups;
    }

    @Override
    public String toString() {
        return "AlertDatabaseInstanceDto{" +
                "dbId=" + dbId +
                ", name='" + name + '\'' +
                ", assignedAlertGroups=" + assignedAlertGroups +
                '}';
    }
}
