package com.zaltadex.iwc.data.timeseries;

import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.util.Map;

/**
 * The <i>DataGranularityLimitStrategy interface</i> adds the methods to determine the maximum length
 * of time data is kept at each granularity.
 */
public interface DataGranularityLimitStrategy {
    /**
     * Provides the maximum time that data is kept for each time slice interval.
     *
     * @param customKey a key that may need to be passed to the implementing class to determine the limits
     *
     * @return a map of the limit for each time slice interval
     */
    Map<TimeSliceInterval, Long> getLimits(String customKey);

    /**
     * Variant without a key, for implementations whose limits do not depend on one.
     */
    Map<TimeSliceInterval, Long> getLimits();

    /**
     * Provides the limit up to which detail data is used in place of rollup data.
     *
     * @param controlKey the unique key for a specific control
     *
     * @return the detail data limit for the given control
     */
    Long getDetailDataForRollupLimit(String controlKey);

    /**
     * Variant of the detail-data limit without a control key.
     */
    Long getDetailDataForRollupLimit();
}
