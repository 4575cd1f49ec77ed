package com.telletix.dpa.alert.status.result.domain;

import com.telletix.dpa.alert.domain.AlertStatus;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One value an alert returned, typed by the alert's return type (Boolean, Double, AlertStatus or
 * AlarmLevel), with the status it gave and its description.
 *
 * @param <T> type of the value
 */
public class AlertValue<T extends Serializable> {

    /**
     * The value may be null; the status may not. Holders keep this as AlertValue<?>, so readers
     * take the type from the alert's return type before casting.
     */
    @Nullable
    private final T value;
    @NotNull
    private final AlertStatus status;
    @Nullable
    private final String description;

    public AlertValue(@Nullable T value, @NotNull AlertStatus status, @Nullable String description) {
        this.value = value;
        this.status = status;
        this.description = description;
    }

    @Nullable
    public T getValue() {
        return value;
    }

    @NotNull
    public AlertStatus getStatus() {
        return status;
    }

    @Nullable
    public String getDescription() {
        return description;
    }
}
