package com.zaltadex.iwc.explainplans.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;
import com.zaltadex.iwc.explainplans.domain.HistoricalPlanSample;
import com.zaltadex.iwc.explainplans.domain.PlanAdvice;

import java.util.List;

/**
 * The DAO interface for plan information.
 * 
 */
public interface PlanDao extends RepositoryAccessingDao {

	/**
	 * Returns the historical plan samples associated with the given statement.
	 * @param db The monitored database.
	 * @param statementId The statement identifier.
	 * @return The historical plan samples associated with the given statement.
	 */
	public HistoricalPlanSample[] getHistoricalPlanSamples(MonitoredDatabase db, String statementId);

	/** 
	 * Returns whether or not the dpa_historical_samples table has at least sample for a given plan ID
	 * global_plan_counter value.
	 * @param plandId The global_plan_counter plan ID.
	 * @return if exists at least one sample for given plan ID
	 */
	public Boolean hasHistoricalPlanSamples(Integer plandId);

	/**
	 * Returns the plan with the given plan hash from the historical plan table.
	 * @param db The monitored database.
	 * @param planHash The plan hash.
	 * @return The plan with the given plan hash.
	 */
	public ExplainPlan getPlanFromHistoricalPlanTable(MonitoredDatabase db, String planHash);

	/**
	 * Returns an array of plans associated with plan ID global_plan_counter values.
	 * @param db The monitored database.
	 * @param planIds An array of plan IDs in String form.
	 * @return The plan associated with the plan IDs.
	 */
	public ExplainPlan[] getPlansFromHistoricalPlanTable(MonitoredDatabase db, String[] planIds);

	/**
	 * Retrieves the plan from the Postgres plan_text table for a given global_plan_counter value.
	 * @param db The monitored database.
	 * @param planId The global_plan_counter plan ID.
	 * @return The plan associated with the plan ID.
	 */
	public ExplainPlan getPlanFromPostgresPlanTextTable(MonitoredDatabase db, String planId);

	/**
	 * Retrieves plans from the Postgres plan_text table for a set of global_plan_counter values.
	 * @param db The monitored database.
	 * @param planIds The global_plan_counter plan IDs.
	 * @return An array of plans for the set of plan IDs.
	 */
	public ExplainPlan[] getPlansFromPostgresPlanTextTable(MonitoredDatabase db, String[] planIds);	
	
	
	/**
	 * Retrieves the plan from the MySql plan_text table for a given global_plan_counter value.
	 * @param db The monitored database.
	 * @param planId The global_plan_counter plan ID.
	 * @return The plan for the given plan ID.
	 */
	public ExplainPlan getPlanFromMySqlPlanTextTable(MonitoredDatabase db, String planId); 
	
	/**
	 * Retrieves plans from the MySql plan_text table for a set of global_plan_counter values.
	 * @param db The monitored database.
	 * @param planIds An array of global_plan_counter plan IDs.
	 * @return An array of plans for the set of plan IDs.
	 */
	public ExplainPlan[] getPlansFromMySqlPlanTextTable(MonitoredDatabase db, String[] planIds);


	/**
	 * Retrieves the plan from the Oracle plan_text table for a given global_plan_counter value.
	 * @param db The monitored database.
	 * @param planId The global_plan_counter plan ID.
	 * @return The plan for the given plan ID.
	 */
	public ExplainPlan getPlanFromOraclePlanTextTable(MonitoredDatabase db, String planId);

	/**
	 * Retrieves plans from the Oracle plan_text table for a set of global_plan_counter values.
	 * @param db The monitored database.
	 * @param planIds An array of global_plan_counter plan IDs.
	 * @return An array of plans for the set of plan IDs.
	 */
	public ExplainPlan[] getPlansFromOraclePlanTextTable(MonitoredDatabase db, String[] planIds);

	/**
	 * Retrieves the plan from the SQL Server plan_text table for a given global_plan_counter value.
	 * @param db The monitored database.
	 * @param planId The global_plan_counter plan ID.
	 * @return The plan for the given plan ID.
	 */
	public ExplainPlan getPlanFromSQLServerPlanTextTable(MonitoredDatabase db, String planId);

	/**
	 * Retrieves a list of plan advice for a given plan ID for a SQL Server monitored database.
	 * @param db The monitored database.
	 * @param planId The global_plan_counter plan ID.
	 * @return The plan advice for the given plan ID from SQL Server.
	 */
	public List<PlanAdvice> getSqlServerAdvice(MonitoredDatabase db, String planId);

	/**
	 * Get SQL Server advice via generic advice.
	 * @param db
	 * @param planId
	 * @return the count for missing index advice
	 */
	int getSqlServerAdviceCount(MonitoredDatabase db, String planId);
	
}
