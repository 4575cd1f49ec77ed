/*
 * Copies a database's wait-time map into a new LinkedHashMap, keeping the input's iteration order,
 * rounding each value to one decimal place and keeping null values as null entries.
 */
package com.zaltadex.idc.database.anomalies.domain;

import java.time.ZonedDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.math3.util.Precision;

public class WaitTimeSeries {
    private final int dbId;
    private Map<ZonedDateTime, Double> waitTimes;
    private static final int PRECISION_FACTOR = 1;

    public WaitTimeSeries(int dbId, Map<ZonedDateTime, Double> waitTimes) {
        this.dbId = dbId;
        setUpAndRoundWaitTimes(waitTimes);
    }

    private void setUpAndRoundWaitTimes(final Map<ZonedDateTime, Double> originalSeries) {
        this.waitTimes = new LinkedHashMap<>(originalSeries.size());
        originalSeries.forEach((key, value) -> waitTimes.put(key,
            value != null ? Precision.round(value.doubleValue(), PRECISION_FACTOR) : null));
    }

    public int getDbId() {
        return dbId;
    }

    /**
     * Returns the internal copy, not the map the caller passed in.
     */
    public Map<ZonedDateTime, Double> getWaitTimes() {
        return waitTimes;
    }
}
