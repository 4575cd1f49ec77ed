/*
 * Adapts the SQL Server wizard service to Azure SQL Database, where users are contained database
 * users handled through the inherited sqlServerDao. Administrative accounts are detected in two
 * ways. One is that the connected user's name is dbo. The other is that a test creation of the
 * candidate user fails with one specific SQL error code; a test user that was created is dropped
 * again. Monitoring setup grants the monitoring user db_owner. Repository setup creates the
 * repository user, adds it to db_owner, creates the ignite schema and sets it as default, skipping
 * steps already in place. Listing databases, test database creation and the admin role name throw
 * UnsupportedOperationException.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.wizard.dao.impl.AzureSqlDbSetupDaoImpl;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseCreationTestResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.InvalidRepositoryPropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabases;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

public class AzureSqlDbServiceImpl extends AbstractBaseSqlServerService
{
	/**
	 * Hides the inherited logger field; both are named after the runtime class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * The repository schema name. It is created if missing, owned by and set as default for the
	 * repository user, and required to exist for existing users validated without admin
	 * credentials.
	 */
	public static final String DEFAULT_SCHEMA_NAME = "ignite";

	@Override
	public String getSystemDatabase()
	{
		return null;
	}

	@Override
	public boolean isValidVersionForMonitoring(DatabaseVersion databaseVersion, ConnectionProperties connectionProperties)
	{
		// The minimum is given as the four-part version 12.0.2000.8; how versions are ordered is
		// decided by DatabaseVersion.equalsOrGreater.
		return databaseVersion.equalsOrGreater(new int[] { 12, 0, 2000, 8 });
	}

	@Override
	public DatabaseType getSupportedDatabaseType()
	{
		return DatabaseType.AZURESQLDB;
	}

	@Override
	public String getMachineName()
	{
		return null; // not supported on Azure DB
	}

	@Override
	protected void validateNewMonitoringUser(UserValidationResult result)
	{
		// The probe creates a user with the candidate's real name and drops it again on success.
		// An administrative result sets the status and skips the base validation entirely.
		if (this.isAdministrativeAccount(result.getUser(), result.getPassword()))
		{
			result.setStatus(UserStatus.INVALID_ADMINISTRATIVE_USER);
		}
		else
		{
			super.validateNewMonitoringUser(result);
		}
	}

	@Override
	public boolean isExistingAuthObject(String user)
	{
		// Every isExistingAuthObject form reduces to isExistingUser(user); the connection
		// properties and isNew are ignored.
		return isExistingUser(user);
	}

	@Override
	public boolean isExistingAuthObject(ConnectionProperties adminProperties, ConnectionProperties userProperties, String user, boolean isNew)
	{
		return isExistingAuthObject(user);
	}

	@Override
	public boolean isValidAdminUser(ConnectionProperties propertyBean, AbstractDatabaseValidationResult result)
	{
		// Monitoring user must not be an administratve account, unless user is using the Admin credentials for the monitoring user credentials
		if (!propertyBean.hasAdminUser() && isAdministrativeAccount())
		{
			// Reached only when no admin user is set and the connected user is dbo. The
			// no-argument isAdministrativeAccount reads the user from sqlServerDao, not
			// propertyBean's user name.
			logger.debug("User [{}] is not allowed to be used as monitoring user", propertyBean.getUserName());
			result.setStatus(DatabaseStatus.INVALID_ADMINISTRATIVE_USER);
			return false;
		}
		return super.isValidAdminUser(propertyBean, result);
	}

	@Override
	public boolean isExistingLogin(ConnectionProperties adminProperties, ConnectionProperties userProperties, String login, boolean isNewUser)
	{
		// Ignores both property sets and isNewUser, and delegates to the single-argument form,
		// which asks sqlServerDao.
		return isExistingLogin(login);
	}

	@Override
	public String loadCreateUserScript()
	{
		// Loads the Azure-specific monitoring user script through the inherited loader.
		String createUserScriptResource = "resources/database/Azure/createMonUser.sql";
		return loadCreateUserScript(createUserScriptResource);
	}

	/**
	 * Checks the account by trying to connect with the given connection properties.
     */
	@Override
	public boolean isExistingAccount(ConnectionProperties connProps)
	{
		boolean success;
		SingleConnectionDataSource ds = null;
		try
		{
			// Success means only that a datasource could be created with these properties. Runtime
			// exceptions of other types are not caught and propagate after the finally block runs.
			ds = getDataSource(connProps, 120);
			success = true;
		}
		catch (CredentialsException | DatabaseConnectionException e)
		{
			logger.warn("Error checking existing account for Azure DB", e);
			success = false;
		}
		finally
		{
			if (ds != null)
			{
				// closeDataSource also calls ThreadBoundDataSource.clear() before destroying the
				// datasource.
				closeDataSource(connProps, ds);
			}
		}

		return success;
	}

	/**
	 * @param loginName the login to look up
	 * @return true if logins exists
	 */
	@Override
	public boolean isExistingLogin(String loginName)
	{
		return sqlServerDao.isExistingLogin(loginName);
	}

	@Override
	public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties propertyBean, WizardActionCollection actionCollection)
	{
		logger.debug("Initializing SQL Server instance for Monitoring: {}", propertyBean);

		// When the credentials initializer's check for DATABASE credentials returns true, the
		// method returns at once: no user is created and no role is granted.
		if (this.credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE))
		{
			return;
		}
		final String monitoringUser = propertyBean.getMonitoringUser();

		// The user is created only when admin credentials are available, the user does not exist
		// yet and the bean marks it as contained. null is passed where repository setup passes the
		// schema name.
		if (propertyBean.getAdminUserAvailable() && !sqlServerDao.isExistingUser(monitoringUser) && propertyBean.isContainedUser())
		{
			logger.debug("Creating User for Monitoring [userName={}]", monitoringUser);
			actionCollection.addInProgressAction("Creating user for monitoring");
			sqlServerDao.createContainedDatabaseUser(monitoringUser, propertyBean.getMonitoringPassword(), null);

			// Always grant the monitoring permissions on user creation
			grantMonitoringUserPermissions(propertyBean, actionCollection);
		}
		else
		{
			// This branch also runs when admin credentials are missing or the user is not
			// contained; then nothing is granted. An existing contained user under admin
			// credentials is granted db_owner again.
			logger.debug("Monitoring login [{}] already exists in database", monitoringUser);
			if (propertyBean.getAdminUserAvailable() && propertyBean.isContainedUser())
			{
				grantMonitoringUserPermissions(propertyBean, actionCollection);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeDatabaseMonitoringObjects(MonitoredDatabaseUnregistrationProperties propertyBean, WizardActionCollection actionCollection)
	{
		// Nothing is removed unless the connected user is db owner. Each removal failure is turned
		// into a warning action instead of an exception, so unregistration carries on.
		if (hasPrivilegedRole())
		{
			DatabaseVersion postgreSqlDatabaseVersion = getDatabaseVersion();
			ConnectionProperties connectionProperties = propertyBean.getConnectionProperties();

			if (propertyBean.isRemoveDBObjects() || propertyBean.isRemoveIgniteUser())
			{
				actionCollection.addInProgressAction("Removing database objects.");

				if (propertyBean.isRemoveDBObjects())
				{
					DatabaseType databaseType = postgreSqlDatabaseVersion.getDatabaseType();

					try
					{
						removeExtendedEventsSessionIfApplicable(databaseType, postgreSqlDatabaseVersion);
					}
					catch (RuntimeException e)
					{
						actionCollection.addWarningAction("Unable to remove the [" + getDPADefaultSessionName() + "] extended event session.");
					}

				}

				// Added whenever either flag is set, including when only the user is being
				// removed.
				actionCollection.addInProgressAction("Database objects removed.");

				if (propertyBean.isRemoveIgniteUser())
				{
					actionCollection.addInProgressAction("Removing monitoring user [" + connectionProperties.getUserName() + "] from monitored database.");
					try
					{
						removeMonUser(connectionProperties, postgreSqlDatabaseVersion);
					}
					catch (RuntimeException e)
					{
						logger.debug("Unable to remove the monitoring user [{}]. This user might contain non-Ignite objects and will need to be removed manually.", connectionProperties.getUserName(), e);
						actionCollection.addWarningAction("Unable to remove the monitoring user [" + connectionProperties.getUserName()
								+ "]. This user might contain non-Ignite objects and will need to be removed manually.");
					}

					actionCollection.addInProgressAction("Monitoring user clean-up is completed.");
				}
			}
		}
	}

	@Override
	public boolean hasPrivilegedRole()
	{
		// isDbOwner is the only privilege test here; it also gates the removal of monitoring
		// objects.
		return sqlServerDao.isDbOwner();
	}

	/**
	 * Validates the specified users permissions for the database on SQL Azure.
	 *
	 * @param adminProperties
	 * @param result
	 */
	@Override
	protected void validateExistingMonitoringUser(ConnectionProperties adminProperties, UserValidationResult result)
	{
		logger.debug("Validating Azure Database user permissions for existing monitoring user [{}]", result.getUser());

		// Azure DB does not allow users to use the Admin account for monitoring
		// users
		if (isAdministrativeAccount())
		{
			// This check runs before the admin-credentials shortcut below, so a dbo connection is
			// rejected even when admin credentials are used.
			logger.debug("User [{}] is not allowed to be used as monitoring user", result.getUser());
			result.setStatus(UserStatus.INVALID_ADMINISTRATIVE_USER);
			return;
		}
		// No further checks when the admin credentials are used
		if (adminProperties.hasAdminUser())
		{
			return;
		}
		// The base checks run first. A non-owner then has its status overwritten with
		// INVALID_MONITORING_USER_PERMISSIONS, whatever status the base set.
		super.validateExistingMonitoringUser(adminProperties, result);
		if (!sqlServerDao.isDbOwner())
		{
			result.setStatus(UserStatus.INVALID_MONITORING_USER_PERMISSIONS);
		}
	}

	/**
	 * Checks whether the current user is the database owner account.
	 *
	 * @return true if the current user is 'dbo', false if not
	 */
	private boolean isAdministrativeAccount()
	{
		// The comparison ignores case, so DBO also matches; a null current user gives false.
		return "dbo".equalsIgnoreCase(sqlServerDao.getCurrentUser());
	}

	/**
	 * This method checks for database owner permissions by trying to create a new Azure DB SQL user
	 *
	 * @return true if the user is db_owner on the Azure database, false if not
	 */
	private boolean isAdministrativeAccount(String userName, String password)
	{
		try
		{
			// Uses the candidate's real name, so on success a user with that name exists until the
			// drop below.
			sqlServerDao.createContainedDatabaseUser(userName, password, null);
		}
		catch (Exception e)
		{
			SQLException rootSQLException = ExceptionUtils.getRootSQLException(e);
			if (rootSQLException != null)
			{
				int errorCode = rootSQLException.getErrorCode();
				if (errorCode == 33151)
				{
					// Error 33151 is taken as the user being db_owner, which is not
					// allowed to be used as a monitoring account
					return true;
				}
				// Any other SQL error, like any failure without a root SQLException below, is
				// treated as not administrative.
				logger.warn("Received error while determining if login '{}' exists: {}", userName, rootSQLException.getLocalizedMessage());
				return false;
			}
			String exceptionMsg = e.getLocalizedMessage();
			logger.warn("Received error while determining if login '{}' exists: {}", userName, exceptionMsg);
			return false;
		}

		try
		{
			// A failed drop is only logged; the result is false either way.
			sqlServerDao.dropContainedDatabaseUser(userName);
		}
		catch (Exception e)
		{
			logger.debug("Error dropping test user [{}]", userName, e);
		}

		return false;
	}

	@Override
	public boolean validateRepointDirection(ConnectionProperties adminProperties, AbstractWizardPropertyBean repointBean,
			AbstractDatabaseValidationResult result)
	{
		SqlServerEngineEdition eE = getDatabaseEngineEdition();

		// Only AZURE_SQL_DATABASE is accepted. AZURE_SQL_MANAGED_INSTANCE and any other edition,
		// including null, set a distinct status and return false. For example, null matches
		// neither comparison and ends in REPOINT_BETWEEN_AZURE_DB_AND_MSSQL.
		if(eE == SqlServerEngineEdition.AZURE_SQL_DATABASE)
		{
			return true;	
		}
		// Not an AZURE_SQL_DATABASE
		else if(eE == SqlServerEngineEdition.AZURE_SQL_MANAGED_INSTANCE)
		{
			result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_DB_AND_AZURE_MI);
		}
		else
		{
			result.setStatus(DatabaseStatus.REPOINT_BETWEEN_AZURE_DB_AND_MSSQL);
		}
		
		return false;
	}

	/**
	 * Adds the Monitoring User to the db_owner role.
	 */
	private void grantMonitoringUserPermissions(MonitoredDatabaseRegistrationProperties propertyBean, WizardActionCollection actionCollection)
	{
		String monitoringLoginName = propertyBean.getMonitoringUser();

		logger.debug("Adding [userName={}] to 'db_owner' role. ", monitoringLoginName);
		actionCollection.addInProgressAction("Adding monitoring user to 'db_owner' role. ");
		try
		{
			sqlServerDao.addDatabaseRoleMember("db_owner", monitoringLoginName);
		}
		catch (Exception e)
		{
			// A read-only database is tolerated only if the user already holds db_owner. Every
			// other failure, and a read-only database without that membership, is rethrown.
			if (e.getMessage().contains("database is read-only"))
			{
				// The monitored database is read-only
				if (sqlServerDao.isDatabaseRoleMember(monitoringLoginName, "db_owner"))
				{
					// User already exists in the role so this is safe to
					// continue
					return;
				}
			}
			throw e;
		}
	}

	@Override
	public Exception validateUserCreation(String userName, String password)
	{
		// Returns the creation exception, or null on success. A failed drop of the test user is
		// only logged and does not count as a failure.
		String createUserLogin = getUserCreationTestUserName(userName);
		logger.debug("Testing user creation [login={}]", createUserLogin);
		try
		{
			sqlServerDao.createContainedDatabaseUser(createUserLogin, password, null);

			try
			{
				// Drops through dropDatabaseUser with null arguments, whereas the probe in
				// isAdministrativeAccount uses dropContainedDatabaseUser.
				sqlServerDao.dropDatabaseUser(null, createUserLogin, null, null);
			}
			catch (Exception e)
			{
				logger.debug("Error dropping test user [{}]: {}", createUserLogin, e.getMessage());
			}
		}
		catch (Exception e)
		{
			return e;
		}
		return null;
	}

	@Override
	protected DatabaseStatus getNotPrivilegedUserStatus()
	{
		return DatabaseStatus.NON_DB_OWNER_USER;
	}

	@Override
	public SQLServerDatabases getDatabases(String loginName)
	{
		// Always throws, as do testDatabaseCreation and getAdminRoleName below.
		throw new UnsupportedOperationException("getDatabases(String) can't be implemented for Azure Database.");
	}

	@Override
	public DatabaseCreationTestResult testDatabaseCreation(String databaseName, String dataFilePath, String logFilePath)
	{
		throw new UnsupportedOperationException("testDatabaseCreation(String) can't be implemented for Azure Database.");
	}

	@Override
	protected String getAdminRoleName()
	{
		throw new UnsupportedOperationException("getAdminRoleName() can't be implemented for Azure Database.");
	}

	/**
	 * Validates the repository user. For a new user, it must not exist yet, must not be an administrative account
	 * and a test user creation must succeed.
	 */
	@Override
	public UserValidationResult validateRepositoryUser(ConnectionProperties adminProperties, String userName, String password, boolean isNew)
	{
		logger.debug("Validating Repository Login {} for Azure SQL Database [isNew={}]", userName, isNew);
		UserValidationResult result = new UserValidationResult(userName, password, isNew);
		// For a new user the checks stop at the first failure: existing user, then the
		// administrative probe, then test creation. The probe itself creates and drops a user
		// named userName before the test user is tried.
		if (isNew)
		{
			if (isExistingUser(userName))
			{
				result.setStatus(UserStatus.INVALID_USER_EXISTS);
				return result;
			}
			if (this.isAdministrativeAccount(userName, password))
			{
				result.setStatus(UserStatus.INVALID_ADMINISTRATIVE_USER);
				return result;
			}

			// For Azure database, we just test whether user creation is successful
			Exception userCreationException = validateUserCreation(userName, password);
			if (userCreationException == null)
			{
				logger.debug("Login is valid");
				result.setStatus(UserStatus.VALID);
			}
			else
			{
				logger.debug("Login creation test failed: {}", userCreationException.toString());
				// On failure only the exception is recorded; the status keeps the value the result
				// was constructed with.
				result.setUserCreationException(userCreationException);
			}
		}
		else
		{
			validateExistingRepositoryUser(result, adminProperties, userName, password);
		}
		return result;
	}

	/**
	 * No database permission checks are done for Azure SQL Database.
	 */
	@Override
	public void validateRepoUserDBPermissions(ConnectionProperties propertyBean, String userName, String password, String databaseName, boolean isNew,
			UserValidationResult result)
	{
	}

	@Override
	public boolean isValidVersionForRepository(DatabaseVersion databaseVersion)
	{
		// Only the major number counts: 12 or higher passes, 11 fails.
		return databaseVersion.getMajorVersionNumber() >= 12;
	}

	@Override
	public HealthCheckResults runHealthChecks()
	{
		// Returns null, so no health check results are produced for this database type.
		return null;
	}

	@Override
	public void initializeDatabaseForRepository(RepositoryCreationProperties propertyBean, WizardActionCollection actionCollection)
			throws InvalidRepositoryPropertiesException
	{
		logger.debug("Initializing Azure SQL Database for Repository.");

		// Without admin credentials nothing is created or changed.
		if (propertyBean.getAdminUserAvailable())
		{
			// Each step below checks first and acts only if needed, so rerunning on a partly
			// set-up database performs only the missing steps.
			String repositoryDatabase = propertyBean.getDatabaseName();
			String repositoryUser = propertyBean.getRepositoryUser();

			// Check if the Repository user exists in the Azure SQL database
			if (!isExistingUser(repositoryUser))
			{
				logger.debug("Creating Login for Repository [loginName={}]", repositoryUser);
				actionCollection.addInProgressAction("Creating Repository login " + repositoryUser);
				sqlServerDao.createContainedDatabaseUser(repositoryUser, propertyBean.getRepositoryPassword(), DEFAULT_SCHEMA_NAME);
			}
			else
			{
				logger.debug("Repository Login [{}] already exists", repositoryUser);
			}

			// Is the user on repositories database in db_owner role
			if (!sqlServerDao.isDatabaseRoleMember(repositoryUser, "db_owner"))
			{
				logger.debug("Adding database user to db_owner role [userName={}]", repositoryUser);
				actionCollection.addInProgressAction("Adding Repository user to database owner role");
				sqlServerDao.addDatabaseRoleMember("db_owner", repositoryUser);
			}
			else
			{
				logger.debug("User {} already belong to db_owner role on Current Azure SQL database [databaseName={}]", repositoryUser, repositoryDatabase);
			}

			// The schema is created after the user exists, because the repository user is made its
			// owner.
			if (!sqlServerDao.isSchemaInDatabase(DEFAULT_SCHEMA_NAME))
			{
				logger.debug("Creating Repository schema in database, schemaName={}]", DEFAULT_SCHEMA_NAME);
				actionCollection.addInProgressAction("Creating Repository schema in database");
				sqlServerDao.createDatabaseSchema(DEFAULT_SCHEMA_NAME, repositoryUser);
			}
			else
			{
				logger.debug("Schema {} already exists in {} database,", DEFAULT_SCHEMA_NAME, repositoryDatabase);
			}

			// Runs unconditionally, including for a user just created with this default schema.
			sqlServerDao.setDefaultSchemaForUser(repositoryUser, DEFAULT_SCHEMA_NAME);

		}
	}

	@Override
	public boolean supportsRepositories()
	{
		return true;
	}

	@Override
	protected void validateExistingRepositoryUser(UserValidationResult result, ConnectionProperties adminProperties, String login, String password)
	{
		// The schema ownership is checked for the currently connected user
		String loginToVerify = sqlServerDao.getCurrentUser();

		// Without admin credentials, ensure the schema exists and is owned by the current user
		if (!adminProperties.hasAdminUser())
		{
			// Without admin credentials the schema checks use the connected user from
			// getCurrentUser, not the login argument.
			if (!sqlServerDao.isSchemaInDatabase(DEFAULT_SCHEMA_NAME))
			{
				result.setStatus(UserStatus.INVALID_SCHEMA_DOESNT_EXIST);
				return;
			}

			if (!sqlServerDao.isSchemaInDatabaseForUser(DEFAULT_SCHEMA_NAME, loginToVerify))
			{
				logger.debug("Schema {} is not owned by user {}", DEFAULT_SCHEMA_NAME, loginToVerify);
				result.setStatus(UserStatus.INVALID_USER_SCHEMA);
				return;
			}
		}
		// With admin credentials, ensure the given user exists
		else
		{
			if (!isExistingUser(login))
			{
				result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
				return;
			}
		}

		// Base validation runs only after these Azure-specific checks pass.
		super.validateExistingRepositoryUser(result, adminProperties, login, password);
	}

	protected boolean isContainedDatabaseUser(String login)
	{
		// Requires sqlServerDao to be an AzureSqlDbSetupDaoImpl; any other implementation makes
		// the cast throw ClassCastException.
		return ((AzureSqlDbSetupDaoImpl) sqlServerDao).isContainedDatabaseUser(login);
	}
}
