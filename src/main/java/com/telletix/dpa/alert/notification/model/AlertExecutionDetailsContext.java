/*
 * Holds the timing and acknowledge state of an alert run for a notification as three final fields;
 * the two times are required, while the acknowledge state may be null.
 */
package com.telletix.dpa.alert.notification.model;

import com.telletix.dpa.alert.domain.AcknowledgeType;

import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * When the alert last ran and last changed status, and its acknowledge state.
 */
public class AlertExecutionDetailsContext {

    @NotNull
    private final ZonedDateTime lastRun;
    @NotNull
    private final ZonedDateTime lastChange;
    /**
     * Null when no acknowledge state is given; otherwise ACKNOWLEDGE or UNACKNOWLEDGED.
     */
    @Nullable
    private final AcknowledgeType acknowledge;

    public AlertExecutionDetailsContext(@NotNull ZonedDateTime lastRun, @NotNull ZonedDateTime lastChange, @Nullable AcknowledgeType acknowledge) {
        this.lastRun = lastRun;
        this.lastChange = lastChange;
        this.acknowledge = acknowledge;
    }

    @NotNull
    public ZonedDateTime getLastRun() {
        return lastRun;
    }

    @NotNull
    public ZonedDateTime getLastChange() {
        return lastChange;
    }

    @Nullable
    public AcknowledgeType getAcknowledge() {
        return acknowledge;
    }

    @Override
    public String toString() {
        // A null acknowledge state prints as acknowledge=null, without quotes.
        return "AlertExecutionDetailsContext{" +
                "lastRun=" + lastRun +
                ", lastChange=" + lastChange +
                ", acknowledge=" + acknowledge +
                '}';
    }
}
