/*
 * Declares one statistics read for a monitored database. It takes granularity intervals and a
 * StatsRequest, and returns several record series together as DataResults rather than one
 * DataResult.
 */
package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.requests.StatsRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

public interface TimeSeriesStatsDao {

    DataResults<Record> getStatistics(MonitoredDatabase database,
                                      List<DataGranularityInterval> intervals,
                                      StatsRequest request);
}
