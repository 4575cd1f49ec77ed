/*
 * Flags MySQL statements that average at least a configured number of sort merge passes per
 * execution, and attaches the average and threshold to the problem. runAnalysisImpl reads the
 * summed passes and the execution count from the problem's statistics and divides one by the
 * other.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLSortMergePassesData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

public class SQLSortMergePassesAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_SORT_MERGE_PASSES;
	}

	@Override
	protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) {
		MonitoredDatabase monitoredDatabase = problem.getDatabase();
		if (monitoredDatabase.getDatabaseType() != DatabaseType.MYSQL) {
			return;
		}
		if( !monitoredDatabase.isStatisticsCollected() ) {
            return;
        }
         ProblemSQLStatement problemSql = (ProblemSQLStatement)problem;
         
		double sortMergePassesThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.sql.sort.merge.passes.Threshold");
		double sortMergePassesSum = 0.0;
		double countStar = 0.0;
		double sortMergePassesPerExec = 0.0; 
		// Only the last matching entry of each type counts; a missing counter stays at zero.
		for (SQLStatisticValue sqlStat : problemSql.getStatistics()) {
			if (sqlStat.getStatisticType() == SQLStatisticType.SUM_SORT_MERGE_PASSES) {
				sortMergePassesSum = sqlStat.getValue();
			} else if (sqlStat.getStatisticType() == SQLStatisticType.COUNT_STAR) {
				countStar = sqlStat.getValue();
			}
		}
		// Without executions the rule stops, which avoids division by zero. For example, 90 passes
		// over 30 executions give 3 per execution, flagged when the threshold is 3 or less since
		// equality counts.
		if (countStar > 0) {
			sortMergePassesPerExec = sortMergePassesSum / countStar;
			if (sortMergePassesPerExec >= sortMergePassesThreshold) {
				SQLSortMergePassesData data = new SQLSortMergePassesData(problemSql, getAnalysisRank(), getProblemScoreAdjustment());
				data.setSortMergePassesPerExec(sortMergePassesPerExec);
				data.setSortMergePassesThreshold(sortMergePassesThreshold);
				problemSql.addSqlSortMergePassesData(data);
			}
		}
	}

}
