/*
 * Answers a statistics request for one monitored database. It first checks the requested statistic
 * types against those the database supports, then splits the request's time range into data
 * intervals over the database's wait-time data ranges. It coarsens those intervals so none is
 * returned finer than ten minutes and passes them to the statistics DAO. getStatsData drives the
 * flow and calls the two private helpers. The DAO has to be injected through setTimeSeriesStatsDao
 * before getStatsData is called, because nothing else sets it.
 */
package com.zaltadex.iwc.data.timeseries.service;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.requests.StatsRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.timeseries.dao.TimeSeriesStatsDao;
import com.zaltadex.iwc.database.DBDataRangeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsServiceImpl implements StatsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(StatsServiceImpl.class);

    /**
     * Runs the final statistics query; assigned only through setTimeSeriesStatsDao.
     */
    private TimeSeriesStatsDao timeSeriesStatsDao;

    @Override
    public DataResults<Record> getStatsData(MonitoredDatabase database, StatsRequest request) {
        LOGGER.trace("getStatsData(request = [{}])", request);
        // An empty set of statistic types returns an empty result at once, so neither validation
        // nor the DAO runs.
        if (request.getSqlStatisticTypes().isEmpty()) {
            return new DataResults<>();
        }
        Set<SQLStatisticType> statsNotFoundList = findUnsupportedSqlStats(request.getSqlStatisticTypes(), database);
        // One unsupported type fails the whole request instead of being dropped. The message lists
        // every unsupported type joined by commas, followed by the database version.
        if (!statsNotFoundList.isEmpty()) {
            throw new IllegalArgumentException(String.format("Statistic(s) %s not supported for %s",
                    StringUtils.join(statsNotFoundList, ','), database.getDatabaseVersion().toString()));
        }
        String databaseId = database.getId().toString();
        // The intervals are built from the database's wait-time data ranges and then passed
        // through roundDetailIntervalsToTenMinutes, so ONE_SECOND detail intervals are either
        // removed or realigned before the DAO sees them.
        List<DataGranularityInterval> intervals = roundDetailIntervalsToTenMinutes(HybridDataUtils.getDatabaseDataIntervals(request.getStartTime(),
            request.getEndTime(), DBDataRangeUtils.getWaitTimeDataRanges(database), request.getDataGranularityLimit(), databaseId,
            request.getSupportedGranularities()));
        TimeSliceInterval idealGranularity = HybridDataUtils.getReturnGranularity(request.getStartTime(), request.getEndTime(),
                request.getDataGranularityLimit().getLimits(databaseId));
        // The return granularity is held to at least ten minutes. An ideal granularity shorter
        // than TEN_MINUTES is replaced by TEN_MINUTES, and a longer one, such as one hour, is kept
        // as computed.
        HybridDataUtils.updateReturnGranularity(intervals, TimeSliceInterval.TEN_MINUTES.isLongerThan(idealGranularity) ?
                TimeSliceInterval.TEN_MINUTES : idealGranularity);
        return timeSeriesStatsDao.getStatistics(database, intervals, request);
    }

    public void setTimeSeriesStatsDao(TimeSeriesStatsDao timeSeriesStatsDao) {
        this.timeSeriesStatsDao = timeSeriesStatsDao;
    }

    private Set<SQLStatisticType> findUnsupportedSqlStats(Set<SQLStatisticType> searchStats, MonitoredDatabase database) {
        // Copying the supported types into a hash set makes each membership test a lookup. The
        // result holds the requested types missing from it and is empty when all are supported.
        Set<SQLStatisticType> validStats = new HashSet<>(Arrays.asList(SQLStatisticType.getTypes(database)));
        return searchStats.stream()
                .filter(s -> !validStats.contains(s))
                .collect(Collectors.toSet());
    }

    /**
     * Drops ONE_SECOND intervals shorter than ten minutes and widens the remaining ONE_SECOND
     * intervals outward to ten-minute boundaries.
     */
    private List<DataGranularityInterval> roundDetailIntervalsToTenMinutes(final List<DataGranularityInterval> intervals) {
        // The filter keeps every interval that is not ONE_SECOND, plus ONE_SECOND intervals of at
        // least ten minutes. For example, a 9-minute ONE_SECOND interval is dropped, while one of
        // exactly 10 minutes is kept because the test uses >=. Order is preserved.
        return intervals.stream()
                .filter(interval ->
                    interval.getDbGranularity() != TimeSliceInterval.ONE_SECOND
                        || interval.getInterval().getDurationMillis() >= TimeSliceInterval.TEN_MINUTES.getIntervalInMillis()
                )
                .map(interval -> {
                    // A new interval is built with rounded start and end times and the original
                    // ideal granularity, and the database granularity is copied onto it. Intervals
                    // that are not ONE_SECOND are returned as the same object.
                    if (interval.getDbGranularity() == TimeSliceInterval.ONE_SECOND) {
                        return new DataGranularityInterval(
                                DateTimeUtils.roundTime(interval.getIntervalStart(), TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), true),
                                DateTimeUtils.roundTime(interval.getIntervalEnd(), TimeSliceInterval.TEN_MINUTES.getIntervalInMillis(), false),
                                interval.getIdealGranularity())
                            .setDbGranularity(interval.getDbGranularity());
                    }
                    return interval;
                })
                .collect(Collectors.toList());
    }
}
