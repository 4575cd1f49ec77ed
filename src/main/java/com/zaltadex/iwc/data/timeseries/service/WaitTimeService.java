package com.zaltadex.iwc.data.timeseries.service;

import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.services.requests.SecondaryDimensionsWaitTimeRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

/**
 * Methods for wait time metrics
 *
 */
public interface WaitTimeService {
    /**
     * Returns wait time data for every time range in startTime - endTime
     */
    DataResult<Record> getWaitTimeData(MonitoredDatabase db, WaitTimeRequest params);

    /**
     * Returns blocking data for every time range in startTime - endTime
     */
    DataResult<Record> getBlockingData(MonitoredDatabase db, BlockingDataRequest params);

    /**
     * Returns secondary dimension wait time data for every time range in startTime - endTime
     */
    DataResults<Record> getSecondaryDimensionsWaitTimeData(MonitoredDatabase db, SecondaryDimensionsWaitTimeRequest params);
}
