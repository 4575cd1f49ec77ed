package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.HistoricalPlanSample;
import com.zaltadex.iwc.explainplans.domain.SQLServerTruePlan;
import com.zaltadex.iwc.explainplans.utils.PlanUtils;
import com.zaltadex.iwc.services.ExplainPlanService;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class providing utility methods for working with execution plans.
 */
public abstract class AbstractSQLPlanAnalysis extends AbstractSQLAnalysis
{
	private ExplainPlanService planService;

	public void setExplainPlanService(ExplainPlanService planService)
	{
		this.planService = planService;
	}
	
	protected ExplainPlanService getExplainPlanService()
	{
		return planService;
	}

	
	/**
	 * Get list of plan hashes used by a SQL within a time frame
	 * @param database
	 * @param sqlHash
	 * @param startTime
	 * @param endTime
	 * @return List of plan Strings
	 */
	protected List<String> getActivePlanHashes(MonitoredDatabase database, String sqlHash, long startTime, long endTime)
	{
		// Databases with historical plan collection take hashes from the plan samples; the rest
		// from polled plan data.
		if (isPlanSampled(database))
		{
			// Get list of plan samples
			List<HistoricalPlanSample> planSamples = getPlanSamplesForTimeFrame(database,
					sqlHash, startTime, endTime, false);
			
			List<String> planHashes = new ArrayList<String>();
			for (HistoricalPlanSample planSample : planSamples)
			{
				// A plan hash that spans several samples shows up more than once.
				planHashes.add(planSample.getPlanHash());
			}
			
			return planHashes;
		}
		else
		{
			return getPolledPlanHashesForSql(database, sqlHash, startTime, endTime);
		}
	}
	
	/**
	 * Get plan samples in descending order by StartTime
	 * @param database
	 * @param sqlHash
	 * @param includeErrors if true, also include errors
	 * @return array of HistoricalPlanSample items
	 */
	protected HistoricalPlanSample[] getPlanSamples(MonitoredDatabase database,
			String sqlHash, boolean includeErrors)
	{
		HistoricalPlanSample[] planSamples = planService.getHistoricalPlanSamples(database, sqlHash);
		
		// The array from the plan service is returned as is when errors are wanted.
		if (includeErrors) return planSamples;
		
		List<HistoricalPlanSample> filteredList = new ArrayList<HistoricalPlanSample>();
		for (HistoricalPlanSample planSample : planSamples)
		{
			if (!planSample.isError()) filteredList.add(planSample);
		}
		
		return  filteredList.toArray(new HistoricalPlanSample[filteredList.size()]);
	}
	
	protected List<String> getPolledPlanHashesForSql(MonitoredDatabase database, String sqlHash,
			long startTime, long endTime)
	{
		return getSqlAnalysisDataDao().getPolledPlanHashesForSql(database,
				sqlHash, startTime, endTime);
		
	}

	/**
	 * Get the plan samples of a SQL that fall within a time frame
	 * @param database
	 * @param sqlHash
	 * @param startTime
	 * @param endTime
	 * @param includeErrors
	 * @return List of HistoricalPlanSample items
	 */
	protected List<HistoricalPlanSample> getPlanSamplesForTimeFrame(MonitoredDatabase database, String sqlHash,
				long startTime, long endTime, boolean includeErrors)
	{
		HistoricalPlanSample[] planSamples = getPlanSamples(database, sqlHash, includeErrors);
		return getPlanSamplesForTimeFrame(planSamples, startTime, endTime, includeErrors);
	}
	
	protected boolean isPlanSampled(MonitoredDatabase database)
	{
		return database.supportsHistoricalPlanCollection();
	}
	
	protected boolean isTruePlan(MonitoredDatabase database)
	{
		// On SQL Server a true plan depends on version support; with an unknown version it returns
		// false.
		if ((database.getDatabaseType() == DatabaseType.SQLSERVER))
		{
			DatabaseVersion version = database.getDatabaseVersion();
			if (version != null) return PlanUtils.isPlanPollSupported(version);
		}
		else if (database.getDatabaseType() == DatabaseType.AZURESQLDB ||
              database.getDatabaseType() == DatabaseType.AZURESQLMI)
		{
			return true;
		}
		
		return false;
	}
	
	protected List<HistoricalPlanSample> getPlanSamplesForTimeFrame(HistoricalPlanSample[] planSamples, 
			long startTime, long endTime, boolean includeErrors)
	{
		List<HistoricalPlanSample> filteredList = new ArrayList<HistoricalPlanSample>();
		for (HistoricalPlanSample planSample : planSamples)
		{
			if (includeErrors || !planSample.isError())
			{
				// Since planSamples are in descending order by StartTime, once 
				// we are before startTime, we are done
				if (planSample.getEndTime() <= startTime) break;
				
				// If the planSample started before the end time of the problem,
				// include it
				if (planSample.getStartTime() < endTime) 
				{
					filteredList.add(planSample);
				}
			}
		}
		
		return filteredList;
	}
	
	protected SQLServerTruePlan getTruePlan(MonitoredDatabase database, String planHash)
	{
		// The cast assumes true plan databases always return a SQLServerTruePlan.
		return (SQLServerTruePlan) planService.getTruePlan(database, planHash);
	}
	
	protected ExplainPlan getPlan(MonitoredDatabase database, String planHash)
	{
		if (isTruePlan(database))
		{
			return getTruePlan(database, planHash);
		}
		else
		{
			return planService.getHistoricalPlan(database, planHash);
		}
	}
}
