/*
 * Checks one problem statement for blocking over its analysis window. It loads per-hour blocking
 * figures, keeps the hours whose blocked percentage reaches a configured threshold, and attaches a
 * blocking record to the statement only if at least one hour qualifies.
 */
package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLBlockingHour;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLBlockingWaitTime;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

public class SQLBlockingAnalysis extends AbstractSQLAnalysis
{

	@Override
	public AnalysisType getAnalysisType()
	{
		return AnalysisType.SQL_BLOCKING;
	}
	
	@Override
	protected void runAnalysisImpl(AnalysisProperties props, 
			Problem problem)
	{
		ProblemSQLStatement problemSql = (ProblemSQLStatement) problem;
		MonitoredDatabase db = problemSql.getDatabase();
		
		List<SQLBlockingHour> blockingHourList = getSqlAnalysisDataDao().getBlockingWaitTimeByHourForSql(db, 
				problemSql.getHash(), problemSql.getAnalysisStartTime(),
				problemSql.getAnalysisEndTime());
	
		// No hourly rows means there is nothing to analyse and nothing is attached.
		if (blockingHourList.isEmpty()) return;
		
		double pctReqd = props.getNumericAnalysisProperty(
				"problem.sql.analysis.blocking.percentTimeBlockedThreshold");
		
		SQLBlockingWaitTime sqlBlockingWaitTime = 
				new SQLBlockingWaitTime(problem, getAnalysisRank(), getProblemScoreAdjustment());
		
		// These totals cover every hour returned, not just the hours over the threshold.
		double totalWaitForDay = 0.0;
		double totalBlockedForDay = 0.0;
		
		for (SQLBlockingHour blockingHour : blockingHourList)
		{
			totalWaitForDay += blockingHour.getTotalWaitTime();
			totalBlockedForDay += blockingHour.getBlockedWaitTime();
			
			// The threshold is inclusive: with a threshold of 25, an hour blocked 25% of its wait
			// time counts.
			if (blockingHour.getPercentOfTimeBlocked() >= pctReqd)
			{
				sqlBlockingWaitTime.addProblemHour(blockingHour);
			}
		}
		
		// If any hours are above threshold, add a SQLBlockingWaitTime to the problemSql
		if (sqlBlockingWaitTime.getNumberOfProblemHours() > 0)
		{
			// Totals are set only once a qualifying hour exists, so a record with no qualifying
			// hours is simply dropped.
			sqlBlockingWaitTime.setTotalWaitTime(totalWaitForDay);
			sqlBlockingWaitTime.setBlockedWaitTime(totalBlockedForDay);

			problemSql.addBlockingWaitTime(sqlBlockingWaitTime);
		}
	}

}
