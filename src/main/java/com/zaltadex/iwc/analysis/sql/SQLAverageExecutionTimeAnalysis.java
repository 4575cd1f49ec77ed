package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.historical.SQLAverageExecutionTimeData;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.data.DataDimensionDataSet;
import com.zaltadex.iwc.data.request.TrendDataRequest;
import com.zaltadex.iwc.data.request.TrendDataRequestImpl;
import com.zaltadex.iwc.data.trends.TrendDataDuration;
import com.zaltadex.iwc.data.trends.TrendDataGranularity;
import com.zaltadex.iwc.data.trends.TrendDataParameterSelectionMode;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class SQLAverageExecutionTimeAnalysis extends AbstractSQLAnalysis
{
	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_AVERAGE_WAITTIME;
	}

	@Override
	protected void runAnalysisImpl(AnalysisProperties props, 
				Problem problem)
	{
		MonitoredDatabase db = props.getDatabase();
		
		// No analysis without collected statistics or available history.
		if (!db.isStatisticsCollected()) return;
				
		if (!isHistoricalDataAvailable(props)) return;
		
		ProblemSQLStatement problemSql = (ProblemSQLStatement) problem;
		String sqlHash = problemSql.getHash();
		
		long[] historicalTimeRange = getHistoricalTimeRange(props);
		long startTime = historicalTimeRange[0];
		// History stops where the analyzed period begins, and the last daily category should be
		// that period.
		long endTime = problemSql.getAnalysisStartTime();
		
		// Get timing information for the problemSql
		DataDimensionDataSet sqlTimingData = getAverageWaitForSQLDataSet(
				sqlHash, db, startTime, endTime);
		
		if (sqlTimingData == null) return;
		
		int categoryCount = sqlTimingData.getNumberOfCategories();
		
		// Check to see if there was any data during this time frame
		float totalWaitTime = sqlTimingData.getTotalTime();
		// No wait time over the whole range means nothing to compare.
		if (totalWaitTime == 0.0f) return;
		
		double requiredNumberOfDays = props.getNumericAnalysisProperty(
				"problem.sql.analysis.historical.requiredNumberOfDays");
		
		// Period for current timings
		long currentPeriodEndTime = Long.parseLong(
				sqlTimingData.getCategoryIds()[categoryCount - 1]);
		
		// Make sure the last period is the one being analyzed
		if (currentPeriodEndTime != props.getStartTime()) return;
		
		// Get current average (current day)
		float currentAverage = sqlTimingData.getCategoryTotals()[categoryCount - 1];
		
		// No waits this period
		if (currentAverage == 0.0f) return;
		
		DataSetStatistics stats = new DataSetStatistics();
		
		// Use all data categories (except the last one) as historical
		for (int i = 0; i < sqlTimingData.getCategoryTotals().length - 1; i++)
		{
			if (sqlTimingData.getCategoryTotals()[i] > 0.0f)
			{
				stats.addValue(sqlTimingData.getCategoryTotals()[i]);
			}
		}
		
		// Do we have enough data to determine an anomaly?
		if (stats.getNumberOfValues() < requiredNumberOfDays) return; 

		// Indicate that an average execution analysis was performed
		problemSql.setAverageExecutionAnalysisPerformed(true);
		
		// Get the lambda parameters
		double[] lambdaParameters = getOutlierDetectionParameters(props);
		double lambda = lambdaParameters[0];
		double numberOfStandardDeviations = lambdaParameters[1];
		
		// Returns an upper threshold for determining anomalies
		double anomalyThreshold = stats.getLarsonThreshold(lambda, numberOfStandardDeviations);
		
		// Check to see if current day is higher than anomaly threshold 
		if (currentAverage >= anomalyThreshold)
		{
			SQLAverageExecutionTimeData analysisData = new 
					SQLAverageExecutionTimeData(problemSql, getAnalysisRank(), getProblemScoreAdjustment(), startTime); 
			
			analysisData.setAverageExecutionTime(currentAverage);
			
			// Average of the historical data
			analysisData.setHistoricalAverageExecutionTime(stats.getAverage());
			
			// Set the analysis data into the problemSql
			problemSql.setAverageExecutionTimeData(analysisData);
		}
	}
	
	/**
	 * Retrieve daily average wait time data for a SQL item for a time range
	 * @param sqlHash
	 * @param db
	 * @param startTime
	 * @param endTime
	 * @return DataDimensionDataSet containing the SQL's wait time details
	 */
	private DataDimensionDataSet getAverageWaitForSQLDataSet(String sqlHash,
			MonitoredDatabase db, long startTime, long endTime)
	{
		TrendDataRequest request = new TrendDataRequestImpl(db.getRepository(), db, 
				TrendChart.TOP_SQL_AVERAGE);
		request.setParameterSelectionMode(TrendDataParameterSelectionMode.USER_DEFINED);
		request.addUserDefinedParameter(sqlHash, sqlHash);
		
		request.setGranularity(TrendDataGranularity.DAY);
		request.getTemporalProperties().setDataDuration(TrendDataDuration.USER_DEFINED);
		request.getTemporalProperties().setCustomDateRange(startTime, endTime);
		
		return getDataSet(request);
	}

}
