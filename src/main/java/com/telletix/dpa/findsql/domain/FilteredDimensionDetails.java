/*
 * Gathers, over repeated calls, the distinct ids seen for each dimension and the earliest and
 * latest dates seen. Null ids and null dates are skipped, so a dimension only gets a key once a
 * non-null id arrives, and both dates stay null until a non-null date is added.
 */
package com.telletix.dpa.findsql.domain;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FilteredDimensionDetails {
    private final EnumMap<FindSqlDimension, Set<Long>> dimensions = new EnumMap<>(FindSqlDimension.class);
    private Long firstSeen;
    private Long lastSeen;

    public void addDimension(FindSqlDimension dimension, Long value) {
        if (value != null) {
            // The set for a dimension is made on first use, and the HashSet drops repeated ids.
            dimensions.computeIfAbsent(dimension, k -> new HashSet<>()).add(value);
        }
    }

    public void addDate(Long date) {
        if (date != null) {
            // Example: adding dates 5, 3 and 9 leaves firstSeen at 3 and lastSeen at 9.
            firstSeen = firstSeen == null ? date : Math.min(firstSeen, date);
            lastSeen = lastSeen == null ? date : Math.max(lastSeen, date);
        }
    }

    public Map<FindSqlDimension, Set<Long>> getDimensions() {
        return dimensions;
    }

    public Long getFirstSeen() {
        return firstSeen;
    }

    public Long getLastSeen() {
        return lastSeen;
    }

    @Override
    public String toString() {
        return "FilteredDimensionDetails{" +
                "dimensions=" + dimensions +
                ", firstSeen=" + firstSeen +
                ", lastSeen=" + lastSeen +
                '}';
    }
}
