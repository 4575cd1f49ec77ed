/*
 * Declares the reads of deadlock data for one monitored database: the most recent deadlocks in a
 * time window, count data sets for trend and detail charts, a single deadlock with its parsed
 * detail, and the time span covered by the hourly and ten-minute summaries.
 */
package com.zaltadex.iwc.deadlock.dao;

import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.deadlock.DeadlockList;
import com.zaltadex.iwc.deadlock.DeadlockWrapper;

public interface DeadlockDataDao {

	public DeadlockList getDeadlockList(MonitoredDatabase database, long fromDateMs, long toDateMs);
	
	public DataDimensionDataSet getDeadlockDataSet(TrendDataRequest trendRequest, long fromDate, long toDate);

	public DataDimensionDataSet getDeadlockDataSet(DetailDataRequest detailRequest, DataSourceTimeRange timeRange);

	public DeadlockWrapper getDeadlockWrapper(Integer databaseId, String deadlockId);

	public long[] getHourlySummaryDataRange(Integer databaseId);
	
	public long[] getTenMinuteSummaryDataRange(Integer databaseId);

}
