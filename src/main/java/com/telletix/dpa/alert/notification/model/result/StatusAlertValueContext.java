/*
 * Holds two AlertStatus values: the one the alert returned, kept here and allowed to be null, and
 * the required status of the run, kept in the base class.
 */
package com.telletix.dpa.alert.notification.model.result;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value returned by an alert that returns a status.
 */
public class StatusAlertValueContext extends AlertValueContext {

    @Nullable
    private final AlertStatus value;

    public StatusAlertValueContext(@Nullable String parameterName, @Nullable AlertStatus value, @NotNull AlertStatus status, @Nullable String description) {
        super(parameterName, status, description);
        this.value = value;
    }

    @Nullable
    @Override
    public AlertStatus getValue() {
        return value;
    }
}
