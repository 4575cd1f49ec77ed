/*
 * Declares repository reads and writes used while registering a monitored database. These cover
 * repository parameters, the database record, DDL and DML batches, module translations, database
 * and alert groups, and extra rows for wait events, OS user names and credentials. The group
 * methods let callers look a group up or check that it exists by name before creating it and
 * adding a database to it.
 */
package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.oracle.OracleERPModuleTranslation;
import com.zaltadex.ignite.common.parameters.Parameter;

import java.sql.SQLException;
import java.util.List;

public interface ScriptDao {
	
	public String getRepositoryParameter(Parameter parameter);

	public void setRepositoryParameter(Parameter parameter, String value);
	
	public void insertDatabaseRecord(MonitoredDatabaseRegistrationProperties properties) throws SQLException;
	
	public void runDDL(String[] ddlList) throws SQLException;
	
	/**
	 * This form can ignore errors; the one-argument form has no such flag.
	 */
	public void runDDL(String[] ddlList, boolean ignoreErrors) throws SQLException;
	
	public void runDML(String[] sql) throws SQLException;
	
	/**
	 * Count, remove and load together let callers clear old translations before loading a new
	 * list.
	 */
	public int getModuleTranslationsCount();

	public void removeModuleTranslations();

	public void loadModuleTranslations(List<OracleERPModuleTranslation> translations);

	/**
	 * Returns the id of the group of another database with the same Oracle database name and
	 * Oracle DBID.
	 */
	public long getDatabaseGroupForMatchingNode(long databaseId, String databaseName, long oracleDbId, long oracleCreationDate);
	
	/**
	 * Returns an int id, while createDatabaseGroup and getDatabaseGroupName use long ids.
	 */
	public int getDatabaseGroupId(String groupName);
	
	public boolean isExistingDatabaseGroup(String groupName);

	public String getDatabaseGroupName(long groupId);

	public void createDatabaseGroup(long id, String groupName, String databaseGroupType);
	
	public void addDatabaseToGroup(long databaseId, long groupId);
	
	public void addDatabaseToAlertGroups(MonitoredDatabaseRegistrationProperties properties);
	
	public void addRowToWaitEvents(MonitoredDatabaseRegistrationProperties properties, int id, String waitEvent);
	
	public void addRowToOSUsername(MonitoredDatabaseRegistrationProperties properties, int userMonitorVal, String osUserName);

	public void addRowToCyberArkCred(long id, String query);
	
	/**
	 * Takes a boxed Integer id, unlike the long ids used by the group methods.
	 */
	public void setMonitoredDatabaseLicense(Integer databaseId, String license);
}
