package com.telletix.dpa.alert.notification.model.result;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value returned by an alert run, typed by the alert's return type in the subclasses. The
 * parameter name is null for the overall value of the run.
 */
public abstract class AlertValueContext {

    @Nullable
    private final String parameterName;
    @NotNull
    private final AlertStatus status;
    @Nullable
    private final String description;

    protected AlertValueContext(@Nullable String parameterName, @NotNull AlertStatus status, @Nullable String description) {
        this.parameterName = parameterName;
        this.status = status;
        this.description = description;
    }

    @Nullable
    public String getParameterName() {
        return parameterName;
    }

    /**
     * @return the value, null when the alert returned none or it could not be read
     */
    @Nullable
    public abstract Object getValue();

    @NotNull
    public AlertStatus getStatus() {
        return status;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses need no toString of their own.
        return getClass().getSimpleName() + "{" +
                "parameterName='" + parameterName + '\'' +
                ", value=" + getValue() +
                ", status=" + status +
                ", description='" + description + '\'' +
                '}';
    }
}
