package com.telletix.dpa.alert.status.result.domain;

import com.telletix.dpa.alert.domain.AlertReturnType;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * One run of a multi-result alert from the alert history: the overall status and the value of
 * each parameter.
 */
public class MultiResultValue {

    /**
     * The status of the run as a whole; each parameter's own status is in its AlertValue.
     */
    @NotNull
    private final AlertStatus status;
    @NotNull
    private final ZonedDateTime actionDate;
    /**
     * Keyed by parameter name, so a parameter appears at most once per run.
     */
    @NotNull
    private final Map<String, AlertValue<?>> values;
    @NotNull
    private final AlertReturnType returnType;
    /**
     * For each status, the recipients notified for it; a set holds each recipient once per status.
     */
    @NotNull
    private final Map<AlertStatus, Set<String>> recipients;

    /**
     * @param values     the parameter values by parameter name
     * @param recipients the notified recipients by the status they were notified for
     */
    public MultiResultValue(@NotNull AlertStatus status, @NotNull ZonedDateTime actionDate, @NotNull Map<String, AlertValue<?>> values,
                            @NotNull AlertReturnType returnType, @NotNull Map<AlertStatus, Set<String>> recipients) {
        // The maps are kept as passed, not copied.
        this.status = status;
        this.actionDate = actionDate;
        this.values = values;
        this.returnType = returnType;
        this.recipients = recipients;
    }

    @NotNull
    public AlertStatus getStatus() {
        return status;
    }

    @NotNull
    public ZonedDateTime getActionDate() {
        return actionDate;
    }

    @NotNull
    public Map<String, AlertValue<?>> getValues() {
        return values;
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
