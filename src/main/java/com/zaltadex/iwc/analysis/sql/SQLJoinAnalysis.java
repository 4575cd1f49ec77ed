/*
 * Flags a SQL statement whose text contains none of the configured join phrases but reads many
 * rows per execution, and attaches a missing-join issue to it. runAnalysisImpl filters in stages.
 * Statistics must be collected, the raw text must exist and must not be a wait in an external
 * procedure, and any gating phrases must match. Then every join phrase must be absent. Only after
 * that does it pick a read statistic and threshold for the database type and compare reads per
 * execution against that threshold.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLMissingJoinClause;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.sqlstatement.SQLText;

/*
 * Specific Rules:
 * 	1)  Contains none of the configured join phrases
 *  2)  reads per execution exceed the read threshold for the database type
 */
public class SQLJoinAnalysis extends AbstractSQLAnalysis {

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_JOINS;
	}
	
	@Override
	protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) {
		MonitoredDatabase monitoredDatabase = analysisProperties.getDatabase();
		// bail if stats don't exist
        if( !monitoredDatabase.isStatisticsCollected() ) {
            return;
        }
        
        // The cast assumes the caller passes only SQL statement problems; any other Problem
        // subtype throws ClassCastException here.
        ProblemSQLStatement problemSql = (ProblemSQLStatement)problem;
		SQLText sqlText = problemSql.getSQLText();
		if (sqlText == null || !sqlText.textExists() || sqlText.isWaitInExternalProcedure()) {
			return;
		}
		String sql = sqlText.getRawText();
		if (StringUtils.isEmpty(sql)) {
			return;
		}
		
		String[] requiredJoinPhrases = analysisProperties.getAnalysisPropertyAsArray("problem.sql.analysis.joins.phrases");
		if (requiredJoinPhrases.length == 0) {
			return;
		}
		
		// The text is lowercased once here and each phrase is lowercased when compared, so
		// matching ignores case on both sides.
		sql = sql.toLowerCase();
		
		String[] forceRunPhrases = analysisProperties.getAnalysisPropertyAsArray("problem.sql.analysis.joins.requiredPhrases");
		// forceRun ends true when no non-blank gating phrase is configured, or when any one of
		// them occurs in the text. Each non-matching phrase sets it false until a later match sets
		// it back and stops the loop. With gating phrases "insert" and "update", a text containing
		// only "update" still runs.
		boolean forceRun = true;
		if (forceRunPhrases.length > 0) {
			for (String phrase : forceRunPhrases) {
				if (StringUtils.hasText(phrase)) {
					if (sql.contains(phrase.toLowerCase())) {
						forceRun = true;
						break;
					}
					forceRun = false;
				}
			}
		}
		
		if (!forceRun) {
			return;
		}
		
		// Blank entries are ignored; if every configured join phrase is blank, hasRequiredPhrases
		// stays false and the rule returns without flagging.
		boolean requiredPhraseFound = false;
		boolean hasRequiredPhrases = false;
		for (String phrase : requiredJoinPhrases) {
			if (StringUtils.hasText(phrase)) {
				hasRequiredPhrases = true;
				if (sql.contains(phrase.toLowerCase())) {
					requiredPhraseFound = true;
					break;
				}
			}
		}
		
		// the only reason to run this rule is if the SQL doesn't
		// contain a join clause
		if (requiredPhraseFound || !hasRequiredPhrases) {
			return;
		}
        
		// potential multiple table join, is reads/executions high?
		SQLStatisticType checkStatistic = null;
		double reads = 0.0;
		double executions = 0.0;
		double readsPerExec = 0.0;
		double readThreshold = 0.0;
		DatabaseType databaseType = monitoredDatabase.getDatabaseType();
		// Each listed engine maps to the statistic that counts its reads and to its own threshold
		// property. SQL Server and both Azure types share one threshold, and any other type leaves
		// checkStatistic null, which ends the rule.
		switch (databaseType) {
			case MYSQL:
				checkStatistic = SQLStatisticType.ROWS_SENT;
				readThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.joins.readThreshold.mysql");
				break;
			case ORACLE:
				checkStatistic = SQLStatisticType.ROWS_PROCESSED;
				readThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.joins.readThreshold.oracle");
				break;
			case DB2:
				checkStatistic = SQLStatisticType.ROWS_READ;
				readThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.joins.readThreshold.db2");
				break;
			case SQLSERVER:
			case AZURESQLDB:
			case AZURESQLMI:
				checkStatistic = SQLStatisticType.LOGICAL_READS;
				readThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.joins.readThreshold.sqlserver");
				break;
			case SYBASE:
				checkStatistic = SQLStatisticType.LOGICAL_READS;
				readThreshold = analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.joins.readThreshold.sybase");
				break;
		}
		
		if (checkStatistic == null) {
			return;
		}
		
		// Values come from the last matching entry in the list; a missing EXECUTIONS entry leaves
		// executions at zero, so no issue is raised.
		for (SQLStatisticValue sqlStat : problemSql.getStatistics()) {
			if (sqlStat.getStatisticType() == SQLStatisticType.EXECUTIONS) {
				executions = sqlStat.getValue();
			} else  if (sqlStat.getStatisticType() == checkStatistic) {
				reads = sqlStat.getValue();
			}
		}
		if (executions > 0) {
			readsPerExec = reads / executions;
		}
		// For example, 500000 reads over 100 executions give 5000 per execution, which is flagged
		// only when the threshold is below 5000, because equal values are not flagged.
		if (executions > 0 && readsPerExec > readThreshold) {
            SQLMissingJoinClause missingJoinClause = new SQLMissingJoinClause(problemSql, getAnalysisRank(), getProblemScoreAdjustment());
            missingJoinClause.setReadStat(checkStatistic);
            missingJoinClause.setReadsPerExec(readsPerExec);
            problemSql.addMissingJoinIssue(missingJoinClause);
		}
	}

}
