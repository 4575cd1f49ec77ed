/*
 * Groups metric descriptions under a named category for JSON output, optionally tagged with an
 * alarm level. Metrics are kept in a set sorted by display name, and categories sort by name.
 * Equality and hash code cover the name and the metrics, but not the alarm level.
 */
package com.zaltadex.iwc.rest.internal.metrics.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.Nullable;

/**
 * A null alarm level and an empty metric set are left out of the serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class MetricCategoryDTO implements Comparable<MetricCategoryDTO> {
    private final String name;
    /**
     * The comparator treats metrics with equal display names as the same element, so a metric
     * whose label matches one already present is not added, even if its name differs; a null
     * display name makes insertion throw NullPointerException.
     */
    private final Set<MetricDTO> metrics = new TreeSet<>(Comparator.comparing(MetricDTO::getDisplayName));
    @Nullable
    private final AlarmLevel alarmLevel;

    public MetricCategoryDTO(final String name) {
        this.name = name;
        this.alarmLevel = null;
    }

    public MetricCategoryDTO(final String name, @Nullable final AlarmLevel alarmLevel) {
        this.name = name;
        this.alarmLevel = alarmLevel;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the live set, so anything added through it gets the same display-name ordering and
     * de-duplication.
     */
    public Set<MetricDTO> getMetrics() {
        return this.metrics;
    }

    @Nullable
    public AlarmLevel getAlarmLevel() {
        return this.alarmLevel;
    }

    public void addMetrics(final Collection<MetricDTO> metrics) {
        this.metrics.addAll(metrics);
    }

    @Override
    public int compareTo(final MetricCategoryDTO o) {
        return this.name.compareTo(o.getName());
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (this.getClass() != o.getClass())) {
            return false;
        }
        final var that = (MetricCategoryDTO) o;
        return Objects.equals(this.name, that.name) && Objects.equals(this.metrics, that.metrics);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.metrics);
    }
}
