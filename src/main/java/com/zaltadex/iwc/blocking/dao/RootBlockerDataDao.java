/*
 * Declares three root-blocker queries: detail rows grouped by a long key for a request and time
 * range, summary points for a request, range and metric type, and trend points.
 */
package com.zaltadex.iwc.blocking.dao;

import com.zaltadex.idc.database.blocking.domain.BlockingRow;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;

import java.util.List;
import java.util.Map;

public interface RootBlockerDataDao
{
	Map<Long, List<BlockingRow>> getDetailBlockingRows(DetailDataRequest request, DataSourceTimeRange range);

	List<RootBlockerDataPoint> getSummaryBlockingRows(DetailDataRequest request, DataSourceTimeRange range, char blockingMetricType);

	List<RootBlockerDataPoint> getTrendBlockingRows(TrendDataRequest request);
}
