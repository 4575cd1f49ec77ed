/*
 * Supplies per-database time-range limits for each time-slice granularity, choosing one of three
 * fixed tiers from a database parameter. Creating an instance registers it as a strategy on
 * DataGranularityLimit.PERFSTACK_DATA_GRANULARITY_LIMIT. setParameterService must be called before
 * any lookup, because the methods that take a database id read that service. The variants without
 * a database id always throw.
 */
package com.telletix.dpa.swis.dataprovider.timeseries.data.serviceadapters;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimitStrategy;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerfstackDataGranularityLimit implements DataGranularityLimitStrategy {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerfstackDataGranularityLimit.class);

    private IgniteParameterService parameterService;

    /**
     * Each tier maps a granularity to a range length built from TimeUnit durations. ONE_DAY is 481
     * days in all three tiers, so the tiers differ only at the finer granularities.
     */
    private enum PerfstackGranularityLimits {
        HIGH(
                Map.of(TimeSliceInterval.ONE_SECOND, TimeUnit.TEN_MINUTES.getDuration(),
                        TimeSliceInterval.ONE_MINUTE, TimeUnit.THREE_HOURS.getDuration() + TimeUnit.THIRTY_MINUTES.getDuration(),
                        TimeSliceInterval.TEN_MINUTES, 5L * TimeUnit.DAY.getDuration(),
                        TimeSliceInterval.ONE_HOUR, 31L * TimeUnit.DAY.getDuration(),
                        TimeSliceInterval.ONE_DAY, 481L * TimeUnit.DAY.getDuration())),
        NORMAL(
                Map.of(TimeSliceInterval.ONE_SECOND, TimeUnit.TEN_MINUTES.getDuration(),
                        TimeSliceInterval.ONE_MINUTE, TimeUnit.TWO_HOURS.getDuration() + TimeUnit.THIRTY_MINUTES.getDuration(),
                        TimeSliceInterval.TEN_MINUTES, 3L * TimeUnit.DAY.getDuration(),
                        TimeSliceInterval.ONE_HOUR, 21L * TimeUnit.DAY.getDuration(),
                        TimeSliceInterval.ONE_DAY, 481L * TimeUnit.DAY.getDuration())),
        /**
         * LOW holds -1 for the two finest granularities, and getLimits and
         * getDetailDataForRollupLimit return those values unchanged.
         */
        LOW(
                Map.of(TimeSliceInterval.ONE_SECOND, -1L,
                        TimeSliceInterval.ONE_MINUTE, -1L,
                        TimeSliceInterval.TEN_MINUTES, 2L * TimeUnit.DAY.getDuration(),
                        TimeSliceInterval.ONE_HOUR, 6L * TimeUnit.DAY.getDuration(),
                        TimeSliceInterval.ONE_DAY, 481L * TimeUnit.DAY.getDuration()));

        private final Map<TimeSliceInterval, Long> limits;

        PerfstackGranularityLimits(Map<TimeSliceInterval, Long> limits) {
            this.limits = limits;
        }

        /**
         * Returns the tier's Map.of table itself, which cannot be modified.
         */
        public Map<TimeSliceInterval, Long> getLimits() {
            return limits;
        }
    }


    public PerfstackDataGranularityLimit() {
        // Registration happens in the constructor, before the parameter service is injected, so
        // the strategy is reachable from the shared limit object as soon as it exists.
        DataGranularityLimit.PERFSTACK_DATA_GRANULARITY_LIMIT.addStrategy(this);
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits(String dbId) {
        LOGGER.trace("getLimits(dbId = [{}]", dbId);

        // The parameter value must spell a tier name exactly, such as NORMAL, or Enum.valueOf
        // throws IllegalArgumentException. dbId must parse as an integer, or Integer.valueOf
        // throws NumberFormatException.
        return PerfstackGranularityLimits
                .valueOf(parameterService
                        .getDatabaseParameterValue(Integer.valueOf(dbId), Parameter.PERFSTACK_DATA_GRANULARITY_RANGES)
                        .getValue())
                .getLimits();
    }

    @Override
    public Map<TimeSliceInterval, Long> getLimits() {
        throw new UnsupportedOperationException("Perfstack granularity limits require the database Id");
    }

    @Override
    public Long getDetailDataForRollupLimit(String dbId) {
        LOGGER.trace("getLimits(dbId = [{}]", dbId);
        // The ONE_MINUTE entry of the database's tier is the rollup limit; under LOW this is -1.
        return getLimits(dbId).get(TimeSliceInterval.ONE_MINUTE);
    }

    @Override
    public Long getDetailDataForRollupLimit() {
        throw new UnsupportedOperationException("Perfstack detail data granularity limit require the database Id");
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }
}
