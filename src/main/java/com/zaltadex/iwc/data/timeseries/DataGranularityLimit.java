/*
 * Routes each enum constant's limit lookups to a strategy registered for that constant in one
 * static map shared by all constants. Each constant needs exactly one addStrategy call before any
 * getLimits or getDetailDataForRollupLimit call. Registering a second time, or looking up with
 * nothing registered, throws IllegalStateException.
 */
package com.zaltadex.iwc.data.timeseries;

import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The <i>DataGranularityLimit</i> enum is a container for all the possible DataGranularityLimitStrategies that exist
 * This allows for code to register and properly access and operate on all possible implementations
 */
public enum DataGranularityLimit implements DataGranularityLimitStrategy {
    DIMENSION_DATA_GRANULARITY_LIMIT, SECONDARY_DIMENSION_DATA_GRANULARITY_LIMIT,
    PERFSTACK_DATA_GRANULARITY_LIMIT, RESOURCES_DATA_GRANULARITY_LIMIT;

    /**
     * Keyed by constant; no code here removes entries, so a registration lasts as long as the
     * class is loaded.
     */
    private static final Map<DataGranularityLimit, DataGranularityLimitStrategy> strategies = new ConcurrentHashMap<>();

    public void addStrategy(DataGranularityLimitStrategy strategy) {
        // A second registration is rejected rather than replacing the first, so a constant's
        // strategy cannot change once set.
        if (strategies.containsKey(this)) {
            throw new IllegalStateException("Multiple strategies registered on DataGranularityLimit " + this);
        }
        strategies.put(this, strategy);
    }

    /**
     * Every public lookup goes through here, so an unregistered constant fails on first use
     * instead of returning null.
     */
    private DataGranularityLimitStrategy getStrategy() {
        DataGranularityLimitStrategy strategy = strategies.get(this);
        if (strategy == null) {
            throw new IllegalStateException("No strategy registered on DataGranularityLimit " + this);
        }
        return strategy;
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits(String customKey) {
        return getStrategy().getLimits(customKey);
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits() {
        return getStrategy().getLimits();
    }

    @Override
    public Long getDetailDataForRollupLimit(String controlKey) {
        return getStrategy().getDetailDataForRollupLimit(controlKey);
    }

    @Override
    public Long getDetailDataForRollupLimit() {
        return getStrategy().getDetailDataForRollupLimit();
    }
}
