/*
 * Checks whether a MySQL statement fails too often, using the same collected statistics as the
 * other per-statement checks. It takes the error total, warning total and execution count, and
 * turns errors into a percentage of executions. When that percentage is strictly above the
 * configured threshold, it attaches a record holding the error percentage, the warning percentage
 * and the threshold. Warnings never trigger a report on their own. It returns early for other
 * database types, when statistics were not collected, or when there are no executions.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLExecutionErrorsData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

public class SQLExecutionErrorsAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_EXECUTION_ERRORS;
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

		double executionErrorsPerExecutionPctThreshold = properties
				.getNumericAnalysisProperty("problem.sql.analysis.sql.execution.errors.Threshold");

		// get statistics and calculate error per execution
		double sqlErrorSum = 0;
		double sqlWarningSum = 0;
		double executions = 0;
		for (SQLStatisticValue statisticValue : problemSQLStatement
				.getStatistics()) {
			SQLStatisticType statisticType = statisticValue.getStatisticType();
			
			// Each branch overwrites rather than adds, so the last value of a repeated type wins.
			if (statisticType == SQLStatisticType.SUM_ERRORS) {
				sqlErrorSum = statisticValue.getValue();
			} else if (statisticType == SQLStatisticType.SUM_WARNINGS) {
				sqlWarningSum = statisticValue.getValue();
			} else if (statisticType == SQLStatisticType.COUNT_STAR) {
				executions = statisticValue.getValue();
			}
		}
		if (executions > 0) {
			//calculate errors per exec percentage
			double sqlErrorsPerExecPct = sqlErrorSum / executions * 100;
			// The threshold is a percentage. For example, 3 errors over 200 executions gives 1.5,
			// which is reported for a threshold of 1 but not for 1.5, since the test is strict.
			if (sqlErrorsPerExecPct > executionErrorsPerExecutionPctThreshold) {
				SQLExecutionErrorsData data = new SQLExecutionErrorsData(
						problemSQLStatement, getAnalysisRank(),
						getProblemScoreAdjustment());
				data.setSqlErrorsPerExecPct(sqlErrorsPerExecPct);
				data.setSqlExecutionErrorsThreshold(executionErrorsPerExecutionPctThreshold);
				
				//calculate warning per exec percentage
				double queryWarningsPerExecPct = sqlWarningSum / executions * 100;
				data.setSqlWarningsPerExecPct(queryWarningsPerExecPct);
				
				problemSQLStatement.addSqlExecutionErrorsData(data);
			}
		}
	}
}
