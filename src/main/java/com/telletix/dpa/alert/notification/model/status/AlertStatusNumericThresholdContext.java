/*
 * Holds, for one status of a numeric alert, the bounds of the value range that yields that status,
 * in addition to the status and description from the base context. Either bound may be null to
 * leave that end open. Both fields are final, so the range never changes after construction.
 */
package com.telletix.dpa.alert.notification.model.status;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The threshold of a numeric alert for one status: the range of values giving that status; an
 * open end is null.
 */
public class AlertStatusNumericThresholdContext extends AlertStatusThresholdContext {

    /**
     * Boxed Double rather than double, so that null can stand for an open lower end.
     */
    @Nullable
    private final Double min;
    @Nullable
    private final Double max;

    public AlertStatusNumericThresholdContext(@NotNull AlertStatus status, @NotNull String description, @Nullable Double min, @Nullable Double max) {
        super(status, description);
        this.min = min;
        this.max = max;
    }

    @Nullable
    public Double getMin() {
        return min;
    }

    @Nullable
    public Double getMax() {
        return max;
    }

    @Override
    public String toString() {
        return "AlertStatusNumericThresholdContext{" +
                "status=" + getStatus() +
                ", description='" + getDescription() + '\'' +
                ", min=" + min +
                ", max=" + max +
                '}';
    }
}
