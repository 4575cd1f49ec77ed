/*
 * Supplies fixed per-interval time limits for secondary dimension data and registers itself with
 * SECONDARY_DIMENSION_DATA_GRANULARITY_LIMIT when constructed. Tenant arguments are ignored: both
 * lookups return one static map, and the tenant form of the rollup limit delegates to the constant
 * one-day no-argument form.
 */
package com.zaltadex.iwc.rest.internal.dimensions.domain;

import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimitStrategy;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.util.Map;

import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_DAY;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_HOUR;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_MINUTE;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_SECOND;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.TEN_MINUTES;
import static java.util.concurrent.TimeUnit.DAYS;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class SecondaryDimensionsDataGranularityLimit implements DataGranularityLimitStrategy {
    /**
     * Milliseconds per interval: TEN_MINUTES 18,000,000 (5 h) and ONE_HOUR 259,200,000 (3 days).
     * Unlike the primary dimension map, ONE_DAY holds -1 here, alongside ONE_SECOND and
     * ONE_MINUTE. Map.of makes the map immutable, so callers share it without being able to change
     * it.
     */
    private static final Map<TimeSliceInterval, Long> secondaryDimensionsGranularityLimits = Map.of(
            ONE_SECOND,         -1L,
            ONE_MINUTE,         -1L,
            TEN_MINUTES,        MILLISECONDS.convert(5, HOURS),
            ONE_HOUR,           MILLISECONDS.convert(3, DAYS),
            ONE_DAY,            -1L
    );

    public SecondaryDimensionsDataGranularityLimit() {
        // Each instance constructed adds itself to the shared holder again.
        DataGranularityLimit.SECONDARY_DIMENSION_DATA_GRANULARITY_LIMIT.addStrategy(this);
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits(String tenant) {
        return secondaryDimensionsGranularityLimits;
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits() {
        return secondaryDimensionsGranularityLimits;
    }

    @Override
    public Long getDetailDataForRollupLimit(String tenant) {
        return getDetailDataForRollupLimit();
    }

    @Override
    public Long getDetailDataForRollupLimit() {
        // 1 day converts to 86,400,000 ms, compared with 2 hours for the primary dimension rollup
        // limit.
        return MILLISECONDS.convert(1, DAYS);
    }
}
