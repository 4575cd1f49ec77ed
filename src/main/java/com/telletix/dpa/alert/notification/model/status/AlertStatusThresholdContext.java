package com.telletix.dpa.alert.notification.model.status;

import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;

/**
 * The threshold the alert defines for one status, with the template's description of that
 * status. Alerts that return a status need nothing more; the subclasses add what the other
 * return types compare against.
 */
public class AlertStatusThresholdContext {

    @NotNull
    private final AlertStatus status;
    @NotNull
    private final String description;

    /**
     * Both values are stored as given; subclasses pass them through super before setting their own
     * fields.
     */
    public AlertStatusThresholdContext(@NotNull AlertStatus status, @NotNull String description) {
        this.status = status;
        this.description = description;
    }

    @NotNull
    public AlertStatus getStatus() {
        return status;
    }

    @NotNull
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so a subclass without its own toString, such as the boolean
        // one, prints under its own name.
        return getClass().getSimpleName() + "{" +
                "status=" + status +
                ", description='" + description + '\'' +
                '}';
    }
}
