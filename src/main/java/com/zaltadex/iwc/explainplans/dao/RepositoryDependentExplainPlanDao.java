package com.zaltadex.iwc.explainplans.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

/**
 * An interface for explain plan DAO operations that require a repository connection to the monitored database.
 */

public interface RepositoryDependentExplainPlanDao extends RepositoryAccessingDao  {

	/**
	 * @return the monitored database type supported by this impl.
	 */
	public DatabaseType getSupportedDatabaseType();

	/**
	 * Gets the next available explain plan sequence number.
	 * @return the next sequence number.
	 */
	public int getNextExecPlanSequence();

	/**
	 * Fetch an explain plan based on the plan identifier and statementId.
	 * @param planId 
	 * @param statementId 
	 * @return the fetched explain plan.
	 */
	public ExplainPlan getExplainPlan(int planId, String statementId);

	/**
	 * Run on the explain plan on the repository.
	 * @param params
	 * @return response messages.
	 */
	public String runExplainPlan(ExplainPlanParameters params);

	/**
	 * Clean up the explain plan.
	 * @param planId
	 */
	public void deleteExplainPlanRows(int planId);
}
