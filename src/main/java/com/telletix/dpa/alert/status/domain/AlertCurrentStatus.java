/*
 * Carries one alert's current state on one database instance in final fields, set once in the
 * constructor and read back through getters, with no derived values and no checks between them.
 */
package com.telletix.dpa.alert.status.domain;

import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AlertDatabaseInstance;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Current status of one alert on one database, with its last acknowledge.
 */
public class AlertCurrentStatus {

    /**
     * The alert id is an int here, whereas AlertStatusCounts keeps its alert ids as strings.
     */
    private final int alertId;
    private final int templateId;
    @NotNull
    private final String alertName;
    @NotNull
    private final AlertStatus status;
    @NotNull
    private final AlertDatabaseInstance databaseInstance;
    /**
     * Both times may be null, and nothing here requires lastChange to come no later than lastRun.
     */
    @Nullable
    private final ZonedDateTime lastRun;
    @Nullable
    private final ZonedDateTime lastChange;
    /**
     * May be null; a present detail is stored as given, and its time is not compared with lastRun
     * or lastChange.
     */
    @Nullable
    private final AcknowledgeDetail acknowledgeDetail;

    public AlertCurrentStatus(int alertId, int templateId, @NotNull String alertName, @NotNull AlertStatus status,
                              @NotNull AlertDatabaseInstance databaseInstance, @Nullable ZonedDateTime lastRun,
                              @Nullable ZonedDateTime lastChange, @Nullable AcknowledgeDetail acknowledgeDetail) {
        // Arguments are assigned unchanged, so the getters return exactly what was passed in.
        this.alertId = alertId;
        this.templateId = templateId;
        this.alertName = alertName;
        this.status = status;
        this.databaseInstance = databaseInstance;
        this.lastRun = lastRun;
        this.lastChange = lastChange;
        this.acknowledgeDetail = acknowledgeDetail;
    }

    public int getAlertId() {
        return alertId;
    }

    public int getTemplateId() {
        return templateId;
    }

    @NotNull
    public String getAlertName() {
        return alertName;
    }

    @NotNull
    public AlertStatus getStatus() {
        return status;
    }

    @NotNull
    public AlertDatabaseInstance getDatabaseInstance() {
        return databaseInstance;
    }

    @Nullable
    public ZonedDateTime getLastRun() {
        return lastRun;
    }

    @Nullable
    public ZonedDateTime getLastChange() {
        return lastChange;
    }

    @Nullable
    public AcknowledgeDetail getAcknowledgeDetail() {
        return acknowledgeDetail;
    }
}
