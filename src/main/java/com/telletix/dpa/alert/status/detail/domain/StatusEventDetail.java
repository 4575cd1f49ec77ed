/*
 * Holds one status period's data in final fields set once in the constructor, which stores every
 * argument as given, with no checks and no copies.
 */
package com.telletix.dpa.alert.status.detail.domain;

import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AlertStatus;

import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A period in which consecutive runs of an alert gave the same status: first and last run, number
 * of runs, the recipients notified and the last acknowledge made in that period.
 */
public class StatusEventDetail {

    @NotNull
    private final AlertStatus alertStatus;
    @NotNull
    private final ZonedDateTime from;
    @NotNull
    private final ZonedDateTime to;
    /**
     * Number of runs in the period; no check ties it to from and to, so zero or negative values
     * pass through unchanged.
     */
    private final int count;
    /**
     * Recipients keyed by alert status; the map passed in is stored and returned by reference, so
     * changes its owner makes to it show through here.
     */
    @NotNull
    private final Map<AlertStatus, Set<String>> emails;
    /**
     * The only nullable field of the class; null when the period has no acknowledge to report.
     */
    @Nullable
    private final AcknowledgeDetail acknowledge;

    public StatusEventDetail(@NotNull AlertStatus alertStatus, @NotNull ZonedDateTime from, @NotNull ZonedDateTime to, int count,
                             @NotNull Map<AlertStatus, Set<String>> emails, @Nullable AcknowledgeDetail acknowledge) {
        this.alertStatus = alertStatus;
        this.from = from;
        this.to = to;
        this.count = count;
        this.emails = emails;
        this.acknowledge = acknowledge;
    }

    @NotNull
    public AlertStatus getAlertStatus() {
        return alertStatus;
    }

    @NotNull
    public ZonedDateTime getFrom() {
        return from;
    }

    @NotNull
    public ZonedDateTime getTo() {
        return to;
    }

    public int getCount() {
        return count;
    }

    @NotNull
    public Map<AlertStatus, Set<String>> getEmails() {
        return emails;
    }

    @Nullable
    public AcknowledgeDetail getAcknowledge() {
        return acknowledge;
    }
}
