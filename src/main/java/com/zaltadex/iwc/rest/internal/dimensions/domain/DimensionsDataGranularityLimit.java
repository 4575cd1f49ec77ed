/*
 * Supplies fixed per-interval time limits for dimension data and registers itself with the shared
 * DIMENSION_DATA_GRANULARITY_LIMIT holder when constructed. Both limit lookups return one static
 * map and ignore any tenant argument, and the tenant form of the rollup limit delegates to the
 * constant two-hour no-argument form.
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

public class DimensionsDataGranularityLimit implements DataGranularityLimitStrategy {
    /**
     * Values are milliseconds: TEN_MINUTES gets 5 h = 18,000,000, ONE_HOUR gets 3 days =
     * 259,200,000 and ONE_DAY gets 1825 days = 157,680,000,000, while ONE_SECOND and ONE_MINUTE
     * hold -1. Map.of builds an immutable map, so every caller receives the same instance and none
     * can change it.
     */
    private static final Map<TimeSliceInterval, Long> waitTypeGranularityLimits = Map.of(
            ONE_SECOND,         -1L,
            ONE_MINUTE,         -1L,
            TEN_MINUTES,        MILLISECONDS.convert(5, HOURS),
            ONE_HOUR,           MILLISECONDS.convert(3, DAYS),
            ONE_DAY,            MILLISECONDS.convert(1825, DAYS)
    );

    public DimensionsDataGranularityLimit() {
        // Each instance constructed adds itself to the shared holder again.
        DataGranularityLimit.DIMENSION_DATA_GRANULARITY_LIMIT.addStrategy(this);
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits(String tenant) {
        return waitTypeGranularityLimits;
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits() {
        return waitTypeGranularityLimits;
    }

    @Override
    public Long getDetailDataForRollupLimit(String tenant) {
        return getDetailDataForRollupLimit();
    }

    @Override
    public Long getDetailDataForRollupLimit() {
        // 2 hours converts to 7,200,000 ms.
        return MILLISECONDS.convert(2, HOURS);
    }
}
