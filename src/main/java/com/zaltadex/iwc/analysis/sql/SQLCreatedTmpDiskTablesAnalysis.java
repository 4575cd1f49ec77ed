/*
 * Decides whether a MySQL statement creates too many on-disk temporary tables per execution. It
 * reads the statement's collected statistics, takes the total of those tables and the execution
 * count, and divides one by the other. When that rate meets the configured threshold, it attaches
 * a record holding the rate and the threshold to the statement. Nothing is added for other
 * database types, when statistics were not collected, or when the execution count is zero.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLCreatedTmpDiskTablesData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

/**
 * Flags a MySQL statement whose count of temporary tables created on disk per execution meets
 * the configured threshold.
 */
public class SQLCreatedTmpDiskTablesAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_CREATED_TMP_DISK_TABLES;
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

		double createdTmpDiskTablesThreshold = properties
				.getNumericAnalysisProperty("problem.sql.analysis.sql.created.tmp.disk.tables.Threshold");

		// get statistics and calculate created tmp disk tables per execution
		double createdTmpDiskTablesSum = 0;
		double executions = 0;
		for (SQLStatisticValue statisticValue : problemSQLStatement
				.getStatistics()) {
			SQLStatisticType statisticType = statisticValue.getStatisticType();
			
			// A repeated statistic type overwrites the earlier value, so the last one wins. A
			// missing sum leaves zero, which can only pass a threshold of zero or less.
			if (statisticType == SQLStatisticType.SUM_CREATED_TMP_DISK_TABLES) {
				createdTmpDiskTablesSum = statisticValue.getValue();
			} else if (statisticType == SQLStatisticType.COUNT_STAR) {
				executions = statisticValue.getValue();
			}
		}
		// With no COUNT_STAR entry, executions stays zero, so this guard also skips the division.
		if (executions > 0) {
			// For example, 30 disk tables over 12 executions gives 2.5, which is reported for a
			// threshold of 2 and also for a threshold of exactly 2.5.
			double createdTmpDiskTablesPerExecution = createdTmpDiskTablesSum / executions;
			// The threshold is compared with the per-execution value, not with the total.
			if (createdTmpDiskTablesPerExecution >= createdTmpDiskTablesThreshold) {
				SQLCreatedTmpDiskTablesData data = new SQLCreatedTmpDiskTablesData(
						problemSQLStatement, getAnalysisRank(),
						getProblemScoreAdjustment());
				data.setCreatedTmpDiskTablesPerExec(createdTmpDiskTablesPerExecution);
				data.setCreatedTmpDiskTablesThreshold(createdTmpDiskTablesThreshold);
				problemSQLStatement.addSqlCreatedTmpDiskTablesData(data);
			}
		}
	}
}
