package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.requests.SecondaryDimensionsWaitTimeRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

/**
 * Data access for wait time time series of a monitored database, read per data granularity
 * interval.
 */
public interface TimeSeriesDao {

    /**
     * Get wait time ovr time for all the sessions in the db
     *
     * @param intervals Data density intervals that will be used for this query
     * @param request Request for wait time data
     * @return Wait time timeseries
     */
    DataResult<Record> getTotalWaitTime(MonitoredDatabase db,
                                        List<DataGranularityInterval> intervals,
                                        WaitTimeRequest request);

    /**
     * Get wait time ovr time for all the sessions in the db and select only the top n
     *
     * @param intervals Data density intervals that will be used for this query
     * @param request Request for wait time data
     * @return Wait time timeseries
     */
    DataResult<Record> getTopWaitTime(MonitoredDatabase db,
                                        List<DataGranularityInterval> intervals,
                                        WaitTimeRequest request);

    /**
     * Get wait time ovr time for all the secondary dimensions in the db
     *
     * @param intervals Data density intervals that will be used for this query
     * @param request Request for wait time data
     * @return Wait time timeseries
     */
    DataResults<Record> getSecondaryDimensionsWaitTime(MonitoredDatabase db,
                                                       List<DataGranularityInterval> intervals,
                                                       SecondaryDimensionsWaitTimeRequest request);

    /**
     * Get deadlock counts from db deadlocks table
     *
     * @param db Monitored database
     * @param intervals Data density intervals for which deadlock counts are requested
     * @param request Deadlock request
     * @return A list of deadlock timeseries
     */
    DataResult<Record> queryDeadlockCountData(MonitoredDatabase db, List<DataGranularityInterval> intervals, WaitTimeRequest request);
}
