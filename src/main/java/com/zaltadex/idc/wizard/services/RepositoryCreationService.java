package com.zaltadex.idc.wizard.services;

import com.zaltadex.idc.wizard.domain.DatabaseCreationTestResult;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.TablespaceTestResult;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.domain.sqlserver.DatabaseState;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabases;
import com.zaltadex.ignite.common.database.DatabaseType;

import java.util.Map;

/**
 * Defines all of the services needed to create and validate a repository.
 */
public interface RepositoryCreationService extends WizardService {

	/**
	 * Validates whether or not SQL files needed for repository creation exist and have
	 * valid syntax.
	 */
	public ScriptValidationResult validateRepositoryCreationScripts(
			DatabaseType dbType);
	
	/**
	 * Validates whether or not the database is appropriate for repository use.
	 */
	public RepositoryDatabaseValidationTestResult validateDatabaseForRepository(
			RepositoryCreationProperties properties);
	
	/**
	 * Gets the SQL Server databases to show in the combo box along with the database
	 * state and whether each of the databases already existed.
	 */
	public SQLServerDatabases getSQLServerDatabases(
			RepositoryCreationProperties properties);
	
    /**
     * Maps each MySQL database name to its state.
     */
    public Map<String, DatabaseState> getMySQLDatabases(
                    RepositoryCreationProperties properties);
	
	/**
	 * Runs a test to determine whether the idc user can create a database.
	 */
	public DatabaseCreationTestResult testSQLServerDatabaseCreation(
			RepositoryCreationProperties properties);
	
	/**
	 * Runs a test to determine whether the idc user can create a database.
	 */
	public DatabaseCreationTestResult testMySQLDatabaseCreation(
		RepositoryCreationProperties properties);

	
	/**
	 * Validates the Oracle tablespaces for the repository.
	 */
	public TablespaceTestResult validateOracleTablespacesForRepository(
			RepositoryCreationProperties properties);
	
	/**
	 * Gets the Oracle tablespaces to show in the combo box along with whether 
	 * each of the tablespaces already existed.
	 */
	public OracleTablespaces getOracleTablespaces(RepositoryCreationProperties properties);
	
	/**
	 * Validates the idc user can connect to (have create session) and (for Oracle) the privs needed to create views for repo creds. 
	 */
	public UserValidationResult validateRepositoryUser(RepositoryCreationProperties registrationProperties);	
	
	/**
	 * Creates the repository.
	 */
	public String createRepository(
			RepositoryCreationProperties creationProperties);
	
	/**
	 * Same as the single-argument overload, with an explicit choice of whether to run on a
	 * separate thread.
	 */
	public String createRepository(RepositoryCreationProperties registrationProperties, boolean onSeparateThread);
	
	/**
	 * Returns the repository user creation script for the given database type.
	 */
	public String loadRepositoryUserCreationScript(DatabaseType databaseType);
	
	/**
	 * Validates the repository user's database permissions, using the creation properties.
	 */
	public UserValidationResult validateRepoUserDBPermissions(RepositoryCreationProperties properties);

}
