/*
 * Contract for fetching metric time-series records for one monitored database from a metric
 * request.
 */
package com.zaltadex.iwc.data.timeseries.service;

import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

public interface MetricService {

	DataResult<Record> getMetricData(MonitoredDatabase database, MetricRequest request);
}
