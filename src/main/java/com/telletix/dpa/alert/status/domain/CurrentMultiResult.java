/*
 * Immutable result of one parameter in the last run of a multi-result alert: its name, value,
 * description and status, set once in the constructor and read through getters.
 */
package com.telletix.dpa.alert.status.domain;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One parameter result of the last run of a multi-result alert (CON_ALERT_DB_RESULTS).
 */
public class CurrentMultiResult {

    @Nullable
    private final String name;
    @Nullable
    private final String value;
    @Nullable
    private final String description;
    /**
     * The parameter's own status, which can differ from the overall status of the run that holds
     * it.
     */
    @NotNull
    private final AlertStatus status;

    public CurrentMultiResult(@Nullable String name, @Nullable String value, @Nullable String description, @NotNull AlertStatus status) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.status = status;
    }

    @Nullable
    public String getName() {
        return name;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @NotNull
    public AlertStatus getStatus() {
        return status;
    }
}
