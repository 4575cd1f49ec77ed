/*
 * Declares the SQL Server operations the setup wizard relies on: reading server and login facts,
 * checking and granting server and database roles and permissions, and creating or dropping
 * databases, logins, users and schemas. Many methods have overloads where one form takes an
 * explicit database name, sometimes with a master database name, and another omits it and leaves
 * the database to the implementation. Login and user creation and drop methods take a
 * DatabaseVersion, so statements can differ by server release. Most permission grants have a
 * matching has*Permission check, so callers can test before or after granting.
 */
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

	/**
	 * Looks up one login by name and returns its details as a SQLServerLogins value.
	 */
	public SQLServerLogins getLoginInfo(String loginName);

	/**
	 * Names no account, unlike the overload that takes a user name, so the implementation chooses
	 * whose membership is checked.
	 */
	public boolean isSysAdmin();
	
	public boolean isDbOwner();

	public boolean isSysAdmin(String username);
	
	public boolean isServerWindowsAuthenticationOnly();

	/**
	 * Option name and value are both plain strings, so no type checking happens at this boundary.
	 */
	public void setDatabaseParameter(String databaseName, String parameter, String value);
	
	public String getServerName();

	public String getMachineName();

	public String getServerCollation();
	
	/**
	 * Takes the repository database name and schema name, so the version is read from that
	 * repository's tables.
	 */
	public int getRepositoryVersion(String repositoryName, String schemaName);

	/**
	 * Takes the same database and schema arguments as getRepositoryVersion, but returns the status
	 * as text rather than a number.
	 */
	public String getRepositoryCreationStatus(String databaseName, String schemaName);

	/**
	 * Returns an array for a named database, whereas getTablesInModelDatabase returns a List and
	 * fixes the database itself.
	 */
	public SQLServerTable[] getDatabaseTables(String databaseName);

	public List<SQLServerTable> getTablesInModelDatabase();
	
	/**
	 * Inverse lookups: this maps a login to its user in a database, and getLoginForDatabaseUser
	 * maps a user back to its login.
	 */
	public String getDatabaseUserForLogin(String databaseName, String loginName);

	public String getLoginForDatabaseUser(String databaseName, String userName);
	
	public SQLServerDatabase[] getDatabases();

	/**
	 * createDatabase declares no way to report an existing database, so callers can test here
	 * first.
	 */
	public boolean databaseExists(String databaseName);
	
	/**
	 * The unlimited-size flag creates the data and log files with MAXSIZE=UNLIMITED.
	 */
	public void createDatabase(String databaseName, String dataPath, String logPath, boolean unlimitedSize);
	
	public void dropDatabase(String databaseName);

	/**
	 * Can be used to test data or log paths before passing them to createDatabase.
	 */
	public boolean fileExists(String path);

	public boolean isExistingLogin(String login);

	/**
	 * One overload names the database and the other leaves it to the implementation.
	 */
	public boolean isExistingUser(String username);
	public boolean isExistingUser(String databaseName, String userName);

	/**
	 * Takes a DatabaseVersion, as do dropLogin and addServerRoleMember, so these statements can
	 * vary by server version.
	 */
	public void createLogin(String login, String password, String databaseName, DatabaseVersion version);

	public void dropLogin(String login, DatabaseVersion version);

	/**
	 * Takes more context than any other method here: database, login, user, schema, master
	 * database name, version and a password.
	 */
	public void createDatabaseUser(String databaseName,  String loginName, String userName, String schemaName, String masterDbName, DatabaseVersion version, String password);
	
	/**
	 * Contained users take a password and default schema, but no login or database name.
	 */
	public void createContainedDatabaseUser(String user, String password, String defaultSchema);

	/**
	 * Shares createDatabaseUser's database, master database and version arguments, but takes no
	 * login, schema or password.
	 */
	public void dropDatabaseUser(String databaseName, String userName, String masterDbName, DatabaseVersion version);
	
	public void dropContainedDatabaseUser(String username);

	/**
	 * Three forms: with a database name, without one, and without one but filtered by owner.
	 */
	public boolean isSchemaInDatabase(String databaseName, String schemaName);
	
	public boolean isSchemaInDatabase(String schemaName);
	
	public boolean isSchemaInDatabaseForUser(String schemaName, String ownerName);

	/**
	 * The four-argument form names the database, user and master database; the two-argument form
	 * names only the schema and its owner.
	 */
	public void createDatabaseSchema(String databaseName, String schemaName, String userName,String masterDbName);

	public void createDatabaseSchema(String schemaName, String ownerName);
	
	public void setDefaultSchemaForUser(String username, String defaultSchema);

	public boolean isDatabaseRoleMember(String role);

	public boolean isDatabaseRoleMember(String databaseUser, String databaseRole);

	public boolean isDatabaseRoleMember(String databaseName, String userName, String roleName, String masterDbName);

	public void addDatabaseRoleMember(String databaseName, String userName, String roleName, String masterDbName);

	/**
	 * Takes the role first and the user second, the reverse of isDatabaseRoleMember(String,
	 * String), so check the order when moving between the two.
	 */
	public void addDatabaseRoleMember(String role, String databaseUser);

	public String getCurrentUser();

	public boolean isServerRoleMember(String role);

	public boolean isServerRoleMember(String role, String login);

	/**
	 * Takes the login before the role, the reverse of isServerRoleMember(role, login).
	 */
	public void addServerRoleMember(String login, String role, DatabaseVersion version);

	public void grantSelectToUser(String tableName, String userName);

	/**
	 * The grant-option flag asks for the permission WITH GRANT OPTION; the boolean
	 * result reports the outcome.
	 */
	public boolean grantViewServerStateToUser(String user, boolean withGrantOption);

	/**
	 * Takes the same withGrantOption flag as its grant counterpart, so a grant can be checked with
	 * the same option it was made with.
	 */
	public boolean hasViewServerStatePermission(String user, boolean withGrantOption);

	public boolean grantViewAnyDefinitionToUser(String user, boolean withGrantOption);

	public boolean hasViewAnyDefinitionPermission(String user, boolean withGrantOption);

	public boolean grantViewAnyDatabaseToUser(String user, boolean withGrantOption);

	public boolean hasViewAnyDatabasePermission(String user, boolean withGrantOption);

	public boolean hasAlterAnyLoginPermission(String user, boolean withGrantOption);

	public boolean hasAlterAnyUserPermission(String user, boolean withGrantOption);

	public void enableOleAutomationProcedures();

	public Integer getNumberOfUserTablesInDatbase();
	
	public String getGetCurrentDatabaseProperty(String property);

	public String getDatabaseVersion();

	public SqlServerEngineEdition getDatabaseEngineEdition();
    
	/**
	 * Takes the whole wizard property bean, unlike the other methods here, which take plain names.
	 */
	public List<AgListener> getAgListenerList( AbstractWizardPropertyBean wizardPropertyBean);
}
