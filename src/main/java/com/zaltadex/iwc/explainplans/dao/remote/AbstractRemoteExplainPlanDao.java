package com.zaltadex.iwc.explainplans.dao.remote;

import com.zaltadex.iwc.core.dao.AbstractThreadLocaDataSourceDao;
import com.zaltadex.iwc.explainplans.dao.RemoteExplainPlanDao;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters;

import java.sql.SQLException;

/**
 * Base class for explain plan dao operations against a remote (monitored) database.
 */

public abstract class AbstractRemoteExplainPlanDao extends AbstractThreadLocaDataSourceDao 
    implements RemoteExplainPlanDao {

	/**
	 * Return the array of SQL statements used to set up for generating an explain plan.
	 * @param params the set of explain plan parameters.
	 * @return the array of SQL statements used to set up for generating an explain plan.
	 */
	abstract String[] getInitializationSQL(ExplainPlanParameters params);
	
	/**
	 * Return the array of SQL statements used to clean up  after explain plan generation.
	 * @param params the set of explain plan parameters.
	 * @return the array of SQL statements used to reset the database for supporting additional explain plan generations.
	 */
	abstract String[] getResetSQL(ExplainPlanParameters params);

	/* (non-Javadoc)
	 * @see com.zaltadex.iwc.explainplans.dao.RemoteExplainPlanDao#resetDatabaseAfterExplainPlan(com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters)
	 */
	@Override
	final public void resetDatabaseAfterExplainPlan(ExplainPlanParameters params) {
		// Each reset statement runs on its own, in array order. An exception stops the remaining
		// statements and propagates to the caller.
		String[] sqls = getResetSQL(params);
		for (int i=0; i<sqls.length; i++) {			
			getJdbcTemplate().execute(sqls[i]);  
		}	
	}
	
	/* (non-Javadoc)
	 * @see com.zaltadex.iwc.explainplans.dao.RemoteExplainPlanDao#initializeDatabaseForExplainPlan(com.zaltadex.iwc.explainplans.generators.ExplainPlanParameters)
	 */
	@Override
	public void initializeDatabaseForExplainPlan(ExplainPlanParameters params) {
		// Runs the setup statements in array order. The first failure aborts the rest, so later
		// statements may rely on earlier ones having succeeded.
		String[] sqls = getInitializationSQL(params);
		for (int i=0; i<sqls.length; i++) {			
			getJdbcTemplate().execute(sqls[i]);  
		}	
	}
	
	/**
	 * Redeclared abstract so every concrete remote DAO must supply its own plan retrieval.
	 */
	@Override public abstract ExplainPlan getExplainPlan(ExplainPlanParameters params) throws SQLException;
	
}
