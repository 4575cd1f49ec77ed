/*
 * Service contract for running problem analysis over a repository or a single SQL statement,
 * reading back per-database analysis summaries and problems, deleting and purging results,
 * reporting current alarm levels, and switching analysis of individual problem items off and on.
 */
package com.zaltadex.iwc.analysis.service;

import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.ItemAnalysisResults;
import com.zaltadex.iwc.analysis.ProblemAlarmLevel;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.IgniteService;

public interface DataAnalysisService extends IgniteService
{
	public void runDatabaseDataAnalysis(Repository repository);
	
	public ItemAnalysisResults runSqlStatementDataAnalysis(MonitoredDatabase database,
			String hash, long endTime);
	
	/**
	 * Summaries can be requested either by explicit start and end times or by a maximum number of
	 * days.
	 */
	public DatabaseAnalysisSummary[] getDatabaseAnalysisSummaries(MonitoredDatabase database,
			long startTime, long endTime, boolean removeAnalysisOnSameMonitoredDay, boolean excludeSqlRules);
	
	public DatabaseAnalysisSummary[] getDatabaseAnalysisSummaries(MonitoredDatabase database,
			int maxDays, boolean removeAnalysisOnSameMonitoredDay, boolean excludeSqlRules);
	
	public Problem getDatabaseProblem(MonitoredDatabase database, String problemId);
	
	public void deleteAnalysisResults(MonitoredDatabase database, long analysisTime);
	
	public void purgeAnalysisResults(Repository repository);
	
	/**
	 * Three separate current alarm levels are exposed per database, one per getter.
	 */
	public ProblemAlarmLevel getCurrentProblemAlarmLevel(MonitoredDatabase database);
	public ProblemAlarmLevel getCurrentAnomalyAlarmLevel(MonitoredDatabase database);
	public ProblemAlarmLevel getCurrentAutoAlarmLevel(MonitoredDatabase database);
	
	/**
	 * Disabled problems are always left out of summaries; excludeSqlRules only drops SQL problems
	 * listed in CON_EXCLUDED_SQL.
	 */
	public void disableProblemItem(MonitoredDatabase database, ProblemCategory category, 
				String problemHash, Integer days);
	public void removeProblemItemFromDisabled(MonitoredDatabase database, ProblemCategory problemCategory, String problemHash);
	/**
	 * Takes the same database, category and hash that identify an item in disableProblemItem.
	 */
	public boolean isProblemAnalysisEnabled(MonitoredDatabase database, 
			ProblemCategory category, String problemHash);
}
