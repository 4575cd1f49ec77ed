/*
 * Holds one row of wait time for a SQL hash at a given date, along with the dimension ids it was
 * recorded under, keyed by FindSqlDimension. The map is stored and returned as the same object, so
 * entries changed through getDimensions also change what equals and hashCode see.
 */
package com.telletix.dpa.findsql.domain;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public class DimensionData {
    private final long sqlHash;
    private final long date;
    private final double waitTime;
    private final EnumMap<FindSqlDimension, Long> dimensions;

    public DimensionData(long sqlHash, long date, double waitTime, EnumMap<FindSqlDimension, Long> dimensions) {
        this.sqlHash = sqlHash;
        this.date = date;
        this.waitTime = waitTime;
        this.dimensions = dimensions;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public long getDate() {
        return date;
    }

    public double getWaitTime() {
        return waitTime;
    }

    public Map<FindSqlDimension, Long> getDimensions() {
        return dimensions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DimensionData that = (DimensionData) o;
        // Double.compare makes a NaN wait time equal to itself and tells 0.0 from -0.0, matching
        // the boxed value that Objects.hash uses below; the maps are compared by entries, so
        // insertion order does not matter.
        return sqlHash == that.sqlHash && date == that.date && Double.compare(that.waitTime, waitTime) == 0 && Objects.equals(dimensions, that.dimensions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlHash, date, waitTime, dimensions);
    }
}
