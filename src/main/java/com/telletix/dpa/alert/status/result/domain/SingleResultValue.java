/*
 * Immutable record of one run of a single-result alert: when it ran, the typed value with its
 * status and description, the alert's return type, and who was notified. All fields are set once
 * in the constructor and read back through getters.
 */
package com.telletix.dpa.alert.status.result.domain;

import com.telletix.dpa.alert.domain.AlertReturnType;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * One run of a single-result alert from the alert history.
 */
public class SingleResultValue {

    @NotNull
    private final ZonedDateTime actionDate;
    /**
     * Carries both the returned value and the status that run produced, so no separate status
     * field is kept here.
     */
    @NotNull
    private final AlertValue<?> value;
    @NotNull
    private final AlertReturnType returnType;
    /**
     * Keyed by the status a notification was sent for; a status with no recipients may simply be
     * absent from the map.
     */
    @NotNull
    private final Map<AlertStatus, Set<String>> recipients;

    /**
     * @param recipients the notified recipients by the status they were notified for
     */
    public SingleResultValue(@NotNull ZonedDateTime actionDate, @NotNull AlertValue<?> value, @NotNull AlertReturnType returnType,
                             @NotNull Map<AlertStatus, Set<String>> recipients) {
        this.actionDate = actionDate;
        this.value = value;
        this.returnType = returnType;
        this.recipients = recipients;
    }

    @NotNull
    public ZonedDateTime getActionDate() {
        return actionDate;
    }

    @NotNull
    public AlertValue<?> getValue() {
        return value;
    }

    @NotNull
    public AlertReturnType getReturnType() {
        return returnType;
    }

    @NotNull
    public Map<AlertStatus, Set<String>> getRecipients() {
        return recipients;
    }
}
