/*
 * Immutable description of one metric: its identifier, its UI label and its source. Equality and
 * hash code use all three fields, while MetricCategoryDTO orders and de-duplicates metrics by
 * display name alone.
 */
package com.zaltadex.iwc.rest.internal.metrics.domain;

import com.zaltadex.iwc.metrics.domain.MetricSource;

import java.util.Objects;

public class MetricDTO {
    /**
     * the name used to refer to the metric(the ID), should be unique.
     */
    private final String name;
    /**
     * A meaningful name of the metric used in UI, might not be unique.
     */
    private final String displayName;

    /**
     * Compared by reference in equals rather than through equals().
     */
    private final MetricSource source;

    public MetricDTO(final String name, final String displayName, final MetricSource source) {
        this.name = name;
        this.displayName = displayName;
        this.source = source;
    }

    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public MetricSource getSource() {
        return this.source;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (this.getClass() != o.getClass())) {
            return false;
        }
        final var metricDTO = (MetricDTO) o;
        return Objects.equals(this.name, metricDTO.name)
                && Objects.equals(this.displayName, metricDTO.displayName)
                && this.source == metricDTO.source;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.displayName, this.source);
    }
}
