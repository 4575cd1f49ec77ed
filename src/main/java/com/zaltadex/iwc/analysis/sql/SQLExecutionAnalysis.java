package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionsForHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class determines if a SQL Statement has executed more times in an hour than the configured per-hour
 * threshold during the analysis period.
 */
public class SQLExecutionAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_EXECUTIONS;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void runAnalysisImpl(AnalysisProperties properties, Problem problem) {
		
		// make sure we have everything we need
		MonitoredDatabase database = properties.getDatabase();
		if (!database.isStatisticsCollected()) {
			return;
		}
		
		// number of executions in an hour above which the hour is reported
		double sqlExecutionThreshold = properties.getNumericAnalysisProperty("problem.sql.analysis.executions.perHourThreshold");
		
		// get the hourly statistics for this SQL statement (if not already fetched)
		ProblemSQLStatement sqlStatement = (ProblemSQLStatement) problem;
		Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> hourlyStatisticsMap = sqlStatement.getHourlyStatisticsMap();
		// The hourly map is cached on the statement, so later analyses of the same statement reuse
		// it instead of querying again.
		if (hourlyStatisticsMap == null) {
			long startTime = properties.getStartTime();
			long endTime = properties.getEndTime();
			String sqlStatementId = sqlStatement.getHash();
			hourlyStatisticsMap = getSqlAnalysisDataDao().getStatisticsByHourForSql(database, sqlStatementId, startTime, endTime);
			sqlStatement.setHourlyStatisticsMap(hourlyStatisticsMap);
		}
		
		// count the hours in which this SQL statement executes more times than the threshold
		long totalExecutionsDuringAnalysisPeriod = 0;
		int numberOfHoursExceedingThreshold = 0;
		List<SQLExecutionsForHour> executionsForHours = new ArrayList<SQLExecutionsForHour>();
		for (Map.Entry<Integer, Map<SQLStatisticType, SQLStatisticValue>> entry : hourlyStatisticsMap.entrySet()) {
			int hour = entry.getKey();
			
			// get execution count
			SQLStatisticValue executionCount = entry.getValue().get(SQLStatisticType.EXECUTIONS);
			// Hours with no or non-positive execution counts are left out of both the total and
			// the hour count used for the average.
			if (executionCount == null || executionCount.getValue() <= 0) {
				continue;  // couldn't find real data for executions
			}		
			// Fractional counts are truncated here, so 2.9 counts as 2 executions.
			long executions = (long) executionCount.getValue();
			totalExecutionsDuringAnalysisPeriod += executions;
			
			// store executions for each hour - add all for now, will set ratio after totalExecutionsDuringAnalysisPeriod is determined
			executionsForHours.add(new SQLExecutionsForHour(hour, executions));

			// does this hour exceed the per-hour threshold?
			if (executions > sqlExecutionThreshold) {
				++numberOfHoursExceedingThreshold;
			}
		}
		
		// add problem adjustments if SQL exceeded the per-hour threshold in at least one hour
		if (numberOfHoursExceedingThreshold > 0) {
			SQLExecutionData executionData = new SQLExecutionData(sqlStatement, this.getAnalysisRank(), this.getProblemScoreAdjustment());
		
			// store the total executions, number of hours and threshold for this analysis 
			int numberOfHoursExecutingStatement = executionsForHours.size();
			executionData.setTotalExecutions(totalExecutionsDuringAnalysisPeriod);
			executionData.setNumberOfHoursWithExecutions(numberOfHoursExecutingStatement);
			executionData.setNumberOfHoursExceedingThreshold(numberOfHoursExceedingThreshold);
			executionData.setExecutionPerHourThreshold((long) sqlExecutionThreshold);
			executionData.setAverageExecutionsPerHour(1.0 * totalExecutionsDuringAnalysisPeriod / numberOfHoursExecutingStatement);
			
			// sort by descending order of executions
			Collections.sort(executionsForHours);
	
			// store only the the top (within the problem score properties hoursToKeep property) hours that exceeded the threshold
			double hoursToKeep = properties.getNumericAnalysisProperty("problem.sql.analysis.executions.hoursToKeep");
			int hoursKept = 0;
			// A fractional hoursToKeep rounds up in effect: 2.5 keeps up to 3 hours.
			for (int i = 0; i < executionsForHours.size() && hoursKept < hoursToKeep; ++i) {
				SQLExecutionsForHour executionsForHour = executionsForHours.get(i);
				
				// that exceed the threshold
				long executions = executionsForHour.getExecutionCount();
				if (executions <= sqlExecutionThreshold) {
					// skip hours that do not exceed the threshold
					continue;
				}
				++hoursKept;
				
				// compute percentage of total executions during analysis period, using 100.0 to make it a double
				executionsForHour.setPercentOfTotalExecutions(100.0 * executionsForHour.getExecutionCount() / totalExecutionsDuringAnalysisPeriod);
				executionData.addExecutionCountForHour(executionsForHour);
			}
			
			// add to problem sql statement
			sqlStatement.addExecutionCountData(executionData);
		}
	}
	
}
