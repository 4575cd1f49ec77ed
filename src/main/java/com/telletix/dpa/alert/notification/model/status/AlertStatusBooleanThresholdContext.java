package com.telletix.dpa.alert.notification.model.status;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;

/**
 * The threshold of a boolean alert for one status.
 */
public class AlertStatusBooleanThresholdContext extends AlertStatusThresholdContext {

    /**
     * Adds no fields, so the base toString, which prints the runtime class name, covers it.
     */
    public AlertStatusBooleanThresholdContext(@NotNull AlertStatus status, @NotNull String description) {
        super(status, description);
    }
}
