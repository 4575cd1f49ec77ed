/*
 * Declares the MySQL operations the setup wizard needs. It mirrors the MariaDB contract and adds a
 * grant of repository privileges on a named repository database, a listing of empty databases, an
 * index map, and access to the monitoring JdbcTemplate. Users are identified by name plus machine
 * name, and privilege methods take a DatabaseVersion so statements can differ by release. Checks
 * take a withGrant flag that matches the grant option.
 */
package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.sqlserver.DatabaseState;

import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Abstracts basic MySQL functions.
 * 
 *
 */
public interface MySQLSetupDao {

	public String getMachineName();

	public String getServerName();

	public String getGlobalVariable(String variableName);

    public String getUUID();

	/**
	 * Unlike the monitoring grant, names the repository database the privileges apply to.
	 */
	public void grantRepositoryPrivilegesToUser(String username, String repoDatabaseName, String machineName, DatabaseVersion version);

	public void grantMonitoringPrivilegesToUser(String username, String machineName,
			DatabaseVersion mySqlVersion);

	public void grantExplainPrivilegesToUser(String username, String machineName,
			MonitoredDatabaseRegistrationProperties properties, DatabaseVersion mySqlVersion);

	public boolean hasMonitoringPrivileges(String repositoryUsername, String machineName,
			DatabaseVersion mySqlVersion, boolean enableInstrumentation);

	/**
	 * Takes the password only here; dropDatabaseUser needs just the name, machine name and
	 * version.
	 */
	public void createDatabaseUser(String username, String machineName, String password,
			DatabaseVersion mySqlVersion);

	public void dropDatabaseUser(String username, String machineName, DatabaseVersion mySqlVersion);

	public boolean hasCreateUserPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion);

	/**
	 * withGrant asks whether the user also holds the grant option for the privilege.
	 */
	public boolean hasGlobalSelectPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrant);

	public boolean hasGlobalUpdatePrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrant);

	public boolean hasGlobalProcessPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrant);

	public boolean hasPSSelectPrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrant);

	public boolean hasPSUpdatePrivileges(String repositoryUsername, String machineName, DatabaseVersion mySqlVersion,
			boolean withGrant);

	public boolean hasCreatePrivileges(String repositoryUsername, String machineName, DatabaseVersion version);

	public boolean hasDropPrivileges(String repositoryUsername, String machineName, DatabaseVersion version);

	public String getHostFromUser();

	public String getHostFromCurrentUser();

	/**
	 * Returns a map of string keys to a DatabaseState for each empty database found.
	 */
	public Map<String, DatabaseState> getEmptyDatabases();

    public boolean databaseExists(String databaseName);

    public void createDatabase(String databaseName);
    
    /**
     * Kept separate from createDatabase, so callers needing UTF-8 call both in turn.
     */
    public void alterDatabaseSetUTF8(String databaseName);

    public void dropDatabase(String databaseName);

	public Map<String, Object> getDatabaseSettings();

	/**
	 * Takes a map of the same type it returns; OracleSetupDao declares the same method.
	 */
	public Map<String, List<String>> getIndexMap(Map<String, List<String>> copyIndexMap);

	/**
	 * Exposes the monitoring JdbcTemplate itself, so callers can run queries outside this
	 * interface.
	 */
	public JdbcTemplate getMonitoringDatasource();
}
