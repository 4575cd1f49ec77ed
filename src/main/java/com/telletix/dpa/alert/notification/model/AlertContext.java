/*
 * Groups the three parts of the alert side of a notification, each required and final: the
 * definition, the execution details and the result. It is reached through
 * AlertNotificationContext.getAlert(), and its toString nests the toString of each part, which
 * prints that part's own fields.
 */
package com.telletix.dpa.alert.notification.model;

import org.jetbrains.annotations.NotNull;

/**
 * The alert part of a notification: its definition, when it ran and what it returned.
 */
public class AlertContext {

    @NotNull
    private final AlertDefinitionContext definition;
    @NotNull
    private final AlertExecutionDetailsContext executionDetails;
    @NotNull
    private final AlertResultContext result;

    /**
     * Stores the three parts as given, without null checks.
     */
    public AlertContext(@NotNull AlertDefinitionContext definition, @NotNull AlertExecutionDetailsContext executionDetails,
                        @NotNull AlertResultContext result) {
        this.definition = definition;
        this.executionDetails = executionDetails;
        this.result = result;
    }

    @NotNull
    public AlertDefinitionContext getDefinition() {
        return definition;
    }

    @NotNull
    public AlertExecutionDetailsContext getExecutionDetails() {
        return executionDetails;
    }

    @NotNull
    public AlertResultContext getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "AlertContext{" +
                "definition=" + definition +
                ", executionDetails=" + executionDetails +
                ", result=" + result +
                '}';
    }
}
