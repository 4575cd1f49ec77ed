/*
 * Immutable record of the last run of one alert on one database: its status, a single value or
 * per-parameter results, description, database name, run and change times, and acknowledgement.
 * Values are set once in the constructor and only read back through getters, so an instance never
 * changes after it is built.
 */
package com.telletix.dpa.alert.status.domain;

import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result of the last run of one alert on one database. Multi-result alerts carry their parameter
 * results in multiValue, single-result alerts have it null.
 */
public class AlertStatusDetail {

    @NotNull
    private final AlertStatus status;
    @Nullable
    private final String value;
    /**
     * Null for single-result alerts; for multi-result alerts each element holds one parameter with
     * its own status, separate from the overall status.
     */
    @Nullable
    private final List<CurrentMultiResult> multiValue;
    @Nullable
    private final String description;
    @NotNull
    private final String dbName;
    @Nullable
    private final ZonedDateTime lastRun;
    @Nullable
    private final ZonedDateTime lastChange;
    @Nullable
    private final AcknowledgeDetail acknowledgeDetail;

    /**
     * Arguments are stored as given: the NotNull markers on status and dbName are not checked at
     * run time, and the multiValue list is kept by reference, not copied.
     */
    public AlertStatusDetail(@NotNull AlertStatus status, @Nullable String value, @Nullable List<CurrentMultiResult> multiValue,
                             @Nullable String description, @NotNull String dbName, @Nullable ZonedDateTime lastRun,
                             @Nullable ZonedDateTime lastChange, @Nullable AcknowledgeDetail acknowledgeDetail) {
        this.status = status;
        this.value = value;
        this.multiValue = multiValue;
        this.description = description;
        this.dbName = dbName;
        this.lastRun = lastRun;
        this.lastChange = lastChange;
        this.acknowledgeDetail = acknowledgeDetail;
    }

    @NotNull
    public AlertStatus getStatus() {
        return status;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    @Nullable
    public List<CurrentMultiResult> getMultiValue() {
        return multiValue;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public String getDbName() {
        return dbName;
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
