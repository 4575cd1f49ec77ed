package com.zaltadex.iwc.explainplans.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

import java.sql.SQLException;

/**
 * An interface for explain plan dao operations against a remote (monitored) database.
 */

public interface RemoteExplainPlanDao {

	/**
	 * Returns the monitored database type supported by this impl.
	 * @return the monitored database type supported by this impl.
	 */
	public DatabaseType getSupportedDatabaseType();

	/**
	 * Performs any initialization needed prior to explain plan execution.
	 * @param params the explain plan parameters.
	 */
	public void initializeDatabaseForExplainPlan(ExplainPlanParameters params);
	
	/**
	 * Performs any reset/cleanup needed after explain plan execution.
	 * @param params the explain plan parameters.
	 */
	public void resetDatabaseAfterExplainPlan(ExplainPlanParameters params);
	
	/**
	 * Gets an explain plan for the SQL statement based on the passed in parameters.
	 * @param params the EP parameters.
	 * @return the explain plan.
	 * @throws SQLException whenever SQL exceptions occur while run the EP.
	 */
	public ExplainPlan getExplainPlan(ExplainPlanParameters params)  throws SQLException;
	
}
