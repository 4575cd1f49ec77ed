/*
 * Flags MySQL statements where a large share of executions used no index and each execution
 * examined many rows, and attaches the figures and thresholds to the problem. runAnalysisImpl
 * reads the summed counters from the problem's statistics and divides them by the execution count.
 * It records data only when both ratios pass their thresholds.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLNoIndexUsedData;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;

public class SQLNoIndexUsedAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_NO_INDEX_USED;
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
         
		double noIndexUsedPctThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.sql.no.index.used.Threshold");
		double rowsExaminedPerExecThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.sql.no.index.used.rowsExaminedPerExecThreshold");
		double noIndexUsedSum = 0.0;
		double rowsExaminedSum = 0.0;
		double countStar = 0.0;
		double noIndexUsedPct = 0.0;
		double rowsExaminedPerExec = 0.0; 
		// The no-index check is a separate if, so it is tested on every entry; a counter absent
		// from the list stays at zero.
		for (SQLStatisticValue sqlStat : problemSql.getStatistics()) {
			if (sqlStat.getStatisticType() == SQLStatisticType.SUM_NO_INDEX_USED) {
				noIndexUsedSum = sqlStat.getValue();
			}
			if (sqlStat.getStatisticType() == SQLStatisticType.SUM_ROWS_EXAMINED) {
				rowsExaminedSum = sqlStat.getValue();
			} else if (sqlStat.getStatisticType() == SQLStatisticType.COUNT_STAR) {
				countStar = sqlStat.getValue();
			}
		}
		// A zero or absent COUNT_STAR skips the rule and avoids division by zero. For example, 30
		// no-index executions and 80000 rows examined over 40 executions give 75 percent and 2000
		// rows per execution. The percentage passes when it is at least its threshold, but the
		// rows pass only when strictly above theirs.
		if (countStar > 0) {
			noIndexUsedPct = (noIndexUsedSum / countStar) * 100;
			rowsExaminedPerExec = rowsExaminedSum / countStar;  
			if (noIndexUsedPct >= noIndexUsedPctThreshold && rowsExaminedPerExec > rowsExaminedPerExecThreshold) {
				SQLNoIndexUsedData data = new SQLNoIndexUsedData(problemSql, getAnalysisRank(), getProblemScoreAdjustment());
				data.setNoIndexUsedPerExecPct(noIndexUsedPct);
				data.setNoIndexUsedThreshold(noIndexUsedPctThreshold);
				data.setRowsExaminedPerExec(rowsExaminedPerExec);
				data.setRowsExaminedThreshold(rowsExaminedPerExecThreshold);
				problemSql.addSqlNoIndexUsedData(data);
			}
		}
	}

}
