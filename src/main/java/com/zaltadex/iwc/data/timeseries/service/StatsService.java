/*
 * Contract for retrieving statistics records, as a DataResults collection, for one monitored
 * database from a stats request.
 */
package com.zaltadex.iwc.data.timeseries.service;

import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.requests.StatsRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.database.MonitoredDatabase;

public interface StatsService {

	DataResults<Record> getStatsData(MonitoredDatabase database, StatsRequest request);
}
