/*
 * Declares two read operations for blocking data on a monitored database. Both take the
 * granularity intervals to cover and a BlockingDataRequest, and both return a single DataResult of
 * Record values.
 */
package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

public interface BlockingDao {

    DataResult<Record> queryTopBlockingData(MonitoredDatabase db,
                                            List<DataGranularityInterval> intervals,
                                            BlockingDataRequest request);

    DataResult<Record> queryBlockingDataBySql(MonitoredDatabase db,
                                            List<DataGranularityInterval> intervals,
                                            BlockingDataRequest request);
}
