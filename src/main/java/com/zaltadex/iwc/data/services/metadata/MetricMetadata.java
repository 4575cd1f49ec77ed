/*
 * Immutable metadata that pairs a metric name with a weight. equals and hashCode both use the two
 * fields, so equal instances behave as one key in hash-based maps and sets.
 */
package com.zaltadex.iwc.data.services.metadata;

import java.util.Objects;

/**
 * Metadata containing information about metrics retrieved from the database
 */
public class MetricMetadata implements Metadata {

    private static final long serialVersionUID = 4718366418650676357L;

    private final String metricName;
    private final long weight;

    public MetricMetadata(final String metricName, final long weight) {
        this.metricName = metricName;
        this.weight = weight;
    }

    public String getMetricName() {
        return metricName;
    }

    public long getWeight() {
        return weight;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means an instance of a subclass never equals a MetricMetadata.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MetricMetadata metadata = (MetricMetadata) o;
        // Objects.equals lets two null names count as equal.
        return weight == metadata.weight && Objects.equals(metricName, metadata.metricName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(metricName, weight);
    }
}
