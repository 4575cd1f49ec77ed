package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.AgListener;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.deadlock.DeadlockUtils;
import com.zaltadex.idc.database.service.deadlock.ExtendedEventsSessionState;
import com.zaltadex.idc.database.service.deadlock.dao.SQLServerDeadlockDao;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.idc.wizard.dao.BaseSQLServerSetupDao;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.services.SQLServerService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;

import java.util.List;

import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Base for SQL Server wizard services. It adds SQL Server limits, monitoring-user checks and
 * cleanup helpers; subclasses supply the privilege and user-creation checks.
 */
public abstract class AbstractBaseSqlServerService extends AbstractDatabaseService implements SQLServerService {

	private static final int MAX_DATABASE_NAME_LENGTH = 128;
	private static final int MAX_USERNAME_LENGTH = 128;
	private static final int MAX_PASSWORD_LENGTH = 128;

	protected BaseSQLServerSetupDao sqlServerDao;
	protected SQLServerDeadlockDao sqlServerDeadlockDao;
	protected IgniteParameterService parameterService;

	public void setSqlServerSetupDao(BaseSQLServerSetupDao setupDao) {
		this.sqlServerDao = setupDao;
	}

	public void setSqlServerDeadlockDao(SQLServerDeadlockDao deadlockDao) {
		this.sqlServerDeadlockDao = deadlockDao;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Override
	public String getSQLServerName() {
		return sqlServerDao.getServerName();
	}

	@Override
	protected void validateConnectionPropertiesForDatabase(ConnectionProperties properties)
			throws InvalidConnectionPropertyException {
		// An empty or missing port is accepted so the connection falls back to its default; only a
		// port that is present but not an integer is rejected.
		if (!StringUtils.isEmpty(properties.getPort())) {
			try {
				// The parsed value is discarded, so a value such as "-1" or "99999" passes; only a
				// non-numeric string fails.
				Integer.parseInt(properties.getPort());
			} catch (NumberFormatException ex) {
				throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is non-numeric");
			}
		}
	}

	@Override
	public int getMaximumDatabaseNameLength() {
		return MAX_DATABASE_NAME_LENGTH;
	}

	@Override
	public String getMachineName() {
		return sqlServerDao.getMachineName();
	}

	@Override
	public List<AgListener> getAGListenerList(AbstractWizardPropertyBean bean){
		return sqlServerDao.getAgListenerList(bean);
	}

	@Override
	public String getSystemDatabaseForWizards() {
		return getSystemDatabase();
	}

	@Override
	public boolean isExistingUser(String userName) {
		return sqlServerDao.isExistingUser(userName);
	}

	@Override
	public boolean isValidAdminUser(ConnectionProperties properties, AbstractDatabaseValidationResult validationResult) {
		// Only the privilege check decides the outcome. The properties argument is not consulted,
		// and the status is set only on failure.
		if (!hasPrivilegedRole()) {
			validationResult.setStatus(getNotPrivilegedUserStatus());
			logger.trace("The user is not an privileged user.");
			return false;
		}
		return true;
	}

	@Override
	public boolean isServerWindowsAuthenticationOnly() {
		return sqlServerDao.isServerWindowsAuthenticationOnly();
	}

	@Override
	protected void validateNewMonitoringUser(UserValidationResult result) {
		logger.debug("Validating new monitoring user [{}]", result.getUser());

		// Check if the server is windows authentication only.  If so, a
		// new monitoring user cannot be created
		if (sqlServerDao.isServerWindowsAuthenticationOnly()) {
			logger.debug("New monitoring user not allowed - Server is Windows Authentication only");
			result.setStatus(UserStatus.INVALID_EXISTING_USER_REQUIRED);
			return;
		}

		// Check if the user name and password are too long for the database
		String userName = result.getUser();
		String password = result.getPassword();
		// validateUserNamePasswordLength sets the failure status itself, so this method just
		// stops.
		if (!validateUserNamePasswordLength(result, userName, password)) {
			return;
		}

		// All is well if the user can be created
		Exception ex = validateUserCreation(userName, password);
		// A null exception means the test creation succeeded. Any other value leaves the status
		// unchanged and records the exception for the caller.
		if (ex == null) {
			result.setStatus(UserStatus.VALID);
			return;
		}

		// Required permissions are missing
		logger.debug("User creation test failed: {}", ex.getMessage());
		result.setUserCreationException(ex);
	}

	@Override
	public int getMaximumPasswordLength() {
		return MAX_PASSWORD_LENGTH;
	}

	@Override
	public int getMaximumUserNameLength() {
		return MAX_USERNAME_LENGTH;
	}

	@Override
	public String getDatabaseIdentifierName() {
		return sqlServerDao.getServerName();
	}

	/**
	 * Validates that the user can be created.
	 *
	 * @param username The user name.
	 * @param password The password.
	 * @return Null if successful; otherwise, the resulting exception.
	 */
	protected abstract Exception validateUserCreation(String username, String password);

	protected abstract DatabaseStatus getNotPrivilegedUserStatus();

	protected abstract boolean hasPrivilegedRole();

	/*************************************************************************
	 * Cleanup Methods
	 *************************************************************************/

	/**
	 * Determines if the database has an Extended Events session with the DPA
	 * default session name, and if so, drops it. If the database version
	 * does not support extended events sessions, then we simply return the
	 * DPA default session name. Returns the DPA default session name.
	 */
	protected String removeExtendedEventsSessionIfApplicable(DatabaseType databaseType, DatabaseVersion databaseVersion) {
		// The session name is always the default parameter value, even when the version does not
		// support Extended Events and nothing is dropped.
		String sessionName = Parameter.DEADLOCK_POLL_SQL_SERVER_SESSION_NAME.getDefaultValue();
		if (DeadlockUtils.isSupportedVersion(databaseVersion)) {
			// Check the session state
			ExtendedEventsSessionState state = sqlServerDeadlockDao.getExtendedEventsSessionState(sessionName, databaseType, null);
			// The session is dropped only when it exists and is still configured as the default
			// deadlock poll session. A customised session with the same name is left alone.
			if (state.sessionExists() && state.isDeadlockPollDefault(sessionName)) {
				sqlServerDeadlockDao.dropExtendedEventsSession(sessionName, databaseType);
			}
		}
		return sessionName;
	}

	/**
	 * Removes the monitoring user from the databases
	 */
	protected void removeMonUser(ConnectionProperties connectionProps, DatabaseVersion version) {

		// The user is dropped from the system database and from msdb, in that order. Each drop is
		// guarded by its own existence check, so a user present in only one database is still
		// removed there.
		if (sqlServerDao.isExistingUser(getSystemDatabase(), connectionProps.getUserName())) {
			// drop the monitoring user
			sqlServerDao.dropDatabaseUser(getSystemDatabase(), connectionProps.getUserName(), getSystemDatabase(), version);
		}

		if (sqlServerDao.isExistingUser("msdb", connectionProps.getUserName())) {
			// drop the monitoring user
			sqlServerDao.dropDatabaseUser("msdb", connectionProps.getUserName(),
				getSystemDatabase(), version);
		}

	}

	/**
	 * @return The default DPA session name.
	 */
	protected String getDPADefaultSessionName() {
		return Parameter.DEADLOCK_POLL_SQL_SERVER_SESSION_NAME.getDefaultValue();
	}

	/*************************************************************************
	 * Expanding DS Methods
	 *************************************************************************/

	@Override
	public boolean isDatabaseEmpty() {
		Integer userTables = sqlServerDao.getNumberOfUserTablesInDatbase();
		// Zero or fewer user tables counts as empty. A null count would throw here.
		return userTables.intValue() <= 0;
	}

	/**
	 * Checks a Login to see if it exists and if we can connect to the database with those credentials.
	 * Sets the UserStatus on the result according to the state of the Login.
	 */
	protected void validateExistingRepositoryUser(UserValidationResult result, ConnectionProperties clonedProperties, String userName, String password) {
		logger.debug("Validating Existing Login for Repository [loginName={}]", userName);
		SingleConnectionDataSource dataSource = null;
		ConnectionProperties properties = null;
		try {
			logger.debug("Connecting to database with Repository Login credentials");
			// A copy is made so the caller's properties keep their own credentials and database
			// name.
			properties = clonedProperties.cloneProperties();
			properties.setCredentialsSupplier(() -> new CredentialsImpl(userName, password));
			// For Azure SQL Database the configured database name is kept; every other type
			// connects without a database name.
			if (clonedProperties.getDatabaseType() != DatabaseType.AZURESQLDB) {
				properties.setDatabaseName(null);
			}

			// This uses a 120 second socket timeout, and the connection is bound to the thread
			// until closeDataSource in the finally block clears it.
			dataSource = getDataSource(properties, 120);
			// A successful connection is enough to mark the login valid; no further query is run.
			result.setStatus(UserStatus.VALID);

		} catch (CredentialsException ex) {
			result.setStatus(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
			result.setCredentialsException(ex);
		} catch (DatabaseConnectionException ex) {
			// If the user cannot login.
			if (ex.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER) {
				logger.debug("Connection failed with credentials supplied for Repository user");
				result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
			} else {
				logger.debug("Connection failed not due to login", ex);
				result.setConnectionException(ex);
			}
		} finally {
			// This runs even when getDataSource threw, so any thread-bound datasource is cleared.
			// Null properties or a null datasource are tolerated.
			closeDataSource(properties, dataSource);
		}

	}

	/**
	 * Loads the Create Repository User file and replaces the carriage return line feed with a line feed.
	 *
	 * @param fullFileName the full file name.
	 * @return the sql string
	 */
	protected String loadCreateUserScript(String fullFileName) {
		// Every CRLF pair becomes a single LF so the script has uniform line endings. A lone CR is
		// left as is.
		return FileUtils.getFileContents(fullFileName).replaceAll(StringUtils.getCarriageReturnLineFeed(), StringUtils.getLineFeed());
	}

	@Override
	public boolean isDatabaseWritable() {
		String updateBility = sqlServerDao.getGetCurrentDatabaseProperty("Updateability");

		// A null or empty property counts as not writable. The comparison ignores case, so
		// "READ_WRITE" passes.
		return !StringUtils.isEmpty(updateBility) && "read_write".equals(updateBility.toLowerCase());
	}

	protected SqlServerEngineEdition getDatabaseEngineEdition() {
		return sqlServerDao.getDatabaseEngineEdition();
	}
}
