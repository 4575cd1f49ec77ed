package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLFullJoinsData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLFullJoinsForHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class determines if a SQL Statement performs, in any hour of the analysis period, more full joins and examines
 * more rows per execution than the configured thresholds, and keeps the top hours that exceed them.
 */
public class SQLFullJoinAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_FULL_JOIN;
	}

	@Override
	protected void runAnalysisImpl(AnalysisProperties properties,
			Problem problem) {
		MonitoredDatabase database = problem.getDatabase();
		if (database.getDatabaseType() != DatabaseType.MYSQL) {
			return;
		}

		if (!database.isStatisticsCollected()) {
			return;
		}

		ProblemSQLStatement problemSQLStatement = (ProblemSQLStatement) problem;

		double fullJoinsPerExecutionThreshold = properties
				.getNumericAnalysisProperty("problem.sql.analysis.sql.full.joins.Threshold");
		
		// An hour is excessive only when both the full-joins and the rows-examined per-execution
		// thresholds are met, inclusive of equality.
		double rowsExaminedPerExecutionThreshold = properties.getNumericAnalysisProperty("problem.sql.analysis.sql.full.joins.rowsExaminedPerExecThreshold");

		// get the hourly statistics for this SQL statement (if not already fetched)
		Map<Integer, Map<SQLStatisticType, SQLStatisticValue>> hourlyStatisticsMap = problemSQLStatement.getHourlyStatisticsMap();
		// Shares the cached hourly map with other analyses of the same statement.
		if (hourlyStatisticsMap == null) {
			long startTime = properties.getStartTime();
			long endTime = properties.getEndTime();
			String sqlStatementHash = problemSQLStatement.getHash();
			hourlyStatisticsMap = getSqlAnalysisDataDao().getStatisticsByHourForSql(database, sqlStatementHash, startTime, endTime);
			problemSQLStatement.setHourlyStatisticsMap(hourlyStatisticsMap);
		}

		// counter for total number of hours exceeding threshold
		int numberOfHoursWithExcessiveFullJoins = 0;
		List<SQLFullJoinsForHour> fullJoinsForHours = new ArrayList<SQLFullJoinsForHour>();
		for (Map.Entry<Integer, Map<SQLStatisticType, SQLStatisticValue>> entry : hourlyStatisticsMap.entrySet()) {
			
			int hour = entry.getKey();
			Map<SQLStatisticType, SQLStatisticValue> hourStatistics = entry.getValue();
			SQLStatisticValue selectFullJoin = hourStatistics.get(SQLStatisticType.SELECT_FULL_JOIN);
			SQLStatisticValue rowsExamined = hourStatistics.get(SQLStatisticType.ROWS_EXAMINED);
			SQLStatisticValue executionCount = hourStatistics.get(SQLStatisticType.EXECUTIONS);
			
			// if we are missing any information necessary to compute the per-execution values, skip this hour
			if (executionCount == null || executionCount.getValue() <= 0 || selectFullJoin == null || rowsExamined == null) {
				continue;
			}
			
			double fullJoins = selectFullJoin.getValue();
			double examines = rowsExamined.getValue();
			double executions = executionCount.getValue();
			double fullJoinsPerExecution = fullJoins / executions;
			double rowsExaminedPerExecution = examines / executions;
			
			// Every usable hour is recorded, excessive or not; the selection loop below filters on
			// the same two thresholds again.
			fullJoinsForHours.add(new SQLFullJoinsForHour(hour, fullJoinsPerExecution, rowsExaminedPerExecution));
			
			// check if the statements exceeds the thresholds
			if (fullJoinsPerExecution >= fullJoinsPerExecutionThreshold && rowsExaminedPerExecution >= rowsExaminedPerExecutionThreshold) {
				++numberOfHoursWithExcessiveFullJoins;
			}
		}
		
		if (numberOfHoursWithExcessiveFullJoins > 0) {
			SQLFullJoinsData fullJoinsData = new SQLFullJoinsData(problemSQLStatement, this.getAnalysisRank(), this.getProblemScoreAdjustment());
			fullJoinsData.setNumberOfHoursExceedingThreshold(numberOfHoursWithExcessiveFullJoins);
			fullJoinsData.setSqlFullJoinsThreshold(fullJoinsPerExecutionThreshold);
			// This stores the rows-examined threshold, not a measured per-execution value.
			fullJoinsData.setRowsExaminedPerExec(rowsExaminedPerExecutionThreshold);
			
			// sort in descending order of full join times
			Collections.sort(fullJoinsForHours);
			
			// store only the the top (within the problem score properties hoursToKeep property) hours that exceeded the threshold
			double hoursToKeep = properties.getNumericAnalysisProperty("problem.sql.analysis.executions.hoursToKeep");
			int hoursKept = 0;
			for (int i = 0; i < fullJoinsForHours.size() && hoursKept < hoursToKeep; ++i) {
				SQLFullJoinsForHour hour = fullJoinsForHours.get(i);
				if (hour.getSQLFullJoinsPerExecution() >= fullJoinsPerExecutionThreshold && hour.getRowsExaminedPerExecution() >= rowsExaminedPerExecutionThreshold) {
					++hoursKept;
					fullJoinsData.addSQLFullJoinsForHour(hour);
				}
			}
			
			// add to problem sql statement
			problemSQLStatement.addSqlFullJoinsData(fullJoinsData);
		}
	}

}
