package com.zaltadex.iwc.data.timeseries.dao;

import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

/**
 * Data access for metric time series of a monitored database.
 */
public interface TimeSeriesMetricDao {

    /**
     * Retrieve metric timeseries data
     *
     * @param request Request for a metric data
     * @return Metric timeseries
     */
    DataResult<Record> getMetricData(MonitoredDatabase db, MetricRequest request, List<DataGranularityInterval> intervals);
}
