package com.telletix.dpa.alert.status.domain;

import com.telletix.dpa.alert.domain.AlertStatus;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * The alerts of one database grouped by their current status: status to the ids of the alerts in
 * that status.
 */
public class AlertStatusCounts {

    @NotNull
    private final Map<AlertStatus, Set<String>> statuses;

    public AlertStatusCounts(@NotNull Map<AlertStatus, Set<String>> statuses) {
        // EnumMap keeps its keys in AlertStatus declaration order and throws on a null key.
        Map<AlertStatus, Set<String>> copy = new EnumMap<>(AlertStatus.class);
        // Statuses without alerts are dropped, so every key has at least one alert id.
        statuses.forEach((status, ids) -> {
            if (ids != null && !ids.isEmpty()) {
                // Each set is copied, so later changes to the caller's sets do not show here.
                // Set.copyOf also throws on null ids.
                copy.put(status, Set.copyOf(ids));
            }
        });
        this.statuses = Collections.unmodifiableMap(copy);
    }

    @NotNull
    public Map<AlertStatus, Set<String>> getStatuses() {
        return statuses;
    }

    /**
     * The most severe status any alert is in; NORMAL when the database has no alerts.
     */
    @NotNull
    public AlertStatus getHighestStatus() {
        // max uses enum declaration order, so this depends on AlertStatus being declared from
        // least to most severe.
        return statuses.keySet().stream().max(Enum::compareTo).orElse(AlertStatus.NORMAL);
    }

    /**
     * Ids of all alerts of the database, whatever their status.
     */
    @NotNull
    public Set<String> getActiveAlertIds() {
        // An id listed under two statuses appears only once here, so the size can be smaller than
        // the sum of the sets.
        return statuses.values().stream().flatMap(Set::stream).collect(Collectors.toUnmodifiableSet());
    }

    @Override
    public String toString() {
        return "AlertStatusCounts{" +
                "statuses=" + statuses +
                '}';
    }
}
