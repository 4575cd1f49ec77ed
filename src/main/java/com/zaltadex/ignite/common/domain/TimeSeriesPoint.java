package com.zaltadex.ignite.common.domain;

import java.time.ZonedDateTime;
import java.util.Objects;

/**
 * Time series point object.
 *
 */
public class TimeSeriesPoint {
    private final ZonedDateTime dateTime;
    private final Double value;

    /**
     * Both fields may be null; equals and hashCode still work with a null date or a null value.
     */
    public TimeSeriesPoint(ZonedDateTime dateTime, Double value) {
        this.dateTime = dateTime;
        this.value = value;
    }

    public ZonedDateTime getDateTime() {
        return dateTime;
    }

    public Double getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TimeSeriesPoint)) {
            return false;
        }
        TimeSeriesPoint tsPoint = (TimeSeriesPoint)obj;
        // Double.equals treats NaN as equal to NaN and 0.0 as unequal to -0.0, so two NaN points
        // with the same time are equal.
        return Objects.equals(tsPoint.value, this.value)
             &&      Objects.equals(this.dateTime, tsPoint.dateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dateTime, value);
    }

    @Override
    public String toString() {
        return  "TimeSeriesPoint{"
             +      "dateTime=" + dateTime
             +      ", value="  + value
             +  '}';
    }
}
