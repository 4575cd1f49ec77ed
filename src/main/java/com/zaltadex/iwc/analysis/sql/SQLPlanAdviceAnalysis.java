package com.zaltadex.iwc.analysis.sql;

import com.zaltadex.iwc.analysis.AnalysisProperties;
import com.zaltadex.iwc.analysis.AnalysisType;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemSQLStatement;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLPlanAdviceCollection;
import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.List;

/*
 * Specific Rules:
 * 	1)  When the plan shown in a polled or sampled execution plan is a True Plan, 
 *      and the plan was active within the analysis window
 *      and the explain plan service has advice for that plan.
 */
public class SQLPlanAdviceAnalysis extends AbstractSQLPlanAnalysis {

	/**
	 * Reports explain plan advice for each true plan active in the problem's analysis window.
	 */
	@Override
	public AnalysisType getAnalysisType() {
		return AnalysisType.SQL_PLAN_ADVICE;
	}

	@Override
	protected void runAnalysisImpl(AnalysisProperties analysisProperties, Problem problem) {
		MonitoredDatabase database = problem.getDatabase();
		// The only time plan advice will be generated is when the plan sampled/polled is a true
		// plan and the plan was active within the problem's analysis window
		if (!isTruePlan(database)) {
			return;
		}
		ProblemSQLStatement problemSql = (ProblemSQLStatement)problem;
		List<String> planHashes = getActivePlanHashes(database, problemSql.getHash(), problemSql.getAnalysisStartTime(), problemSql.getAnalysisEndTime());
		if (planHashes.isEmpty()) {
			return; // no plans active within the analysis window
		}
		SQLPlanAdviceCollection adviceCollection = new SQLPlanAdviceCollection(problem, getAnalysisRank(), getProblemScoreAdjustment());
		for (String planHash : planHashes) {
			// Advice is looked up per plan hash; plans with no advice are left out of the
			// collection.
			List planAdvice = getExplainPlanService().getAdvice(database, planHash);
			if (!planAdvice.isEmpty()) {
				adviceCollection.addAdviceForPlan(planHash, planAdvice);
			}
		}
		// The collection is attached only when at least one plan had advice.
		if (adviceCollection.getPlanCount() > 0) {
			problemSql.setPlanAdviceData(adviceCollection);
		}
	}
}
