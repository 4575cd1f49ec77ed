/*
 * Immutable metadata that pairs a DataDimension with a weight. equals and hashCode both use the
 * two fields, and toString prints both for logging.
 */
package com.zaltadex.iwc.data.services.metadata;

import com.zaltadex.iwc.data.DataDimension;

import java.util.Objects;

public class SecondaryDimensionMetadata implements Metadata {

    private static final long serialVersionUID = 7530840614496352675L;
    private final DataDimension dimension;
    private final long weight;

    public SecondaryDimensionMetadata(final DataDimension dimension, final long weight) {
        this.dimension = dimension;
        this.weight = weight;
    }

    public DataDimension getDimension() {
        return dimension;
    }

    public long getWeight() {
        return weight;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final SecondaryDimensionMetadata metadata = (SecondaryDimensionMetadata) o;
        // The dimension is compared by reference with ==, not by equals.
        return weight == metadata.weight &&
                dimension == metadata.dimension;
    }

    @Override
    public int hashCode() {
        // Objects.hash mixes both fields in the same order that equals checks them.
        return Objects.hash(dimension, weight);
    }


    @Override
    public String toString() {
        return "SecondaryDimensionMetadata{" +
                "dimension=" + dimension +
                ", weight=" + weight +
                '}';
    }
}
