/*
 * Declares the Sybase operations the setup wizard needs. These are SA, SSO and Mon role checks
 * that name no account, creating and dropping logins and users, granting roles and table select,
 * managing a loopback server, creating monitoring tables, and reading or setting configuration
 * values. grantRole and grantSelect each have a form with an ignoreDuplicateKey flag and a shorter
 * form without it.
 */
package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;

/**
 * Abstracts basic Sybase functions.
 * 
 */
public interface SybaseSetupDao {

	public boolean isSARoleMember();

	public boolean isSSORoleMember();

	public boolean isMonRoleMember();

	public String getMachineName();

	public boolean isExistingLogin(String login);

	public void createLogin(String login, String password, String databaseName);
	
	public void dropLogin(String login);

	public boolean isDatabaseUser(String databaseName, String userName);

	/**
	 * Takes only the login; the user name and database are left to the implementation.
	 */
	public void createDatabaseUser(String login);
	
	public void dropDatabaseUser(String login);

	/**
	 * The ignoreDuplicateKey flag lets a duplicate key error from an existing grant be ignored.
	 */
	public void grantRole(String role, String user, boolean ignoreDuplicateKey);

	public void grantRole(String role, String user);

	public void setParameterOn(String parameter);

	/**
	 * addLoopbackServer and dropLoopbackServer return nothing, so callers test here first.
	 */
	public boolean loopbackServerExists();

	public void addLoopbackServer();

	public void dropLoopbackServer();

	public boolean tableExists(String databaseName, String tableName, String username);

	/**
	 * Creates one named table; createMonitoringTables creates the full set for the version.
	 */
	public void createMonitoringTable(String tableName, DatabaseVersion sybaseVersion);

	public void createMonitoringTables(DatabaseVersion sybaseVersion);

	public void grantSelect(String tableName, String username, boolean ignoreDuplicateKey);

	public void grantSelect(String tableName, String username);

	/**
	 * The ignoreWarning flag lets the configuration file backup overwrite warning be ignored.
	 */
	public void configure(String parameter, int value, boolean ignoreWarning);

	/**
	 * Passes the string parameters to the named system procedure.
	 */
	public void execSystemStoredProcedure(String procName, String[] parameters);

	public int getConfigurationValue(String parameter);
	
	/**
	 * Take no name, so what each looks for is fixed by the implementation.
	 */
	public boolean monSysStatementExists();
	
	public boolean rowsAffectedExists();
}
