package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.IncreasedSQLWaitEvent;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.IncreasedWaitEventContributions;
import com.zaltadex.iwc.analysis.utils.AnalysisUtils;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequestImpl;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class determines if a wait event contributes significantly more time to 
 * a statement during an analysis window than during the historical data window.
 * The hour range of the historical data is determined by AnalysisUtils.getTrendDataHourRange.
 *
 */
public class SQLIncreasedWaitEventContributionAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_INCREASED_WAITEVENTS;
	}

	@Override
	protected void runAnalysisImpl(AnalysisProperties properties, Problem problem) {
		
		if (!isHistoricalDataAvailable(properties)) {
			return;
		}
		
		MonitoredDatabase monitoredDb = properties.getDatabase();
		
		ProblemSQLStatement sql = (ProblemSQLStatement) problem;
		String sqlHash = sql.getHash();
		
		// no need to analyze for increased wait events if the statement was analyzed for increased execution time and it's not increased
		if (sql.getAverageExecutionAnalysisPerformed() && !sql.getAverageExecutionTimeIncreased()) {
			return;
		}
		
		// restrict the historical data to the trend data hour range
		int[] hourRange = AnalysisUtils.getTrendDataHourRange(properties.getEndTime());
		
		long[] timeRange = getHistoricalTimeRange(properties);
		DataDimensionDataSet historicalWaitEvents = getWaitsForSQLDataSet(sqlHash, monitoredDb, timeRange[0], timeRange[1], hourRange);
		if (historicalWaitEvents == null) {
			return;
		}
		
		// The return value is discarded.
		historicalWaitEvents.getNumberOfCategories();
		
		// no need to analyze for increased wait events if no historical wait time
		boolean noWaitTime = historicalWaitEvents.getTotalTime() == 0;
		if (noWaitTime) {
			return;
		}
		
		// There are wait events to analyze. We actually want wait times for one hour only.
		long startTimeForActualAnalysisPeriod = properties.getStartTime();
		// Start and end are the same instant, so with hourly granularity this fetches one hour of
		// data, and no hour range is applied.
		DataDimensionDataSet actualWaitEvents = getWaitsForSQLDataSet(sqlHash, monitoredDb, startTimeForActualAnalysisPeriod, startTimeForActualAnalysisPeriod, null);
		if (actualWaitEvents == null) {
			return;
		}
		float rawTotalWaitTime = actualWaitEvents.getTotalTime();
		
		// When the execution time analysis already reported an increase, this total wait check is
		// skipped.
		if (!sql.getAverageExecutionAnalysisPerformed() && !getWaitTimeIncreased(properties, historicalWaitEvents, rawTotalWaitTime)) {
			return;
		}
		
		// create percentage distribution of wait events for each statement for each hour
		Map<String,DataSetStatistics> historicalWaitEventPercentages = getHistoricalWaitEventDataSetMap(historicalWaitEvents);
		
		// create wait events with their percentage of the statement's wait time for the analysis period
		List<IncreasedSQLWaitEvent> actualWaitEventsWithPercents = getCurrentSignificantWaitEvents(actualWaitEvents, properties);
		
		double[] thresholds = this.getOutlierDetectionParameters(properties);
		IncreasedWaitEventContributions increasedWaitEvents = new IncreasedWaitEventContributions(sql, this.getAnalysisRank(), this.getProblemScoreAdjustment(), timeRange[0]);
		
		for (IncreasedSQLWaitEvent actualWaitEvent : actualWaitEventsWithPercents) {
			DataSetStatistics historicalWaitData = historicalWaitEventPercentages.get(actualWaitEvent.getWaitName());
			// A wait event with no historical percentages counts as new and is reported without a
			// threshold check.
			if (historicalWaitData == null) {
				actualWaitEvent.setNewWaitEvent(true);
				increasedWaitEvents.addIncreasedWaitEvent(actualWaitEvent);
			} else {
				// has this wait event consumed an increased percentage of the execution time?
				double larsonThreshold = historicalWaitData.getLarsonThreshold(thresholds[0], thresholds[1]);
				double actualWaitEventWaitTimePercent = actualWaitEvent.getPercentOfSQLWaitTime();
				if (actualWaitEventWaitTimePercent < larsonThreshold) {
					continue;
				}
				increasedWaitEvents.addIncreasedWaitEvent(actualWaitEvent);
			}
		}
		
		// if there were any increased wait event contributions, set the wait contributions object on the sql object
		if (increasedWaitEvents.getNumberOfIncreasedWaitEvents() > 0) {
			sql.setIncreasedWaitEventContributions(increasedWaitEvents);
		}
	}

	/**
	 * Returns true if the given total wait time is greater than or equal to the outlier threshold
	 * of the input dataSet's historic wait totals (this method ignores all zero wait times).
	 */
	private boolean getWaitTimeIncreased(AnalysisProperties properties, DataDimensionDataSet dataSet, float totalWaitTime) {
		DataSetStatistics stats = new DataSetStatistics();
		for (float total : dataSet.getCategoryTotals()) {
			if (total > 0) {
				stats.addValue(total);
			}
		}
		
		// More than 5 non-zero hourly totals are needed; with 5 or fewer the total wait time is
		// never treated as increased.
		if (stats.getNumberOfValues() > 5) {
			// only check total wait time for increase if there are more than 5 entries in the dataset 
			double[] thresholds = this.getOutlierDetectionParameters(properties);
			return totalWaitTime >= stats.getLarsonThreshold(thresholds[0], thresholds[1]);
		} else {
			// return false if there are 5 or fewer entries in the dataset 
			return false;
		}
	}
	
	/**
	 * This method returns an IncreasedSQLWaitEvent object for each wait event 
	 * that has a current wait time percentage above the configured wait contribution threshold.
	 */
	private List<IncreasedSQLWaitEvent> getCurrentSignificantWaitEvents(DataDimensionDataSet currentWaitEvents, AnalysisProperties properties) {
		double waitContribution = properties.getNumericAnalysisProperty("problem.sql.analysis.increasedWait.significantWaitContribution");
		String[] waitEventIds = currentWaitEvents.getSeriesIds();
		String[] waitEventNames = currentWaitEvents.getSeries();
		float[] waitEventTotals = currentWaitEvents.getSeriesTotals();
		float sqlWaitTime = currentWaitEvents.getTotalTime();
		List<IncreasedSQLWaitEvent> significantWaitEvents = new ArrayList<IncreasedSQLWaitEvent>();
		
		// The three series arrays are indexed together and must share their length and order.
		for (int waitIndex = 0; waitIndex < waitEventNames.length; ++waitIndex) {
			float waitTime = waitEventTotals[waitIndex];
			float waitMutiplier = properties.getWaitEventWaitTimeMultiplier(waitEventNames[waitIndex]);
			double weightedWaitTime = waitTime * waitMutiplier;
			// The unweighted wait time decides significance; the multiplier only affects the
			// stored weighted time. For example 30 of 120 seconds gives 25 percent.
			double percentOfSQLWaitTime = 100d * waitTime / sqlWaitTime;
			if (percentOfSQLWaitTime >= waitContribution) {
				IncreasedSQLWaitEvent waitEvent = new IncreasedSQLWaitEvent(waitEventIds[waitIndex], waitEventNames[waitIndex]);
				waitEvent.setWaitTimeMultiplier(waitMutiplier);
				waitEvent.setActualWaitTime(waitTime);
				waitEvent.setWeightedWaitTime(weightedWaitTime);
				waitEvent.setPercentOfTotalWaitTime(percentOfSQLWaitTime);
				significantWaitEvents.add(waitEvent);
			}
		}
		return significantWaitEvents;
	}

	private Map<String,DataSetStatistics> getHistoricalWaitEventDataSetMap(DataDimensionDataSet historicalWaitEvents) {
		Map<String,DataSetStatistics> waitEventMap = new HashMap<String,DataSetStatistics>();
		float[] totals = historicalWaitEvents.getCategoryTotals();
		String[] waits = historicalWaitEvents.getSeries();
		for (int seriesIndex = 0; seriesIndex < waits.length; ++seriesIndex) {
			DataSetStatistics waitStats = new DataSetStatistics();
			// Hours with zero total wait time are skipped, so they neither add a 0 percent value
			// nor divide by zero.
			for (int categoryIndex = 0; categoryIndex < totals.length; ++categoryIndex) {
				float total = totals[categoryIndex];
				if (total <= 0) continue; // ignore 0 wait times
				Float dataValue = historicalWaitEvents.getDataValue(categoryIndex, seriesIndex);
				// A missing value in an hour with wait time counts as 0 percent, which pulls that
				// wait event's baseline down.
				float waitEventValue = dataValue != null ? dataValue.floatValue() : 0;
				double waitEventPercent = 100d * waitEventValue / total;
				waitStats.addValue(waitEventPercent);
			}
			// Waits with no usable hours are left out of the map, so they are later reported as
			// new wait events.
			if (waitStats.getNumberOfValues() > 0) {
				waitEventMap.put(waits[seriesIndex], waitStats);
			}
		}
		return waitEventMap;
	}
	
	private DataDimensionDataSet getWaitsForSQLDataSet(String sqlHash, MonitoredDatabase monitoredDb, long startDate, long endDate, int hourRange[]) {
		TrendDataRequest trendRequest = new TrendDataRequestImpl(monitoredDb.getRepository(), monitoredDb, TrendChart.TOP_WAITS_FOR_SQL);
		trendRequest.setFixedParameter(sqlHash, sqlHash); // SQL hash used as both parameter id and name
		trendRequest.setTopN(500); // get up to 500 waits for SQL
		// Waits beyond the top 500 are grouped into an all-others series instead of being dropped.
		trendRequest.setShowAllOthers(true);
		trendRequest.setGranularity(TrendDataGranularity.HOUR);
		trendRequest.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
		trendRequest.getTemporalProperties().setCustomDateRange(startDate, endDate);
		if (hourRange != null) {
			trendRequest.getTemporalProperties().setHourRange(hourRange[0], hourRange[1]);
		}
		return getDataSet(trendRequest);
	}

}
