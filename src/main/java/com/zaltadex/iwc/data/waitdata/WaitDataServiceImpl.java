package com.zaltadex.iwc.data.waitdata;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.waitdata.dao.BlockingDataDao;
import com.zaltadex.iwc.data.waitdata.dao.WaitDataDao;
import com.zaltadex.iwc.database.DBDataRangeUtils;
import com.zaltadex.iwc.database.DataRange;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitDataServiceImpl implements WaitDataService
{
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitDataServiceImpl.class);

    /**
     * Both DAOs are injected through setters and must be set before queryData is called.
     */
    private WaitDataDao waitDataDao;
    private BlockingDataDao blockingDataDao;

    public void setWaitDataDao(WaitDataDao waitDataDao)
    {
        this.waitDataDao = waitDataDao;
    }

    public void setBlockingDataDao(BlockingDataDao blockingDataDao)
    {
        this.blockingDataDao = blockingDataDao;
    }

    /**
     * Query database for data matching params
     *
     * @param computeTotalWaitTime compute overall wait time (as opposed to summarizing the times for visible rows)
     */
    @Override
    public List<WaitDataRecord> queryData(MonitoredDatabase database, NormalizedDataDimension primaryDimension, ZonedDateTime startTime,
                                          ZonedDateTime endTime, int maxItems, boolean computeTotalWaitTime)
    {
        // These intervals are computed for every dimension, but the deadlock case ignores them.
        List<DataGranularityInterval> intervals = getDatabaseDataIntervals(startTime, endTime, database, primaryDimension);
        List<WaitDataRecord> records = null;
        switch (primaryDimension)
        {
            case DEADLOCK_COUNTS:
                // deadlock data is queried over the full start/end time at one second granularity
                DataGranularityInterval interval = new DataGranularityInterval(
                        new ZonedInterval(startTime, endTime), TimeSliceInterval.ONE_SECOND)
                        .setDbGranularity(TimeSliceInterval.ONE_SECOND);
                records = waitDataDao.getDeadlockData(database, primaryDimension, interval, maxItems);
                break;
            // Root blockers and waiters come from the blocking DAO using the computed intervals.
            case ROOT_BLOCKERS:
            case WAITERS:
                records = blockingDataDao.getBlockingData(database, primaryDimension, intervals, maxItems);
                break;
            default:
                records = waitDataDao.getWaitData(database, primaryDimension, intervals, maxItems, computeTotalWaitTime);
        }

        // set time and duration
        int duration = (int)ChronoUnit.SECONDS.between(startTime, endTime);
        // This assumes the DAOs never return null. Every record gets the same window start and
        // length.
        records.forEach(r -> r.setTime(startTime).setInterval(duration));

        return records;
    }

    /**
     * Determine optimal database data intervals for the indicated time window and dimension.
     */
    private List<DataGranularityInterval> getDatabaseDataIntervals(ZonedDateTime startTime, ZonedDateTime endTime,
                                                                   MonitoredDatabase database, NormalizedDataDimension dimension)
    {
        LOGGER.trace("getDatabaseDataIntervals(startTime={}, endTime={}, database={})", startTime, endTime, database);

        ZonedInterval interval = new ZonedInterval(startTime, endTime);
        DataRange range = DBDataRangeUtils.getWaitTimeDataRanges(database);

        // for SQL and TOP_WAIT: if duration is 1 hour or less and the interval lies completely inside the
        // detail data range, then return a single one second database interval for the full data set.
        if ((dimension == NormalizedDataDimension.SQL || dimension == NormalizedDataDimension.TOP_WAIT)
                && interval.getDurationMillis() <= TimeSliceInterval.ONE_HOUR.getIntervalInMillis()
                && interval.isSubintervalOf(range.getDetailDataRange()))
        {
            return Collections.singletonList(new DataGranularityInterval(interval, TimeSliceInterval.ONE_SECOND)
                    .setDbGranularity(TimeSliceInterval.ONE_SECOND));
        }

        // All other cases are split into intervals that fit the database's available data ranges.
        return HybridDataUtils.getIdealDatabaseIntervals(interval, range);
    }
}
