package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLPlanStabilityData;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.HistoricalPlanSample;

import java.util.ArrayList;
import java.util.List;

/*
 * Specific Rules (not run for IBM DB2, and only when historical data is available):
 * 	1)  Polled plans: a plan seen in the analysis date range that is missing from the historical
 *      time range, or, when there is none, the plans seen since the start of the stability
 *      check window (at least two of them).
 *  2)  Sampled plans: a plan sampled within the analysis date range that does not appear in any
 *      historical sample ending between the historical start time and the analysis start time.
 */
public class SQLPlanStabilityAnalysis extends AbstractSQLPlanAnalysis {

	private IgniteParameterService parameterService;
	
	public void setIgniteParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_PLAN_STABILITY;
	}

	@Override
	protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) {
		MonitoredDatabase database = analysisProperties.getDatabase();
		DatabaseType databaseType = database.getDatabaseType();
		// DB2 is excluded from plan stability checks.
		if (databaseType == DatabaseType.DB2) {
			return;
		}
		if (!isHistoricalDataAvailable(analysisProperties)) {
			return;
		}
		ProblemSQLStatement problemSql = (ProblemSQLStatement)problem;
		if (isPlanSampled(database)) {
			runSampledPlanAnalysis(analysisProperties, problemSql);
		} else {
			runPolledPlanAnalysis(analysisProperties, problemSql);
		}
	}

	/**
	 * Polled plans: first looks for plans absent from the historical range; only when none are
	 * found does it fall back to plans seen since the stability check window began.
	 */
	private void runPolledPlanAnalysis(AnalysisProperties analysisProperties, ProblemSQLStatement problemSql) {
        MonitoredDatabase database = analysisProperties.getDatabase();
		String sqlHash = problemSql.getHash();
		long startTime = analysisProperties.getStartTime();
		long endTime = analysisProperties.getEndTime();
		List<String> newDateStabilityPlanHashes = new ArrayList<String>();
		List<String> recencyStabilityPlanHashes = new ArrayList<String>();
		// get the polled plan hashes seen in the analysis date range
		List<String> planHashes = getPolledPlanHashesForSql(database, sqlHash, startTime, endTime);
		if (planHashes.isEmpty()) {
			return; // no plans exist for the analysis window
		}
		// was the plan seen in the historical time range?
		long[] historicalTimeRange = getHistoricalTimeRange(analysisProperties);
		// If the historical range has no plans at all, nothing counts as new, and the recency
		// check below runs instead.
		List<String> cachedPlanHashes = getPolledPlanHashesForSql(database, sqlHash, historicalTimeRange[0], historicalTimeRange[1]);
		if (!cachedPlanHashes.isEmpty()) {
			for (String planHash : planHashes) {
				if (!cachedPlanHashes.contains(planHash)) {
					// the plan is not in the historical range - possibly a new plan
					newDateStabilityPlanHashes.add(planHash); // add to general history plan hash stability set
				}
			}
		}
		if (newDateStabilityPlanHashes.isEmpty()) { // only run check if no new plan hashes were found
			// collect the plans seen from the start of the stability check window to the end of the analysis range
			recencyStabilityPlanHashes = getPolledPlanHashesForSql(database, sqlHash, 
	    			DateTimeUtils.getTimeAtMidnight(startTime - ((int)analysisProperties.getNumericAnalysisProperty("problem.sql.analysis.planStability.polledPlans.stabilityCheckWindowInDays") * 86400000L)),
	    			endTime);
			// A single recent plan shows no change, so at least two are needed for a recency
			// finding.
			if (recencyStabilityPlanHashes.size() < 2) {
				recencyStabilityPlanHashes.clear();
			}
		}
		if (newDateStabilityPlanHashes.isEmpty() && recencyStabilityPlanHashes.isEmpty()) {
			return;
		}
		// add the new plan hashes, or the recent ones when there are no new ones, to the problem data structure
		addPlanStabilityDataToProblem(problemSql, newDateStabilityPlanHashes, recencyStabilityPlanHashes, historicalTimeRange[0]);
		// Gathers other plans seen from the historical start on, capped by
		// OTHER_PLAN_ANALYSIS_LIMIT and excluding those already reported.
		List<String> previouslyPolledPlanHashes = getPolledPlanHashesForSql(database, sqlHash, historicalTimeRange[0], endTime);		
		int numberToReturn = parameterService.getDatabaseParameterValue(database.getId(), Parameter.OTHER_PLAN_ANALYSIS_LIMIT).getInteger();
		int actualReturned = 0;
		List<String> uniquePlanHashes = new ArrayList<String>();
		for (int i=0; i < previouslyPolledPlanHashes.size() && actualReturned < numberToReturn; ++i) {
			String planHash = previouslyPolledPlanHashes.get(i);
			if (!newDateStabilityPlanHashes.contains(planHash) && !recencyStabilityPlanHashes.contains(planHash)) {
				uniquePlanHashes.add(planHash);
				++actualReturned;
			}
		}
		if (!uniquePlanHashes.isEmpty()) {
			// Relies on addPlanStabilityDataToProblem having just set the stability data, so this
			// getter is non-null here.
			problemSql.getSQLPlanStabilityData().addPreviouslyPolledPlanHashesAsList(uniquePlanHashes);
		}
	}

	private void runSampledPlanAnalysis(AnalysisProperties analysisProperties, ProblemSQLStatement problemSql) {
        MonitoredDatabase database = analysisProperties.getDatabase();
		String sqlHash = problemSql.getHash();
		long startTime = analysisProperties.getStartTime();
		long endTime = analysisProperties.getEndTime();
		HistoricalPlanSample[] samplePlans = getPlanSamples(database, sqlHash, false);
		List<HistoricalPlanSample> problemPlanSamples = getPlanSamplesForTimeFrame(samplePlans, startTime, endTime, false);
		if (problemPlanSamples.isEmpty()) {
			return; // no plan samples captured for the analysis window
		}
		List<String> newPlanHashes = new ArrayList<String>();
		// Never filled in this method, so only new plan hashes can raise a sampled-plan finding.
		List<String> recencyStabilityPlanHashes = new ArrayList<String>();
		long historicalStartTime = getHistoricalTimeRange(analysisProperties)[0];
		for (HistoricalPlanSample problemSample : problemPlanSamples) {
			String planHash = problemSample.getPlanHash();
			boolean historicalStabilityPlan = true;
			// only if problem sample occurred within analysis date range do we do anything with it
			if (problemSample.getStartTime() >= startTime) { 
				// is there a prior sample?
				boolean priorHistoricalExists = false;
				for (HistoricalPlanSample historicalPlanSample : samplePlans) {
					if (historicalPlanSample.getEndTime() >= startTime) {
						continue; // overlapping or after, not baseline plan
					}
					if (historicalPlanSample.getEndTime() < historicalStartTime) { // outside of historical window
						continue;
					}
					priorHistoricalExists = true;
					if (historicalPlanSample.getPlanHash().equals(planHash)) {
						historicalStabilityPlan = false;  // we found this same plan in the historical window
						break;
					}
				}
				// With no baseline sample in the historical window there is nothing to compare
				// against, so the plan is not reported as new.
				if (!priorHistoricalExists) {
					historicalStabilityPlan = false; // nothing to compare against
				}
			} else {
				historicalStabilityPlan = false;
			}
			if (historicalStabilityPlan) {
				newPlanHashes.add(planHash);
			}
		}
		if (!newPlanHashes.isEmpty() || recencyStabilityPlanHashes.size() > 1) {
			addPlanStabilityDataToProblem(problemSql, newPlanHashes, recencyStabilityPlanHashes, historicalStartTime);
			if (!newPlanHashes.isEmpty()) {
				// add all plan samples that ended within the historical window before the analysis range
				for (HistoricalPlanSample sample : samplePlans) {
					if (sample.getEndTime() >= startTime) {
						continue; // overlapping or after, not baseline plan
					}
					if (sample.getEndTime() < historicalStartTime) { // outside of historical window
						continue;
					}
					// Records every baseline sample from the historical window, not only those for
					// other plans.
					problemSql.getSQLPlanStabilityData().setPreviousSampledPlan(sample.getPlanHash(), sample.getStartTime(), sample.getEndTime());
				}
			}
		}
	}

	/**
	 * New plan hashes take precedence; recent hashes are stored only when no new ones were found.
	 */
	private void addPlanStabilityDataToProblem(ProblemSQLStatement problemSql,
			List<String> historicalPlanStabilityPlanHashes,
			List<String> recencyStabilityPlanHashes, long historicalStartTime) {
		SQLPlanStabilityData planStabilityData = new SQLPlanStabilityData(problemSql, getAnalysisRank(), 
				getProblemScoreAdjustment(), historicalStartTime);
		if (!historicalPlanStabilityPlanHashes.isEmpty()) {
			planStabilityData.addNewPlanHashesAsList(historicalPlanStabilityPlanHashes);	
		} else {
			planStabilityData.addRecentPlanHashesAsList(recencyStabilityPlanHashes);
		}
		problemSql.setPlanStabilityData(planStabilityData);
	}

}
