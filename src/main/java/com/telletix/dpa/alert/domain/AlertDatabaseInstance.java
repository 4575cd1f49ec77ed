package com.telletix.dpa.alert.domain;

import com.zaltadex.iwc.alerts.AlertGroup;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A monitored database as alert views show it: id, name and the alert groups through which the
 * alert is assigned to it.
 */
public class AlertDatabaseInstance {

    private final int dbId;
    @NotNull
    private final String name;
    @NotNull
    private final List<AlertGroup> assignedAlertGroups;

    public AlertDatabaseInstance(int dbId, @NotNull String name, @NotNull List<AlertGroup> assignedAlertGroups) {
        this.dbId = dbId;
        this.name = name;
        this.assignedAlertGroups = assignedAlertGroups;
    }

    public int getDbId() {
        return dbId;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @NotNull
    public List<AlertGroup> getAssignedAlertGroups() {
        return assignedAlertGroups;
    }

    @Override
    public String toString() {
        return "AlertDatabaseInstance{" +
                "dbId=" + dbId +
                ", name='" + name + '\'' +
                ", assignedAlertGroups=" + assignedAlertGroups +
                '}';
    }
}
