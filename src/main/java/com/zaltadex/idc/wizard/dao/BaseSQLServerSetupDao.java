package com.zaltadex.idc.wizard.dao;

import com.zaltadex.idc.database.domain.AgListener;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabase;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerLogins;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerTable;

import java.util.List;

/**
 * Abstracts basic SQL Server functions.
 *
 */
public interface BaseSQLServerSetupDao {

	public SQLServerLogins getLoginInfo(String repositoryAdminUsername);

	public boolean isSysAdmin();
	
	public boolean isDbOwner();

	/**
	 * Unlike the no-argument form, this checks the named login rather than the connected one.
	 */
	public boolean isSysAdmin(String username);
	
	public boolean isServerWindowsAuthenticationOnly();

	public void setDatabaseParameter(String name, String value, String propertyName);
	
	public String getServerName();

	public String getMachineName();

	public String getServerCollation();
	
	/**
	 * Takes repository credentials, so the check can run as the repository user, not the setup
	 * login.
	 */
	public int getRepositoryVersion(String repositoryUsername, String repositoryPassword);

	public String getRepositoryCreationStatus(String repositoryUsername, String repositoryPassword);

	public SQLServerTable[] getDatabaseTables(String databaseName);

	public List<SQLServerTable> getTablesInModelDatabase();
	
	public String getDatabaseUserForLogin(String login, String databaseName);

	public String getLoginForDatabaseUser(String user, String databaseName);
	
	public SQLServerDatabase[] getDatabases();

	public boolean databaseExists(String databaseName);
	
	/**
	 * The contained flag decides whether database users can authenticate without a server login.
	 */
	public void createDatabase(String databaseName, String dataPath, String logPath, boolean containedAuthDatabase);
	
	public void dropDatabase(String databaseName);

	public boolean fileExists(String path);

	public boolean isExistingLogin(String login);

	public boolean isExistingUser(String username);
	/**
	 * This overload scopes the lookup to one database; the single-argument form takes none.
	 */
	public boolean isExistingUser(String repositoryUsername, String databaseName);

	/**
	 * Takes the server version so the statement can follow version-specific syntax.
	 */
	public void createLogin(String login, String password, String databaseName, DatabaseVersion version);

	public void dropLogin(String login, DatabaseVersion version);

	public void createDatabaseUser(String username,  String login, String password, String databaseName, String databaseRole, DatabaseVersion version, String defaultscheme);
	
	/**
	 * Contained users carry their own password and need no server login, unlike
	 * createDatabaseUser.
	 */
	public void createContainedDatabaseUser(String user, String password, String databaseName);

	public void dropDatabaseUser(String username, String login, String databaseName, DatabaseVersion version);
	
	public void dropContainedDatabaseUser(String username);

	public boolean isSchemaInDatabase(String userName, String databaseName);
	
	public boolean isSchemaInDatabase(String userName);
	
	public boolean isSchemaInDatabaseForUser(String schemaName, String databaseName);

	public void createDatabaseSchema(String repositoryUsername, String schema, String username,String databaseName);

	public void createDatabaseSchema(String repositoryUsername, String databaseName);
	
	public void setDefaultSchemaForUser(String username, String defaultSchema);

	public boolean isDatabaseRoleMember(String role);

	public boolean isDatabaseRoleMember(String role, String database);

	public boolean isDatabaseRoleMember(String role, String database, String username, String password);

	public void addDatabaseRoleMember(String role, String database, String username, String password);

	public void addDatabaseRoleMember(String role, String database);

	public String getCurrentUser();

	public boolean isServerRoleMember(String role);

	public boolean isServerRoleMember(String role, String login);

	public void addServerRoleMember(String role, String login, DatabaseVersion version);

	public void grantSelectToUser(String user, String database);

	/**
	 * The restore flag controls whether a read-only permission setting is put back; the boolean
	 * result reports the outcome.
	 */
	public boolean grantViewServerStateToUser(String user, boolean restoreReadOnlyPermission);

	public boolean hasViewServerStatePermission(String user, boolean restoreReadOnlyPermission);

	public boolean grantViewAnyDefinitionToUser(String user, boolean restoreReadOnlyPermission);

	public boolean hasViewAnyDefinitionPermission(String user, boolean restoreReadOnlyPermission);

	public boolean grantViewAnyDatabaseToUser(String user, boolean restoreReadOnlyPermission);

	public boolean hasViewAnyDatabasePermission(String user, boolean restoreReadOnlyPermission);

	public boolean hasAlterAnyLoginPermission(String user, boolean restoreReadOnlyPermission);

	public boolean hasAlterAnyUserPermission(String user, boolean restoreReadOnlyPermission);

	public void enableOleAutomationProcedures();

	/**
	 * The name is spelled as shown and callers must use it exactly.
	 */
	public Integer getNumberOfUserTablesInDatbase();
	
	public String getGetCurrentDatabaseProperty(String property);

	public String getDatabaseVersion();

	public SqlServerEngineEdition getDatabaseEngineEdition();
    
	/**
	 * Reads connection details from the wizard bean to list availability group listeners.
	 */
	public List<AgListener> getAgListenerList( AbstractWizardPropertyBean wizardPropertyBean);
}
