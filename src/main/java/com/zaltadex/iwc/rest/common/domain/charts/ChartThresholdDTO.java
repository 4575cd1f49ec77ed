/*
 * Immutable threshold band for a chart: a level plus optional start and end bounds, serialized
 * with the level reduced to its numeric type.
 */
package com.zaltadex.iwc.rest.common.domain.charts;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ChartThresholdDTO {

    private final ChartThresholdLevel level;
    private final Double start;
    private final Double end;

    public ChartThresholdDTO(ChartThresholdLevel level, Double start, Double end) {
        this.level = level;
        this.start = start;
        this.end = end;
    }

    /**
     * Only the level's numeric code is exposed; for example WARNING serializes as type 1 and
     * CRITICAL as 2.
     */
    public int getType() {
        return level.getType();
    }

    public Double getStart() {
        return start;
    }

    public Double getEnd() {
        return end;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        ChartThresholdDTO that = (ChartThresholdDTO) o;
        // Levels are compared by identity since enum constants are singletons; the Double bounds
        // go through Objects.equals, so two null bounds count as equal.
        return level == that.level &&
               Objects.equals(start, that.start) &&
               Objects.equals(end, that.end);
    }

    @Override
    public int hashCode() {
        return Objects.hash(level, start, end);
    }
}
