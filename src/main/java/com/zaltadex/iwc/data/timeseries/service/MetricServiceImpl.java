/*
 * Serves metric requests by working out which time intervals are covered by which data source and
 * granularity, then handing the request and those intervals to the injected TimeSeriesMetricDao.
 * getIntervals splits the requested range against the database's metric data ranges, its
 * granularity limit and the supported granularities. It then applies one return granularity,
 * computed from the whole range, to every interval. The DAO must be set through its setter before
 * getMetricData is called.
 */
package com.zaltadex.iwc.data.timeseries.service;

import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.requests.MetricRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.timeseries.dao.TimeSeriesMetricDao;
import com.zaltadex.iwc.database.DBDataRangeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.util.List;

public class MetricServiceImpl implements MetricService {

	private TimeSeriesMetricDao timeSeriesMetricDao;

	public void setTimeSeriesMetricDao(TimeSeriesMetricDao timeSeriesMetricDao) {
		this.timeSeriesMetricDao = timeSeriesMetricDao;
	}

	@Override
	public DataResult<Record> getMetricData(MonitoredDatabase database, MetricRequest request) {
		// Intervals are recomputed on every call from the database's current metric data ranges.
		return timeSeriesMetricDao.getMetricData(database, request, getIntervals(database, request));
	}

	private List<DataGranularityInterval> getIntervals(MonitoredDatabase database, MetricRequest request) {
		final String dbId = database.getId().toString();

		// Split the given time range into all intervals that are covered by different data sources
		List<DataGranularityInterval> intervals =
				HybridDataUtils.getDatabaseDataIntervals(request.getStartTime(), request.getEndTime(),
						DBDataRangeUtils.getMetricDataRanges(database),
						request.getDataGranularityLimit(), dbId, request.getSupportedGranularities());

		// Update the maximum return granularity for all given intervals
		TimeSliceInterval returnGranularity = HybridDataUtils.getReturnGranularity(request.getStartTime(),
				request.getEndTime(), request.getDataGranularityLimit().getLimits(dbId));
		// Every interval receives the same granularity, even when the intervals come from
		// different sources.
		HybridDataUtils.updateReturnGranularity(intervals, returnGranularity);

		return intervals;
	}
}
