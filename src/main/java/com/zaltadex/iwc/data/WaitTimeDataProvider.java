package com.zaltadex.iwc.data;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.dao.WaitTimeDataDao;
import com.zaltadex.iwc.data.request.DataDimensionDataRequest;
import com.zaltadex.iwc.data.request.DetailDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.Map;

/**
 * Data provider that retrieves wait time and SQL statistic data
 * (including detail and trend data)
 * */
public class WaitTimeDataProvider extends AbstractDataProvider {
	
	/** Reference to DAO for accessing wait event data */
	private WaitTimeDataDao waitTimeDataDao;

	public void setWaitTimeDataDao(WaitTimeDataDao waitTimeDataDao) {
		this.waitTimeDataDao = waitTimeDataDao;
	}
	
	/**
	 * Retrieves either a detail or trend data set for a wait event data
	 */
	DataDimensionDataSet getWaitTimeDataSet(DataDimensionDataRequest request) {
		// Only WAIT_TIME and SQL_STATISTIC requests are accepted; any other value type is rejected
		// before the detail or trend path is chosen.
		if (request.getDataValueType() != DataValueType.WAIT_TIME && request.getDataValueType() != DataValueType.SQL_STATISTIC) {
			throw new IllegalArgumentException("Only wait time and SQL statistic data requests are supported by this provider.");
		}
		if (request.getDataSetType() == DataDimensionDataSetType.DETAIL) {
			return getDetailDataSet((DetailDataRequest) request);
		}
		// Any request whose set type is not DETAIL is cast to TrendDataRequest, so a request of
		// another class with a non-detail type fails here with ClassCastException.
		return getTrendDataSet((TrendDataRequest) request);
	}
	
	/**
	 * Standard processing for retrieving detail data
	 * */
	@SuppressWarnings("rawtypes")
	private DataDimensionDataSet getDetailDataSet(DetailDataRequest request) {
		DataDimensionDataSet dataSet;
		DataDimension primaryDimension = request.getPrimaryDimension();
		DataSourceTimeRange dataSourceTimeRanges = getDataSourceTimeRanges(request);
		// Timeslice charts pick a DAO query by secondary dimension: WAIT and BLOCKING_SQL have
		// dedicated queries, every other dimension shares the generic one.
		if (primaryDimension == DataDimension.TIMESLICE) {
			if (request.getSecondaryDimension() == DataDimension.WAIT) {
				dataSet = waitTimeDataDao.getTimeSliceByWaitData(request, dataSourceTimeRanges);
			}
			else if (request.getSecondaryDimension() == DataDimension.BLOCKING_SQL) {
				dataSet = waitTimeDataDao.getTimeSliceByBlockingSQLData(request, dataSourceTimeRanges);
			}
			else {
				dataSet = waitTimeDataDao.getTimeSliceByDimensionData(request, dataSourceTimeRanges);
			}
		}
		else if (request.getSecondaryDimension() != request.getPrimaryDimension()) {
			dataSet = waitTimeDataDao.getDimensionByWaitData(request, dataSourceTimeRanges);
		}
		else {
			dataSet = waitTimeDataDao.getWaitEventOnlyData(request, dataSourceTimeRanges);
		}
		return dataSet;
	}
	
	/**
	 * Standard processing for trend data
	 * */
	@SuppressWarnings("rawtypes")
	private DataDimensionDataSet getTrendDataSet(TrendDataRequest request) {
		DataDimensionDataSet dataSet;
		TrendChart trendChartType = request.getTrendChartType();
		if (trendChartType.isHourlyDistribution()) {
			// Trend Charts for Hourly Distribution
			dataSet = waitTimeDataDao.getHourlyDistributionTrendData(request);
		}
		else if (trendChartType == TrendChart.TOP_INSTANCES|| trendChartType == TrendChart.TOP_INSTANCES_BY_RAC_WAIT) {
			dataSet = waitTimeDataDao.getDatabaseInstanceTrendData(request);
		}
		else if (trendChartType == TrendChart.ONE_SQL_AVERAGE) {
			dataSet = waitTimeDataDao.getAverageWaitForSQLTrendData(request);
			// SQL statistics are appended before the historical average, so both overlays land on
			// the same data set returned by the average query.
			if (request.getShowSQLStatistics()) {
				waitTimeDataDao.appendSQLStatisticData(dataSet, request);
			}
			waitTimeDataDao.appendHistoricalAverageWaitForSQL(dataSet, request);
		}
		else if (trendChartType == TrendChart.RAC_OVERHEAD_FOR_CLUSTER || 
				 trendChartType == TrendChart.RAC_OVERHEAD_FOR_NODE) {
			dataSet = waitTimeDataDao.getRACOverheadTrendData(request);
		}
		else if (trendChartType == TrendChart.TOP_WAITS_ACROSS_INSTANCES ||
				 trendChartType == TrendChart.TOP_SQL_ACROSS_INSTANCES) {
			dataSet = waitTimeDataDao.getAggregatedDatabaseInstanceTrendData(request);
		}
		else if (trendChartType == TrendChart.ONE_SQL_STATISTIC) {
			dataSet = waitTimeDataDao.getSQLStatisticData(request);
		}
		else if (trendChartType == TrendChart.ONE_SQL_PER_EXEC_STATISTIC) {
			dataSet = waitTimeDataDao.getSQLStatisticPerExecData(request);
		}
		else if (trendChartType == TrendChart.ALL_WAITS_IN_CATEGORY) {
			// This chart type cannot be built without a category, so a missing one stops the
			// request instead of querying with no filter.
			if (request.getWaitCategory() == null) {
				throw new IllegalStateException("Wait category is required for data request to be processed");
			}
			dataSet = waitTimeDataDao.getAllWaitInCategoryTrendData(request);
		}
		else if (trendChartType == TrendChart.FILE_VS_OTHER_WAITS) {
			dataSet = waitTimeDataDao.getFileVsOtherWaitTrendData(request);
		}
		else {
			dataSet = waitTimeDataDao.getSingleDimensionTrendData(request);
			if (request.getShowSQLStatistics()) {
				waitTimeDataDao.appendSQLStatisticData(dataSet, request);
			}
		}
		return dataSet;
	}

	/**
	 * Check if summary data should be used by looking at dimensions, filters, and time frame
	 * @param request Detail data request
	 * @return {@code true} if ten minute summary data should be used, {@code false} if not
	 * */
	@Override
	@SuppressWarnings("rawtypes")
	protected boolean canUseTenMinuteSummaryData(DetailDataRequest request) {
		boolean canUseSummary = false;
		DataDimension primaryDimension = request.getPrimaryDimension();
		DataDimension secondaryDimension = request.getSecondaryDimension();
		// Blocking charts may use ten-minute summaries only when broken down by SQL; every other
		// blocking breakdown goes to detail data.
		if (request.getBlockingChartFilter().isBlockingChart() && secondaryDimension != DataDimension.SQL) {
			return false;
		}
		Map dimensionFilters = request.getDimensionFilters();
		boolean nonSummarizedDimensionUsed = false;
		// Summaries apply with no dimension filters, or with exactly one filter on WAIT_TYPE when
		// the secondary dimension is WAIT; any other filter set rules them out.
		if (dimensionFilters.isEmpty()) {
			nonSummarizedDimensionUsed = true;
		}
		else {
			if (secondaryDimension == DataDimension.WAIT && dimensionFilters.size() == 1) {
				nonSummarizedDimensionUsed = dimensionFilters.containsKey(DataDimension.WAIT_TYPE);
			}
		}
		if (nonSummarizedDimensionUsed) {
			TimeSliceInterval interval = request.getInterval();
			// A fixed interval decides by its own length; with no interval the request duration is
			// used instead.
			if (interval != null) {
				if (interval.isIntervalAtLeastTenMinutes()) {
					canUseSummary = supportsTenMinuteSummaryData(request, primaryDimension, secondaryDimension);
				}
				else {
					logger.debug("Ten minute summary data not being used due to timeslice interval less than ten minutes");
				}
			}
			else {
				// 20 * 60 * 1000 = 1,200,000 ms, so a custom time frame of exactly 20 minutes
				// qualifies.
				if (request.getDuration() >= 20 * 60 * 1000) {
					// 20 or more minutes
					canUseSummary = supportsTenMinuteSummaryData(request, primaryDimension, secondaryDimension);
				}
				else {
					logger.debug("Ten minute summary data not being used because custom time frame is less than two hours");
				}
			}
		}
		else {
			logger.debug("Ten minute summary data not being used due to presence of dimension filters");
		}
		// Even when the chart qualifies, the DAO setting has the final say and can switch
		// summaries off.
		if (canUseSummary) {
			if (waitTimeDataDao.useTenMinuteSummaryDataForDetailDataSets()) {
				logger.debug("Ten minute summary data may be used from this chart pending data analysis");
			}
			else {
				logger.debug("Ten minute summary data not being used due to CONPRM setting");
				canUseSummary = false;
			}
		}	
		return canUseSummary;
	}
	
	/**
	 * Check to see if summary data supports primary and secondary dimensions 
	 * @param request Detail data request
	 * @param primaryDimension Primary dimension
	 * @param secondaryDimension Secondary dimension
	 * @return {@code true} if ten minute summary data should be used, {@code false} if not
	 * */
	private boolean supportsTenMinuteSummaryData(DetailDataRequest request, DataDimension primaryDimension, DataDimension secondaryDimension) {
		boolean supportsSummary = false;
		// Timeslice charts rely on the secondary dimension reporting summary data for the database
		// type; otherwise only SQL or WAIT broken down by WAIT is supported.
		if (primaryDimension == DataDimension.TIMESLICE && secondaryDimension.hasSummaryData(request.getDatabaseType())) {
			supportsSummary = true;
		}
		else if (secondaryDimension == DataDimension.WAIT) {
			supportsSummary = primaryDimension == DataDimension.SQL || primaryDimension == DataDimension.WAIT;
		}
		if (!supportsSummary) {
			logger.debug("Ten minute summary data not being used due to chart dimensions");
		}
		return supportsSummary;
	}
	
	/**
	 * Get the time range of the summary data to choose from
	 * @param timeSliceId Time slice ID for the time range of data to be shown
	 * */
	@Override
	protected long[] getTenMinuteSummaryDataRange(String timeSliceId) {
		// The time slice ID arrives as a string and is parsed before the DAO looks up the summary
		// range.
		return waitTimeDataDao.getTenMinuteSummaryDataRange(NumberUtils.tryParseInt(timeSliceId));
	}

	/**
	 * Check if hourly summary data should be used by looking at dimensions, filters, and time frame
	 * @param request Detail data request
	 * @return {@code true} if hourly summary data should be used, {@code false} if not
	 * */
	@Override
	@SuppressWarnings("rawtypes")
	protected boolean canUseHourlySummaryData(DetailDataRequest request) {
		boolean canUseSummary = false;
		DataDimension primaryDimension = request.getPrimaryDimension();
		DataDimension secondaryDimension = request.getSecondaryDimension();
		Map dimensionFilters = request.getDimensionFilters();
		boolean nonSummarizedDimensionUsed = false;
		if (dimensionFilters.isEmpty()) {
			nonSummarizedDimensionUsed = true;
		}
		else {
			if (secondaryDimension == DataDimension.WAIT && dimensionFilters.size() == 1) {
				nonSummarizedDimensionUsed = dimensionFilters.containsKey(DataDimension.WAIT_TYPE);
			}
		}
		if (nonSummarizedDimensionUsed) {
			TimeSliceInterval interval = request.getInterval();
			if (interval != null) {
				if (interval.isIntervalAtLeastOneHour()) {
					canUseSummary = supportsHourlySummaryData(request, primaryDimension, secondaryDimension);
				}
				else {
					logger.debug("Hourly summary data not being used due to timeslice interval less than one hour");
				}
			}
			else {
				// 2 * 60 * 60 * 1000 = 7,200,000 ms; this fits in an int, so the product does not
				// overflow.
				if (request.getDuration() >= 2 * 60 * 60 * 1000) {
					// Two or more hours
					canUseSummary = supportsHourlySummaryData(request, primaryDimension, secondaryDimension);
				}
				else {
					logger.debug("Hourly summary data not being used because custom time frame is less than two hours");
				}
			}
		}
		else {
			logger.debug("Hourly summary data not being used due to presence of dimension filters");
		}
		if (canUseSummary) {
			if (waitTimeDataDao.useHourlySummaryDataForDetailDataSets()) {
				logger.debug("Hourly summary data may be used from this chart pending data analysis");
			}
			else {
				logger.debug("Hourly summary data not being used due to CONPRM setting");
				canUseSummary = false;
			}
		}	
		return canUseSummary;
	}
	
	/**
	 * Check to see if hourly summary data supports primary and secondary dimensions 
	 * @param request Detail data request
	 * @param primaryDimension Primary dimension
	 * @param secondaryDimension Secondary dimension
	 * @return {@code true} if hourly summary data should be used, {@code false} if not
	 * */
	private boolean supportsHourlySummaryData(DetailDataRequest request, DataDimension primaryDimension, DataDimension secondaryDimension) {
		boolean supportsSummary = false;
		// Any blocking filter other than NONE is decided solely by whether the secondary dimension
		// is summarized for blocking, ignoring the primary dimension.
		if (request.getBlockingChartFilter() != BlockingChartFilter.NONE) {
			supportsSummary = request.getSecondaryDimension().isSummarizedForBlocking();
		}
		else {
			if (primaryDimension == DataDimension.TIMESLICE && secondaryDimension.hasSummaryData(request.getDatabaseType())) {
				supportsSummary = true;
			}
			else if (secondaryDimension == DataDimension.WAIT) {
				supportsSummary = primaryDimension == DataDimension.SQL || primaryDimension == DataDimension.WAIT;
			}
		}
		if (!supportsSummary) {
			logger.debug("Hourly summary data not being used due to chart dimensions");
		}
		return supportsSummary;
	}
	
	/**
	 * Get the time range of the summary data to choose from
	 * @param timeSliceId Time slice ID for the time range of data to be shown
	 * */
	@Override
	protected long[] getHourlySummaryDataRange(String timeSliceId) {
		return waitTimeDataDao.getHourlySummaryDataRange(NumberUtils.tryParseInt(timeSliceId));
	}
	
}
