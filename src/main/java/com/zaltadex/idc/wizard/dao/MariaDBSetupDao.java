/*
 * Declares the MariaDB operations the setup wizard needs: creating and dropping users and
 * databases, granting monitoring and explain privileges, and checking whether a user holds them.
 * Users are identified by a user name plus a machine name, and every user and privilege method
 * also takes a DatabaseVersion, so statements can differ by release. The has*Privileges checks let
 * callers confirm a grant, and withGrantOption asks whether the privilege may be passed on.
 */
package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;

import java.util.Map;

/**
 * Abstracts basic MariaDB functions.
 * 
 *
 */
public interface MariaDBSetupDao {

	public String getMachineName();

	public String getServerName();

	/**
	 * Reads one server variable by name and returns its value as text.
	 */
	public String getGlobalVariable(String variableName);

    public String getUUID();

	public void grantMonitoringPrivilegesToUser(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion);

	/**
	 * Unlike the monitoring grant, also takes the registration properties, so the explain grant
	 * can depend on the registered database's settings.
	 */
	public void grantExplainPrivilegesToUser(String repositoryUsername, String machineName,
			MonitoredDatabaseRegistrationProperties properties, DatabaseVersion mySqlVersion);

	/**
	 * The instrumentation flag also checks that the user may update the performance_schema
	 * instrumentation settings.
	 */
	public boolean hasMonitoringPrivileges(String repositoryUsername, String machineName,
			DatabaseVersion mySqlVersion, boolean enableInstrumentation);

	/**
	 * Needs the password only here; dropDatabaseUser takes just the user name, machine name and
	 * version.
	 */
	public void createDatabaseUser(String username, String machineName, String password,
			DatabaseVersion mySqlVersion);

	public void dropDatabaseUser(String username, String machineName, DatabaseVersion mySqlVersion);

	public boolean hasCreateUserPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion);

	public boolean hasGlobalSelectPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrantOption);

	public boolean hasGlobalUpdatePrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrantOption);

	public boolean hasGlobalProcessPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrantOption);

	/**
	 * Follows the same argument pattern as the global select and update checks above.
	 */
	public boolean hasPSSelectPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrantOption);

	public boolean hasPSUpdatePrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrantOption);

	public boolean hasCreatePrivileges(String repositoryUsername, String machineName, DatabaseVersion version);

	public boolean hasDropPrivileges(String repositoryUsername, String machineName, DatabaseVersion version);

	public String getHostFromUser();

	public String getHostFromCurrentUser();

	/**
	 * Each database method takes only a name; alterDatabaseSetUTF8 is declared apart from
	 * createDatabase, so callers that need UTF-8 call both.
	 */
	public boolean databaseExists(String databaseName);

    public void createDatabase(String databaseName);
    
    public void alterDatabaseSetUTF8(String databaseName);

    public void dropDatabase(String databaseName);

	/**
	 * Values are untyped Objects, so callers must cast each setting.
	 */
	public Map<String, Object> getDatabaseSettings();

}
