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

	public String getGlobalVariable(String variableName);

    public String getUUID();

	/**
	 * The version argument lets grant statements follow version-specific privilege syntax.
	 */
	public void grantMonitoringPrivilegesToUser(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion);

	public void grantExplainPrivilegesToUser(String repositoryUsername, String machineName,
			MonitoredDatabaseRegistrationProperties properties, DatabaseVersion mySqlVersion);

	/**
	 * The restore flag matches the SQL Server checks: it controls whether a read-only permission
	 * setting is put back.
	 */
	public boolean hasMonitoringPrivileges(String repositoryUsername, String machineName,
			DatabaseVersion mySqlVersion, boolean restoreReadOnlyPermission);

	public void createDatabaseUser(String username, String password, String machineName,
			DatabaseVersion mySqlVersion);

	public void dropDatabaseUser(String username, String machineName, DatabaseVersion mySqlVersion);

	public boolean hasCreateUserPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion);

	public boolean hasGlobalSelectPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean restoreReadOnlyPermission);

	public boolean hasGlobalUpdatePrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean restoreReadOnlyPermission);

	public boolean hasGlobalProcessPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean restoreReadOnlyPermission);

	public boolean hasPSSelectPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean restoreReadOnlyPermission);

	public boolean hasPSUpdatePrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean restoreReadOnlyPermission);

	public boolean hasCreatePrivileges(String repositoryUsername, String machineName, DatabaseVersion version);

	public boolean hasDropPrivileges(String repositoryUsername, String machineName, DatabaseVersion version);

	public String getHostFromUser();

	public String getHostFromCurrentUser();

	public boolean databaseExists(String databaseName);

    public void createDatabase(String databaseName);
    
    /**
     * Run after createDatabase when the new database must store UTF-8 text.
     */
    public void alterDatabaseSetUTF8(String databaseName);

    public void dropDatabase(String databaseName);

	public Map<String, Object> getDatabaseSettings();

}
