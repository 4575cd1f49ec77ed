/*
 * Sybase-specific database service: it validates connection properties and monitoring users,
 * prepares an instance for monitoring, and removes the monitoring user and login on
 * unregistration, mostly through SybaseSetupDao. Repository hosting is refused:
 * supportsRepositories and isValidVersionForRepository return false and
 * initializeDatabaseForRepository always throws. initializeDatabaseForMonitoring runs a fixed
 * sequence of login, master database user, role grants and server configuration, reporting each
 * step and any needed restart through the WizardActionCollection and clearing the start-monitor
 * flag when monitoring cannot begin before a restart. Admin validation counts only sa_role
 * membership, while an existing monitoring user on an admin connection needs both sa_role and
 * mon_role.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.wizard.dao.SybaseSetupDao;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.InvalidRepositoryPropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.UnsupportedDatabaseForRepositoryException;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.idc.wizard.services.SybaseService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.monitor.sybase.validation.service.SybaseMonitorValidationService;

public class SybaseServiceImpl extends AbstractDatabaseService implements SybaseService {

	/**
	 * Sybase role names passed to grantRole; SA_ROLE is also reported as the admin role.
	 */
	private static final String MON_ROLE = "mon_role";
	private static final String SA_ROLE = "sa_role";

	private SybaseSetupDao sybaseDao;
	/**
	 * Passed as the last argument of every configure call; it stays true unless the setter changes
	 * it.
	 */
	private boolean ignoreConfigFileBackupOverwriteWarning = true;

	/**
	 * Used only when the connection has no admin user, to list the monitoring requirements the
	 * user lacks.
	 */
	private SybaseMonitorValidationService sybaseMonitorValidationService;

	/**
	 * Sets the Spring JdbcTemplate-compliant object used by this object to execute
	 * Sybase operations.
	 *
	 * @param sybaseDao The Spring JdbcTemplate-compliant object used by this object
	 *                     to execute Sybase operations.
	 */
	public void setSybaseSetupDao(SybaseSetupDao sybaseDao) {
		this.sybaseDao = sybaseDao;
	}

	public void setSybaseMonitorValidationService(final SybaseMonitorValidationService sybaseMonitorValidationService) {
		this.sybaseMonitorValidationService = sybaseMonitorValidationService;
	}

	public void setIgnoreConfigurationFileBackupOverwriteWarning(boolean ignoreConfigFileBackupOverwriteWarning) {
		this.ignoreConfigFileBackupOverwriteWarning = ignoreConfigFileBackupOverwriteWarning;
	}

	@Override
	public DatabaseType getSupportedDatabaseType() {
		return DatabaseType.SYBASE;
	}

	@Override
	public boolean supportsRepositories() {
		return false;
	}

	/**
	 * A port that is empty or that Integer.parseInt rejects, for example "50a0" or a number beyond
	 * int range, fails with INVALID_PORT; the parsed value is discarded, so any int, including 0
	 * or a negative one, passes.
	 */
	@Override
	protected void validateConnectionPropertiesForDatabase(ConnectionProperties connectionProperties) throws InvalidConnectionPropertyException {

		//Validate the port number.
		String portString = connectionProperties.getPort();
		if (StringUtils.isEmpty(portString)) {
			throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is empty");
		}

		try {
			/* The port is often passed in as a string from the wizard and
			 * any errors of converting to an Integer should be hidden. However
			 * in order to validate and catch such errors we'll use parseInt
			 * to see if we hit trouble.
			 */
			Integer.parseInt(portString);
		} catch (NumberFormatException nfe) {
			throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is non-numeric");
		}
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.wizard.services.SybaseService#getMachineName()
	 */

	@Override
	public String getMachineName() {
		return sybaseDao.getMachineName();
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.wizard.services.SybaseService#getSystemDatabase()
	 */

	@Override
	public String getSystemDatabase() {
		return "master";
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.idc.wizard.services.SybaseService#getSystemDatabaseForWizards()
	 */

	@Override
	public String getSystemDatabaseForWizards() {
		return getSystemDatabase();
	}

	@Override
	public boolean isExistingAuthObject(String userName) {
		return isExistingLogin(userName);
	}

	@Override
	public boolean isExistingAuthObject(ConnectionProperties connectionProps, ConnectionProperties adminConnectionProps, String databaseUserName,
									 boolean copyAdminUserDatabases) {
		// Sybase checks logins only, so the connection properties and the copyAdminUserDatabases
		// flag are not used.
		return isExistingLogin(databaseUserName);
	}

	@Override
	public boolean isExistingLogin(String loginName) {
		logger.debug("Sybase Login existence test [login={}]", loginName);
		return this.sybaseDao.isExistingLogin(loginName);
	}
	
	@Override
	public void initializeDatabaseForRepository(RepositoryCreationProperties repositoryProperties,
			WizardActionCollection actionCollection) throws InvalidRepositoryPropertiesException {
		throw new UnsupportedDatabaseForRepositoryException(repositoryProperties);
	}

	@Override
	public boolean isValidVersionForMonitoring(DatabaseVersion version, ConnectionProperties connectionProps) {
		//Versions older than 12.5.0.3 are not supported
		return version.equalsOrGreater(12,5,0,3);
	}

	@Override
	public boolean isValidVersionForRepository(DatabaseVersion version) {
		return false;
	}

	@Override
	public HealthCheckResults runHealthChecks() {
		return null;
	}

	@Override
	public UserValidationResult validateRepositoryUser(ConnectionProperties connectionProps, String repositoryOSUser, String repositoryOSPassword, boolean createOSUser) {
		//should not be called for Sybase
		return null;
	}

	/***
	 * Sybase-specific implementation
	 * @param userValidationResult
	 */
	@Override
	protected void validateNewMonitoringUser(UserValidationResult userValidationResult) {
		// The user is marked VALID only when the length checks pass and a test login can be
		// created and granted sa_role; when the test fails, its exception is attached and no
		// status is set here.
		String newMonitoringUser = userValidationResult.getUser();
		String password = userValidationResult.getPassword();
		logger.debug("Validating new monitoring user [userName={}]", newMonitoringUser);
		if (validateUserNamePasswordLength(userValidationResult, newMonitoringUser, password)) {
			Exception userCreationTestException = validateUserCreation(newMonitoringUser, password);
			if (userCreationTestException == null) {
				userValidationResult.setStatus(UserStatus.VALID);
			} else {
				logger.debug("Error during user creation test", userCreationTestException);
				userValidationResult.setUserCreationException(userCreationTestException);
			}
		}		
	}
	
	@Override
	protected void validateExistingMonitoringUser(ConnectionProperties connectionProps, UserValidationResult userValidationResult){

		// With an admin connection the base checks run first, and then the DAO must report
		// membership in both mon_role and sa_role; failing either overrides whatever status the
		// base check set.
		if (connectionProps.hasAdminUser()) {
			super.validateExistingMonitoringUser(connectionProps, userValidationResult);
			if (!this.sybaseDao.isMonRoleMember() || !this.sybaseDao.isSARoleMember()) {
				userValidationResult.setStatus(UserStatus.INVALID_USER_SYBASE_MISSING_MONITORING_ROLES);
			}
		} else {
			// Each missing requirement is logged as a warning and copied onto the result in a
			// single pass over the stream.
			sybaseMonitorValidationService.validate(connectionProps).getMissingRequirements()
					.stream()
					.peek(missingRequirement -> logger.warn(missingRequirement.getDescription()))
					.forEach(userValidationResult::addMissingRequirement);

			// Status changes only when at least one requirement was added; an empty list leaves
			// the status from earlier checks untouched.
			if (userValidationResult.isMissingRequirements()) {
				userValidationResult.setStatus(UserStatus.INVALID_MONITORING_USER_PERMISSIONS);
			}
		}
	}

	/***
	 * Sybase-specific implementation
	 * @param newMonitoringUser
	 * @param password
	 */
	private Exception validateUserCreation(String newMonitoringUser,  String password) {
		// Returns the first exception from creating the test login or granting it sa_role, or null
		// when both succeed.
		Exception e = null;
		// Lets the finally block drop the test login only when createLogin succeeded, so a failed
		// grant still cleans up, while a failed creation does not try to drop a login that was
		// never made.
		boolean loginCreated = false;
		String userCreationTestLogin = getUserCreationTestUserName(newMonitoringUser);
		logger.debug("Testing user creation [login={}]", userCreationTestLogin);
		try {
			this.sybaseDao.createLogin(userCreationTestLogin, password, "master");
			loginCreated = true;
			logger.debug("Testing role grant [login={}]", userCreationTestLogin);
			this.sybaseDao.grantRole(SA_ROLE, userCreationTestLogin, true);
		} catch (Exception ex) {
			e = ex;
		} 
		finally { //clean up Login if created 
			if (loginCreated) { 
				try  {
					this.sybaseDao.dropLogin(userCreationTestLogin);
				} catch (Exception ex) {
					// A drop failure is only logged, so it never replaces the creation result
					// returned to the caller.
					logger.debug("Error dropping test login [login={}]", userCreationTestLogin, ex);
				}
			}
		}
		return e;
	}

	/***
	 * Sybase-specific implementation
	 * @param monitoredDatabaseRegistrationProperties
	 * @param actionCollection
	 */
	@Override
	public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties monitoredDatabaseRegistrationProperties, WizardActionCollection actionCollection) {
		//first check to see if CyberArk is enabled
		if (credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)) return;
		// Every step below needs the admin user; without one the instance is left unchanged.
		if (monitoredDatabaseRegistrationProperties.getAdminUserAvailable()) {
			logger.debug("Initializing Sybase instance for Monitoring");
			// Read up front because the loopback server step depends on it.
			DatabaseVersion version = getDatabaseVersion();
			// Roles are granted only to a login created in this run, so an existing login keeps
			// its current roles.
			boolean loginCreated = false;
			String loginName = monitoredDatabaseRegistrationProperties.getMonitoringUser();
			logger.debug("Checking for existing login {}", loginName);
			if (!this.sybaseDao.isExistingLogin(loginName)) {
				logger.debug("Login {} does not exist. Creating", loginName);
				actionCollection.addInProgressAction("Creating login for monitoring");
				this.sybaseDao.createLogin(loginName, monitoredDatabaseRegistrationProperties.getMonitoringPassword(), "master");
				loginCreated = true;
			} else {
				logger.debug("Login {} already exists", loginName);
			}
			// The database user in master takes the same name as the login.
			String userName = loginName;
			logger.debug("Checking for existing database user {} in master database", userName);
			if (!this.sybaseDao.isDatabaseUser("master", userName)) {
				logger.debug("Creating monitoring user in master [loginName={}, userName={}]", loginName, userName);
				actionCollection.addInProgressAction("Creating monitoring user in master");
				this.sybaseDao.createDatabaseUser(userName);
			} else {
				logger.debug("User {} already exists in master database", userName);
			}
			if (loginCreated) {
				logger.debug("Granting sa_role and mon_role to monitoring user [loginName={}, userName={}]", loginName, userName);
				actionCollection.addInProgressAction("Granting roles to monitoring user");
				this.sybaseDao.grantRole(SA_ROLE, userName, true);
				this.sybaseDao.grantRole(MON_ROLE, userName, true);
			}
			logger.debug("Checking 'enable cis' parameter");
			// Any value other than 1 is set to 1, a warning asks for a restart, and the
			// start-monitor flag is cleared so monitoring is not started before that restart.
			int enableCis = this.sybaseDao.getConfigurationValue("enable cis");
			if (enableCis !=1) {
				actionCollection.addInProgressAction("Setting enable cis on");
				logger.debug("Setting 'enable cis' parameter to {} [previousValue={}]", 1, enableCis);
				this.sybaseDao.configure("enable cis", 1, ignoreConfigFileBackupOverwriteWarning);
				final String enableCISMessage = 
						"Component Integration Services (CIS) in this instance is not currently enabled."
						+ " This will prevent DPA from monitoring."
						+ " DPA has set CIS to be enabled but a restart is required for this take effect."
						+ " You MUST RESTART the Sybase instance before DPA can begin monitoring.";
				monitoredDatabaseRegistrationProperties.setStartMonitor(false);
				actionCollection.addWarningAction(enableCISMessage);
			}
			// On versions below 15.0.1 a loopback server is also required, and it is added only
			// when absent.
			if (!version.equalsOrGreater(15, 0, 1)) {
				logger.debug("Checking for existing loopback server");
				if (!this.sybaseDao.loopbackServerExists()) {
					logger.debug("Adding loopback server");
					actionCollection.addInProgressAction("Adding loopback server");
					this.sybaseDao.addLoopbackServer();
				} else {
					logger.debug("Loopback server already exists");
				}
			}
			actionCollection.addInProgressAction("Setting configuration parameters");
			logger.debug("Setting configuration parameters: enable monitoring, wait event timing, SQL batch capture");
			// These three parameters are set to 1 on every run, without reading their current
			// values.
			this.sybaseDao.configure("enable monitoring", 1, ignoreConfigFileBackupOverwriteWarning);
			this.sybaseDao.configure("wait event timing", 1, ignoreConfigFileBackupOverwriteWarning);
			this.sybaseDao.configure("SQL batch capture" ,1, ignoreConfigFileBackupOverwriteWarning);
			logger.debug("Retrieving 'max SQL text monitored' configuration parameter");
			// Raised to 4000 only when below it. For example, 0 yields the restart-required
			// message and clears start-monitor, while 2048 only warns that long SQL text will be
			// truncated until a restart; 4000 or more is left alone.
			int maxSQLTextMonitored = this.sybaseDao.getConfigurationValue("max SQL text monitored");
			logger.debug("Configuration parameter 'max SQL text monitored'={}", maxSQLTextMonitored);
			if (maxSQLTextMonitored < 4000) {
				logger.debug("Setting configuration parameter 'max SQL text monitored' to 4000");
				this.sybaseDao.configure("max SQL text monitored", 4000, ignoreConfigFileBackupOverwriteWarning);
				final String restartRequired = " The value will be increased to 4000 when the database is restarted.";
				String sqlTextMessage = "";
				// Only zero clears start-monitor; the restartRequired suffix is appended only in
				// the other branch.
				if (maxSQLTextMonitored == 0) {
					sqlTextMessage = 
						"The configuration parameter 'max SQL text monitored' is set to zero which will prevent DPA from running. " 
						+ " DPA has increased the value to 4000. "
						+ " You MUST RESTART the Sybase database before DPA can begin monitoring.";
					monitoredDatabaseRegistrationProperties.setStartMonitor(false);
				} else {
					sqlTextMessage = 
						"The configuration parameter 'max SQL text monitored' is set to " + maxSQLTextMonitored
						+" which will truncate long SQL text in DPA. "
						+ restartRequired;
				}
				actionCollection.addWarningAction(sqlTextMessage);
			}
		}
	}

	@Override
	public int getMaximumPasswordLength() {
		return 128;
	}

	@Override
	public int getMaximumUserNameLength() {
		return 30;
	}

	@Override
	protected String getAdminRoleName() {
		// See test in isAdminUser()
		return SA_ROLE;
	}

	@Override
	public String getDatabaseIdentifierName() {
		return null;
	}

	/**
	 * Sybase-specific implementation.
	 */
	@Override
	public void validateRepoUserDBPermissions(ConnectionProperties repositoryUserProperties, String user, String password, String requestedAdminRole,
			boolean tryReadOnly, UserValidationResult userValidationResult) {
		//Not used for Sybase
	}

	
	@Override
	public void removeDatabaseMonitoringObjects(MonitoredDatabaseUnregistrationProperties unregisterProperties,
		WizardActionCollection actionCollection) {

		// Runs when either flag is set; no DDL is run for the instance objects here, both object
		// messages are recorded at once, and only the user and login removal touches the server.
		if(unregisterProperties.isRemoveDBObjects() || (unregisterProperties.isRemoveIgniteUser())){
			String msg = "Removing database instance objects and tables.";
			actionCollection.addInProgressAction(msg);
			actionCollection.addInProgressAction("Database instance objects removed.");
			
			// The user and login removed are the ones named by the unregistration connection's
			// user name.
			ConnectionProperties connectionProperties = unregisterProperties.getConnectionProperties();
			if(unregisterProperties.isRemoveIgniteUser()){
				msg = "Removing monitoring user and login [" + connectionProperties.getUserName() + "].";
				actionCollection.addInProgressAction(msg);
				try {
					// The user is dropped before the login, and each drop has its own catch, so a
					// failed user drop still lets the login drop run; a RuntimeException from
					// either becomes a warning, not a failure.
					this.sybaseDao.dropDatabaseUser(connectionProperties.getUserName());
				} catch (RuntimeException e) {
					String warningMsg = "Unable to remove Sybase user [" + connectionProperties.getUserName()
							+ "]. This user might contain non-DPA objects and will need to be removed manually.";
					actionCollection.addWarningAction(warningMsg);
				}
				try {
					this.sybaseDao.dropLogin(connectionProperties.getUserName());
				} catch (RuntimeException e) {
					String warningMsg = "Unable to remove Sybase login [" + connectionProperties.getUserName()
							+ "]. This login might contain non-DPA users and will need to be removed manually.";
					actionCollection.addWarningAction(warningMsg);
				}
				msg = "Monitoring user cleanup completed.";
				actionCollection.addInProgressAction(msg);
			}
		}
	}

	@Override
	public boolean isValidAdminUser(ConnectionProperties connectionProperties, AbstractDatabaseValidationResult databaseValidationResult) {
		// Only sa_role membership of the current connection user counts, and connectionProperties
		// is not consulted; when the role is missing, the result is marked NON_ADMIN_USER as a
		// side effect of the check.
		boolean validAdmin = isAdminUser();
		if (!validAdmin) {
			databaseValidationResult.setStatus(DatabaseStatus.NON_ADMIN_USER);
		}
		return validAdmin;
	}

	private boolean isAdminUser() {
		logger.debug("Sybase SA Role test [current user]");
		return this.sybaseDao.isSARoleMember();
	}


}
