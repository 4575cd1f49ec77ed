/*
 * Supplies fixed per-interval time limits for resources data and registers itself with the shared
 * DataGranularityLimit when constructed. Each limit is a nominal span plus one TimeUnit.SECOND
 * duration. Both overloads of each method ignore the identifier, so every caller gets the same map
 * and a two-hour rollup limit.
 */
package com.zaltadex.iwc.rest.internal.metrics.domain;

import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimitStrategy;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.util.Map;
import java.util.stream.Stream;

public class ResourcesDataGranularityLimit implements DataGranularityLimitStrategy {

    /**
     * Immutable map; for example, TEN_MINUTES is 5 × 86,400,000 = 432,000,000 ms plus one second,
     * and ONE_MINUTE sums two hours, thirty minutes and one second.
     */
    private static final Map<TimeSliceInterval, Long> waitTypeGranularityLimits = Map.of(
            TimeSliceInterval.ONE_SECOND, TimeUnit.HOUR.getDuration() + TimeUnit.SECOND.getDuration(),
            TimeSliceInterval.ONE_MINUTE, Stream.of(TimeUnit.TWO_HOURS, TimeUnit.THIRTY_MINUTES, TimeUnit.SECOND)
                    .mapToLong(TimeUnit::getDuration).sum(),
            // 5 days
            TimeSliceInterval.TEN_MINUTES, 5L * 24 * 60 * 60 * 1000 + TimeUnit.SECOND.getDuration(),
            // 1 week
            TimeSliceInterval.ONE_HOUR, 7L * 24 * 60 * 60 * 1000 + TimeUnit.SECOND.getDuration(),
            // 5 years of 365 days
            TimeSliceInterval.ONE_DAY, 5L * 365 * 24 * 60 * 60 * 1000 + TimeUnit.SECOND.getDuration()
    );

    /**
     * Registration happens in the constructor, so the strategy only reaches DataGranularityLimit
     * once an instance has been built.
     */
    public ResourcesDataGranularityLimit() {
        DataGranularityLimit.RESOURCES_DATA_GRANULARITY_LIMIT.addStrategy(this);
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits(final String identifier) {
        return waitTypeGranularityLimits;
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits() {
        return waitTypeGranularityLimits;
    }

    @Override
    public Long getDetailDataForRollupLimit(final String identifier) {
        return getDetailDataForRollupLimit();
    }

    @Override
    public Long getDetailDataForRollupLimit() {
        // 2 hours
        return 2L * 60 * 60 * 1000;
    }
}
