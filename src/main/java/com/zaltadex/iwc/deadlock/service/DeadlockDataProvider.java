/*
 * Serves deadlock-count data sets for trend and detail charts by checking each request's value
 * type and chart type and then passing it to the deadlock DAO. The trend path reads element 1 of
 * both the hourly and the ten-minute summary ranges and hands them to the DAO as the latest
 * summary times. The detail path first resolves a time range through the inherited
 * getDataSourceTimeRanges. The overridden can-use and range methods answer the base class's
 * questions about summary data, and every ten-minute answer also depends on a repository
 * parameter. The DAO must be injected through the setter before any request is served.
 */
package com.zaltadex.iwc.deadlock.service;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.charts.DetailChartProperties;
import com.zaltadex.iwc.charts.types.DetailChart;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.AbstractDataProvider;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.DataDimensionDataSetType;
import com.zaltadex.iwc.data.DataSourceTimeRange;
import com.zaltadex.iwc.data.DataValueType;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.deadlock.dao.DeadlockDataDao;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.concurrent.TimeUnit;

/**
 * Data provider for Deadlock data.
 */
public class DeadlockDataProvider extends AbstractDataProvider {
	private DeadlockDataDao deadlockDataDao;

	/**
	 * @param deadlockDataDao
	 *            the deadlockDataDao to set
	 */
	public void setDeadlockDataDao(DeadlockDataDao deadlockDataDao) {
		this.deadlockDataDao = deadlockDataDao;
	}

	/**
	 * Requests of any other value type are rejected at once. A trend request whose chart is not
	 * DEADLOCK_COUNTS, a detail request whose chart is not TIMESLICE_DEADLOCK_COUNTS, and any
	 * other data set type all fall through to UnsupportedOperationException at the end.
	 */
	public DataDimensionDataSet getDeadlockDataSet(
			DataDimensionDataRequest request) {
		if (request.getDataValueType() != DataValueType.DEADLOCK_COUNTS) {
			throw new IllegalArgumentException(
					"Only Deadlock data requests are supported by this provider.");
		}
		if (request.getDataSetType() == DataDimensionDataSetType.TREND) {
			// The cast relies on the data set type matching the request's class, so a TREND
			// request of another class raises ClassCastException.
			TrendDataRequest trendDataRequest = (TrendDataRequest) request;
			if (trendDataRequest.getTrendChartType() == TrendChart.DEADLOCK_COUNTS) {
				long[] hourlySummaryRange = getHourlySummaryDataRange(trendDataRequest
						.getDatabaseId());
				long[] deadlockTenMinuteSummaryRange = getTenMinuteSummaryDataRange(trendDataRequest
						.getDatabaseId());
				// When ten-minute summaries are disabled, that range is a zero-filled array, so
				// latestSummary is 0.
				long latestHourlySummary = hourlySummaryRange[1];
				long latestSummary = deadlockTenMinuteSummaryRange[1];
				return deadlockDataDao.getDeadlockDataSet(trendDataRequest,
						latestHourlySummary, latestSummary);
			}
		} else if (request.getDataSetType() == DataDimensionDataSetType.DETAIL) {
			DataSourceTimeRange timeRange = getDataSourceTimeRanges((DetailDataRequest) request);
			DetailChartProperties detailRequest = (DetailChartProperties) request;
			if (detailRequest.getDetailChartType() == DetailChart.TIMESLICE_DEADLOCK_COUNTS) {
				return deadlockDataDao.getDeadlockDataSet(detailRequest,
						timeRange);
			}
		}
		throw new UnsupportedOperationException();
	}

	@Override
	protected boolean canUseHourlySummaryData(DetailDataRequest dataRequest) {
		TimeSliceInterval interval = dataRequest.getInterval();
		boolean result = false;
		// With an interval, hourly data needs a slice of at least one hour. Without one, the
		// request duration must reach two hours, that is 7,200,000 ms.
		if (interval != null) {
			if (interval.isIntervalAtLeastOneHour()) {
				result = true;
			} else {
				logger.debug("Hourly deadlock summary data not being used due to timeslice interval less than one hour");
			}
		} else if (dataRequest.getDuration() >= TimeUnit.HOURS.toMillis(2)) {
			result = true;
		} else {
			logger.debug("Hourly deadlock summary data not being used because custom time frame is less than two hours");
		}
		return result;
	}

	@Override
	protected boolean canUseTenMinuteSummaryData(DetailDataRequest dataRequest) {
		TimeSliceInterval interval = dataRequest.getInterval();
		boolean result = false;
		// Without an interval, the threshold is 20 hours divided by 60, which is 1,200,000 ms, or
		// 20 minutes of duration.
		if (interval != null) {
			if (interval.isIntervalAtLeastTenMinutes()) {
				result = true;
			} else {
				logger.debug("Ten minute summary data not being used due to timeslice interval less than ten minutes");
			}
		} else if (dataRequest.getDuration() >= TimeUnit.HOURS.toMillis(20) / 60) {
			result = true;
		} else {
			logger.debug("Ten minute summary data not being used because custom time frame is less than two hours");
		}
		// Even when the interval or duration qualifies, the repository parameter can still switch
		// ten-minute data off.
		if (result) {
			if (isTenMinuteDeadlockSummaryEnabled()) {
				logger.debug("Ten minute summary data may be used from this chart pending data analysis");
			} else {
				logger.debug("Ten minute summary data not being used due to CONPRM setting");
				result = false;
			}

		}
		return result;
	}

	@Override
	protected long[] getTenMinuteSummaryDataRange(String dbId) {
		// When the parameter is off, the DAO is not queried and a two-element array of zeros is
		// returned.
		if (isTenMinuteDeadlockSummaryEnabled()) {
			Integer databaseId = NumberUtils.tryParseInt(dbId);
			long[] range = deadlockDataDao.getTenMinuteSummaryDataRange(databaseId);
			return range;
		}
		return new long[2];
	}

	@Override
	protected long[] getHourlySummaryDataRange(String dbId) {
		Integer databaseId = NumberUtils.tryParseInt(dbId);
		long[] range = deadlockDataDao.getHourlySummaryDataRange(databaseId);
		return range;
	}
	
	/**
	 * The parameter is read on each call rather than cached in this class.
	 */
	private boolean isTenMinuteDeadlockSummaryEnabled() {
		return parameterService.getRepositoryParameterValue(Parameter.TEN_MINUTE_CONSW_SUMMARY_ENABLED).getBoolean();
	}

}
