package com.zaltadex.iwc.explainplans.dao;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.explainplans.domain.ExplainPlan;

/** * An interface for accessing data from the repository or from a remote database. 
 *
 */
public interface OracleExplainPlanDao {
	
	/**
	 * Determine if the user exists.
	 * @param userName the database user name
	 * @return true if the user exists, false otherwise
	 */
	public boolean isValidUser(String userName);
	
	/** Checks to see if a usable dbf_plan_table exists. If it exists but does not match the expected layout, it is dropped.
	 * @param owner the user/owner id
	 */
	public boolean explainPlanTableExists(String owner);
	
    /** Create the dbf_plan_table
	 * @param owner the user/owner id
	 */
	public void createPlanTable(String owner);
	
	/** Grant public insert to the plan table.
	 * @param owner the user/owner id
	 */
	public void grantPlanTablePermission(String owner);

	/**
	 * Sets the current schema to the given user.
	 * @param schemaName The schema name to set.
	 */
	public void setCurrentSchema(String schemaName);
	
	/**
	 * Run an explain plan against a SQL statement directly on the server. This does not require the UTL_CON package.
	 * @param statementId The statement ID to use for the explain plan.
	 * @param owner The user
	 * @param sqlStatement The SQL text.
	 * @param timeout The plan generation timeout value.
	 */
	public void runExplainPlanDirect(String statementId, String owner, String sqlStatement, final int timeout);

	/**
	 * Runs the explain plan via the UTL_CON package.
	 * @param key The package key.
	 * @param statementId The statement ID to use for the explain plan.
	 * @param owner The user
	 * @param sqlStatement The SQL text.
	 * @param tag The plan xml 'otherxml' tag text.
	 * @param timeout The plan generation timeout value.
	 */
	public void runExplainPlanViaPackage(String key, String statementId, String owner, String sqlStatement, String tag, final int timeout);

	/**
	 * Deletes explain plan rows associated with the given statementId from the given schema.
	 * @param schema schema name.
	 * @param statementId statement ID.
	 */
	public void deleteExplainPlanRows(String schema, String statementId);

	/** 
	 * Return the timestamp (HH24DDMMYYYY) for generating unique sql identifiers. 
	 */
	public String getFormattedSysDate();

	/**
	 * Drop Explain Plan package
	 * @param key password
	 */
	public void dropExplainPlanPackage(String owner, String key);

	/** Install explain plan package. */
	public void loadExplainPlanPackage(String owner, String key);

	/**
	 * Retrieve and parse the execution plan for the given statementId.
	 * @param owner The owner of the table.
	 * @param statementId The identifier for the statement.
	 * @param runAsDBA Whether the plan was generated as a DBA user rather than through the package.
	 * @return The execution plan for the given statement ID.
	 */
	public ExplainPlan retreiveExplainPlan(MonitoredDatabase database, String owner, String statementId, boolean runAsDBA);
}
