/*
 * Supplies the Oracle-specific steps of the setup wizard: checking connection properties, SYS
 * access, users, tablespaces and admin rights, creating the repository user, registering a
 * monitored instance, and removing what registration created. Most checks and changes go to the
 * setup and tablespace DAOs, while the parameter service, the information service and the health
 * check answer the remaining calls. Registration runs in a fixed order. The monitoring user is
 * created and granted privileges, then views over X$ tables are built either on a SYS connection
 * or through the UTL_CON package with a freshly generated key, and then synonyms are created as
 * the monitoring user. Amazon RDS instances take a separate path at each of these steps. The
 * synonym map and privilege sets held as fields are shared by registration and removal.
 */
package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.database.service.information.OracleInformationService;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.idc.wizard.dao.OracleSetupDao;
import com.zaltadex.idc.wizard.dao.OracleTablespaceDao;
import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.TablespaceTestResult;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.domain.oracle.OracleInstanceCollection;
import com.zaltadex.idc.wizard.domain.oracle.OracleManualStepsTestResult;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.idc.wizard.domain.oracle.SYSConnectionStatus;
import com.zaltadex.idc.wizard.domain.oracle.TablespaceStatus;
import com.zaltadex.idc.wizard.healthcheck.DatabaseHealthCheck;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.idc.wizard.services.OracleService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.jdbc.exceptions.RepositoryConnectionException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.utils.ValueTransformer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsImpl;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.repository.validation.oracle.domain.OracleUserPrivilegeRequirements;
import com.telletix.dpa.repository.validation.oracle.service.OracleRepositoryValidationService;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Implementation of {@link OracleService}.
 *
 */
public class OracleServiceImpl extends AbstractDatabaseService implements OracleService
{
    /**
     * RDSADMIN is looked up both as a user name and as the owner of the RDSADMIN_UTIL package.
     * Finding either one makes validateRepointDirection and isValidAdminUser treat the instance as
     * Amazon RDS.
     */
    private static final String ORACLE_AMAZONRDS_ADMINUSER_STR = "RDSADMIN";
    private static final String ORACLE_RDSADMINUTIL_PACKAGE_STR = "RDSADMIN_UTIL";

	/**
	 * Multiplier applied to the computed extent space in getRequiredFreeSpace; 1.5 asks for half
	 * again as much space as the extents strictly need.
	 */
	private static final float FACTOR_OF_SAFETY = 1.5f;
	/**
	 * Object counts passed to getRequiredFreeSpace: 40 for a repository tablespace
	 * (validateTablespaces) and 38 for a monitored-database tablespace (validateTablespace).
	 */
	private static final int NUMBER_OF_REPOSITORY_OBJECTS = 40;
	private static final int NUMBER_OF_MONITORED_DATABASE_OBJECTS = 38;

	// Random source for the UTL_CON package key
	private static final SecureRandom PACKAGE_KEY_RANDOM = new SecureRandom();

	/**
	 * The collaborators below are injected through setters and used without null checks, except
	 * parameterService in allowMultitenantDatabase.
	 */
	private OracleTablespaceDao tablespaceDao;
	private OracleSetupDao oracleDao;
	private DatabaseHealthCheck oracleHealthCheck;
	private OracleInformationService oracleInformationService;
	private IgniteParameterService parameterService;
	
	/**
	 * Maps each synonym created for the monitoring user to the SYS view it points at. The keys
	 * also name the objects searched for and dropped when monitoring objects are removed. Map.of
	 * makes the map immutable, so callers copy the keys before adding to them.
	 */
	private final Map<String, String> requiredSynonyms = Map.of(
			"x$ksuse", "sys.x_$ksuse", 
			"x$kglna1", "sys.x_$kglna1",
			"x$ksusecst", "sys.x_$ksusecst",
			"x$kcccf", "sys.x_$kcccf", 
			"x$kglcursor", "sys.x_$kglcursor",
			"x$kcfio", "sys.x_$kcfio",
			"x$kcftio", "sys.x_$kcftio"
		);
	
	/**
	 * System privileges granted to the monitoring user. initializeMonitoringUser copies this set
	 * before adding version- and RDS-specific entries, so registration leaves the field unchanged.
	 * The getter returns the live set, not a copy.
	 */
	private final Set<String> requiredSysPrivileges = new HashSet<>(
			Set.of(
					"create session",
					"create synonym",
					"create table",
					"unlimited tablespace",
					"create sequence"));
	
	/**
	 * Objects the monitoring user receives SELECT on; "select on " is prefixed to each entry when
	 * grants are built. The x_$ views are named without an owner, while the two v_$ views carry
	 * sys.
	 */
	private final Set<String> requireSelectTabPrivileges = new HashSet<>(
			Set.of(
				"x_$kglna1",
				"x_$ksuse",
				"x_$ksusecst",
				"x_$kcccf",
				"x_$kglcursor",
				"x_$kcfio",
				"x_$kcftio",
				"sys.v_$parameter",
				"sys.v_$instance"
				));
	
	/**
	 * Read only by isValidAdminUser, to get the repository user's missing privileges when a
	 * repository is being created.
	 */
	private OracleRepositoryValidationService oracleRepositoryValidationService;
	public void setOracleRepositoryValidationService(final OracleRepositoryValidationService oracleRepositoryValidationService) {
		this.oracleRepositoryValidationService = oracleRepositoryValidationService;
	}

	/**
	 * @param oracleHealthCheck the oracleHealthCheck to set
	 */
	public void setOracleHealthCheck(DatabaseHealthCheck oracleHealthCheck) {
		this.oracleHealthCheck = oracleHealthCheck;
	}

	/**
	 * @param oracleDao the oracleDao to set
	 */
	public void setOracleSetupDao(OracleSetupDao oracleDao) {
		this.oracleDao = oracleDao;
	}

	/**
	 * @param tablespaceDao the tablespaceDao to set
	 */
	public void setOracleTablespaceDao(OracleTablespaceDao tablespaceDao) {
		this.tablespaceDao = tablespaceDao;
	}

	/**
	 * @param parameterService the parameterService to set
	 */
	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	/**
	 * @param oracleInformationService the oracleInformationService to set
	 */
	public void setOracleInformationService(OracleInformationService oracleInformationService) {
		this.oracleInformationService = oracleInformationService;
	}

	/**
	 * @param credentialsService the credentialsService to set
	 */
	public void setCredentialsService(CredentialsService credentialsService) {
		this.credentialsService = credentialsService;
	}

	/**
	 * @return the required synonyms.
	 */
	public Map<String, String> getRequiredSynonyms() {
		return requiredSynonyms;
	}

	/**
	 * @return the required system permissions.
	 */
	public Set<String> getRequiredPrivileges() {
		return requiredSysPrivileges;
	}

	/**
	 * 
	 * @return the required select tab privileges.
	 */
	public Set<String> getRequireSelectTabPrivileges() {
		return requireSelectTabPrivileges;
	}

	@Override
	public DatabaseType getSupportedDatabaseType()
	{
		return DatabaseType.ORACLE;
	}

	@Override
	public boolean supportsRepositories()
	{
		return true;
	}

	/**
	 * Decides how a SYS connection could be made from two instance parameters. Examples: on
	 * version 8, O7_DICTIONARY_ACCESSIBILITY=TRUE gives CAN_CONNECT_WITHOUT_SYSDBA. On version 10,
	 * REMOTE_LOGIN_PASSWORDFILE=EXCLUSIVE gives CAN_CONNECT_REQUIRES_SYSDBA whatever the
	 * dictionary flag is, while NONE with a dictionary value of FALSE gives CANNOT_CONNECT.
	 */
	@Override
	public SYSConnectionStatus getSYSConnectionStatus(AbstractWizardPropertyBean bean)
	{
		// Amazon RDS returns CANNOT_CONNECT before any parameter is queried, so the DAO is not
		// called at all.
		if(bean.isAmazonRDS())
		{
			return SYSConnectionStatus.CANNOT_CONNECT;
		}
		DatabaseVersion databaseVersion = bean.getDatabaseVersion();
		logger.debug("Checking for SYS access through [O7_DICTIONARY_ACCESSIBILITY] and [REMOTE_LOGIN_PASSWORDFILE] parameters [oracleVersion={}]", databaseVersion.getVersionString());

		String parameterValue = oracleDao.getParameterValue("O7_DICTIONARY_ACCESSIBILITY");
		logger.debug("[O7_DICTIONARY_ACESSIBILITY]={}", parameterValue);

		// The comparison is exact and case-sensitive, so a null value or a lower-case "true"
		// counts as not accessible.
		boolean dictionaryAccessible = "TRUE".equals(parameterValue);

		SYSConnectionStatus status;

		// Version 8 decides on the dictionary flag alone. REMOTE_LOGIN_PASSWORDFILE is read only
		// for other versions.
		if (databaseVersion.getMajorVersionNumber() == 8)
		{
			if (dictionaryAccessible)
			{
				status = SYSConnectionStatus.CAN_CONNECT_WITHOUT_SYSDBA;
			} else
			{
				status = SYSConnectionStatus.CANNOT_CONNECT;
			}
		} else
		{
			String remoteLoginPasswordFile = oracleDao.getParameterValue("REMOTE_LOGIN_PASSWORDFILE");
			logger.debug("[REMOTE_LOGIN_PASSWORDFILE]={}", remoteLoginPasswordFile);

			// A password-file setting takes precedence over the dictionary flag. A null value is
			// handled the same way as NONE and falls through to the dictionary check.
			if (remoteLoginPasswordFile != null && !remoteLoginPasswordFile.equals("NONE"))
			{
				status = SYSConnectionStatus.CAN_CONNECT_REQUIRES_SYSDBA;
			} else if (dictionaryAccessible)
			{
				status = SYSConnectionStatus.CAN_CONNECT_WITHOUT_SYSDBA;
			} else
			{
				status = SYSConnectionStatus.CANNOT_CONNECT;
			}
		}
		logger.debug("SYS connection status: {}", status);
		return status;
	}

	/**
	 * Any failure while reading global instances is logged as a warning and replaced by an empty
	 * collection, so callers never see the exception.
	 */
	@Override
	public OracleInstanceCollection getOracleInstanceCollection()
	{
		try {
			return oracleDao.getGlobalInstances();
		} catch (Exception ex) {
			logger.warn("Error retrieving global instances", ex);
			return new OracleInstanceCollection();
		}
	}

	@Override
	protected void validateConnectionPropertiesForDatabase(ConnectionProperties connectionProperties)
			throws InvalidConnectionPropertyException
	{
		// Host, port and service are only required when no Oracle connection string is given.
		if(StringUtils.isEmpty(connectionProperties.getOracleConnectionString()))
		{
			// Checks run in the order host, port, service, and the first failure is thrown, so
			// only one problem is reported per call.
			String str = connectionProperties.getHost();
			if (StringUtils.isEmpty(str))
			{
				throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_HOST, "host", "Host name is empty");
			}

			str = connectionProperties.getPort();
			if (StringUtils.isEmpty(str))
			{
				throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is empty");
			}

			try
			{
				// The parsed value is discarded. This only rejects text that is not a valid int,
				// such as "15a1" or a number beyond the int range.
				Integer.parseInt(str);
			} catch (NumberFormatException ex)
			{
				throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_PORT, "port", "Port is non-numeric");
			}

			// Either a service name or a SID is enough; the check fails only when both are empty.
			if (StringUtils.isEmpty(connectionProperties.getServiceName())
					&& StringUtils.isEmpty(connectionProperties.getOracleSID()))
			{
				throw new InvalidConnectionPropertyException(ConnectionFailureReason.INVALID_SERVICE, "service name", "Service Name/SID is empty");
			}
		}
	}

	@Override
	public boolean isExistingAuthObject(String username)
	{
		return isExistingUser(username);
	}

	/**
	 * The old and new connection properties and the registration flag are ignored; the answer is
	 * the plain user lookup.
	 */
	@Override
	public boolean isExistingAuthObject(ConnectionProperties connectionProperties, ConnectionProperties oldConnectionProperties,
			String username, boolean alreadyRegistered)
	{
		return isExistingAuthObject(username);
	}

	@Override
	public boolean isExistingUser(String username)
	{
		return oracleDao.isExistingUser(username);
	}

	/**
	 * Machine name and database information come from the information service rather than from the
	 * setup DAO.
	 */
	@Override
	public String getMachineName()
	{
		return oracleInformationService.getMachineName();
	}

	@Override
	public DatabaseInformation getDatabaseInformation(DatabaseVersion databaseVersion)
	{
		return oracleInformationService.getDatabaseInformation(databaseVersion);
	}

	@Override
    public void updateDatabaseInformationParameters(final IgniteParameterService parameterService, final Integer databaseEntityId, final DatabaseInformation databaseInformation) {
        oracleInformationService.updateDatabaseInformationParameters(parameterService, databaseEntityId, databaseInformation);
    }

    @Override
	public String[] getInstanceInformation()
	{
		return oracleDao.getInstanceInformation();
	}

	/**
	 * No system database is defined for Oracle here, so null is returned and the wizard variant
	 * passes it through.
	 */
	@Override
	public String getSystemDatabase()
	{
		return null;
	}

	@Override
	public String getSystemDatabaseForWizards()
	{
		return getSystemDatabase();
	}

	@Override
	public int getMaximumUserNameLength() {
		return 30;
	}

	@Override
	public int getMaximumPasswordLength() {
		return 30;
	}

	/**
	 * Validates the creation of a user and deletes if the user is created.
	 *
	 * @param username the user name
	 * @param password the password
	 * @param tablespace the default tablespace
	 * @param tempTablespace the temporary tablespace
	 * @return null if validation succeeds, otherwise the exception
	 */
	private Exception validateUserCreation(String username, String password, String tablespace, String tempTablespace)
	{
		// Creates a throwaway user under a name derived from the requested one, so the test never
		// takes the real name. The name comes from the inherited getUserCreationTestUserName.
		String testUser = getUserCreationTestUserName(username);
		logger.debug("Testing user creation [user={}]", testUser);
		try
		{
			oracleDao.createUser(testUser, password, tablespace, tempTablespace);
			logger.debug("User creation test passed");

			try
			{
				logger.debug("Dropping test user");
				// The second argument is false here, while removeIgniteUser passes true when it
				// drops the real monitoring user.
				oracleDao.dropUser(testUser, false);
			} catch (Exception ex)
			{
				// A failed drop still leads to a null return, so validation passes even if the
				// test user is left in the database.
				logger.debug("Error dropping test user [user={}]: ", testUser, ex);
				// Allow this error to be non-fatal
			}

			return null;
		} catch (Exception ex)
		{
			String errorMessage = ex.getMessage();
			// Three conditions must all hold: a message is present, both tablespaces are null, and
			// the text contains ORA-00604. When a tablespace was given explicitly, the same error
			// is returned as a failure.
			if (errorMessage != null && tablespace == null && tempTablespace == null
					&& errorMessage.contains("ORA-00604"))
			{
				// ORA-00604 without given tablespaces is taken as an absence of default tablespaces.
				// Consider the validation successful.

				logger.warn("Could not test user creation due to absence of default tablespaces [error={}]", errorMessage);
				return null;
			}

			return ex;
		}
	}

	/**
	 * The status comes from comparing the newUser flag with whether the user exists. New and
	 * existing gives INVALID_USER_EXISTS, and existing but missing gives
	 * INVALID_USER_DOES_NOT_EXIST. New and missing runs the length and creation tests, and
	 * existing and present inspects the schema.
	 */
	@Override
	public UserValidationResult validateRepositoryUser(ConnectionProperties connectionProperties,
			String username, String password, boolean newUser)
	{
		UserValidationResult result = new UserValidationResult(username, password, newUser);
		boolean userExists = oracleDao.isExistingUser(username);
		logger.debug("Repository user {} exists: {}", username, userExists);
		if (newUser)
		{
			if (userExists)
			{
				logger.debug("Repository user validation failed - User specified as new");
				result.setStatus(UserStatus.INVALID_USER_EXISTS);
			} else
			{
				// When the length check fails, that check is responsible for the result, so no
				// status is set in this branch.
				if (validateUserNamePasswordLength(result, username, password))
				{
					Exception ex = validateUserCreation(username, password, null, null);
					if (ex == null)
					{
						result.setStatus(UserStatus.VALID);
					} else
					{
						// On a creation failure only the exception is recorded; the status stays
						// as the result was constructed.
						logger.debug("Error during user creation test", ex);
						result.setUserCreationException(ex);
					}
				}
			}
		} else
		{
			if (userExists)
			{
				validateExistingUserForRepository(result, connectionProperties, username, password);
			} else
			{
				logger.debug("Repository user validation failed - User specified as existing");
				result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
			}
		}

		return result;
	}

	/**
	 * Connects as the candidate user and classifies the schema by its CONPRM table. If the table
	 * is absent, an empty schema is VALID and a schema holding other objects is rejected. If the
	 * table is present, its repository version decides.
	 */
	private void validateExistingUserForRepository(UserValidationResult result,
			ConnectionProperties connectionProperties, String username, String password)
	{
		logger.debug("Validating existing Repository user [user={}]", username);
		SingleConnectionDataSource dataSource = null;
		try
		{
			logger.debug("Testing connection to database as Repository user {}", username);
			// The properties are cloned so the candidate user's credentials do not replace those
			// in the caller's connection properties.
			ConnectionProperties userConnectionProperties = connectionProperties.cloneProperties();
			userConnectionProperties.setCredentialsSupplier(() -> new CredentialsImpl(username, password));
			dataSource = getDataSource(userConnectionProperties, 120);
			if (oracleDao.getTableExists("CONPRM"))
			{
				logger.debug("User schema contains CONPRM table");
				int conprmVersion = oracleDao.getRepositoryVersion();
				// A version of 0 means the table exists without a recorded version, and the schema
				// is accepted as reusable.
				if (conprmVersion == 0)
				{
					logger.debug("CONPRM table in user schema has no Repository version");
					result.setStatus(UserStatus.VALID);
				}
				else if (conprmVersion == 101000)
				{
					// 101000 is the version the log lines call supported. Lower values get the
					// OLDER status and higher values the NEWER status below; for example, 100500
					// is OLDER.
					logger.debug("CONPRM table in user schema has current Repository version");
					String status = oracleDao.getRepositoryCreationStatus();
					// Any creation status other than null or STARTED, not only COMPLETED, marks
					// the schema as holding a full repository.
					if (status == null || status.equals("STARTED"))
					{
						// If creation status is null or started, then assume the Repository creation
						// procedure was interrupted. We will allow Repository creation to finish
						// in this case.
						logger.debug("CONPRM table in user schema has creation status of STARTED or null");
						result.setStatus(UserStatus.VALID);
					} else
					{
						// We will consider a Repository to exist once the creation status has
						// been changed to COMPLETED
						logger.debug("CONPRM table in user schema has creation status of COMPLETED");
						result.setStatus(UserStatus.INVALID_SCHEMA_HAS_FULL_REPOSITORY);
					}
				} else if (conprmVersion < 101000)
				{
					logger.debug("CONPRM table in user schema has older Repository version [conprmVersion={}, supportedVersion={}]", conprmVersion, 101000);
					result.setStatus(UserStatus.INVALID_SCHEMA_HAS_OLDER_VERSION);
				} else
				{
					logger.debug("CONPRM table in user schema has newer Repository version [conprmVersion={}, supportedVersion={}]", conprmVersion, 101000);
					result.setStatus(UserStatus.INVALID_SCHEMA_HAS_NEWER_VERSION);
				}
			} else
			{
				logger.debug("User schema does not contain CONPRM table");
				if (oracleDao.getUserSchemaIsEmpty())
				{
					logger.debug("User schema is empty");
					result.setStatus(UserStatus.VALID);
				} else
				{
					logger.debug("User schema contains non-Ignite objects");
					result.setStatus(UserStatus.INVALID_SCHEMA_HAS_NONIGNITE_OBJECTS);
				}
			}
		} catch(CredentialsException ex2)
		{
			result.setStatus(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
			result.setCredentialsException(ex2);
		} catch (DatabaseConnectionException ex1)
		{
			logger.debug("Connection test as Repository user failed", ex1);

			// Only an invalid-user failure maps to a status. Other connection failures are stored
			// as the exception, and the status is left untouched.
			if (ex1.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER)
			{
				result.setStatus(UserStatus.INVALID_USER_DOES_NOT_EXIST);
			} else
			{
				result.setConnectionException(ex1);
			}
		}
		finally
		{
			// Runs on every path, including both catch branches, and receives null if the data
			// source was never opened.
			closeDataSource(connectionProperties, dataSource);
		}
	}

	/**
	 * Tests creating the new monitoring user, using either the database defaults or the
	 * tablespaces chosen in the result, depending on the repository parameter.
	 */
	@Override
	protected void validateNewMonitoringUser(UserValidationResult result)
	{
		String username = result.getUser();
		String password = result.getPassword();
		if (validateUserNamePasswordLength(result, username, password))
		{
			Exception ex;
			if (getOracleRegDbUseDefaultTablespacesParam())
			{
				ex = validateUserCreation(username, password, null, null);
			} else
			{
				ex = validateUserCreation(username, password, result.getOracleTablespace(),
						result.getOracleTempTablespace());
			}

			if (ex == null)
			{
				result.setStatus(UserStatus.VALID);
			} else
			{
				logger.debug("User creation test failed", ex);
				result.setUserCreationException(ex);
			}
		}
	}

	/**
	 * Reads the repository parameter, falls back to its declared default when the value is empty,
	 * and returns false if both are empty; otherwise it returns the value's boolean form.
	 */
	@Override
	public boolean getOracleRegDbUseDefaultTablespacesParam()
	{
		ParameterValue parameterValue = parameterService
				.getRepositoryParameterValue(Parameter.ORACLE_REG_DB_USE_DEFAULT_TABLESPACES);
		if (parameterValue.isEmpty())
		{
			String defaultValue = Parameter.ORACLE_REG_DB_USE_DEFAULT_TABLESPACES.getDefaultValue();
			if (defaultValue != null)
			{
				logger.trace("The parameter value will be set to the default value of [{}].", defaultValue);
				parameterValue = new ParameterValue(defaultValue);
			}
		}

		return !parameterValue.isEmpty() && parameterValue.getBoolean();
	}

	/**
	 * Repositories need at least version 8.1.7.
	 */
	@Override
	public boolean isValidVersionForRepository(DatabaseVersion databaseVersion)
	{
		return databaseVersion.equalsOrGreater(8, 1, 7);
	}

	/**
	 * Monitoring needs 8.1 on a self-managed instance but 11.2 on Amazon RDS; for example, 10.2
	 * passes only when the instance is not RDS.
	 */
	@Override
	public boolean isValidVersionForMonitoring(DatabaseVersion databaseVersion, ConnectionProperties connectionProperties)
	{
		 boolean valid;
		 if (!connectionProperties.isAmazonRDS())
		 {
			 valid = databaseVersion.equalsOrGreater(8, 1);
		 }
		 else
		 {
			 valid = databaseVersion.equalsOrGreater(11, 2);
		 }
		 return valid;
	}

	@Override
	public HealthCheckResults runHealthChecks()
	{
		logger.debug("Running database health checks on Oracle database");

		return oracleHealthCheck.runChecks();
	}

	/**
	 * Without a user, both default names are null, so each list falls back to the lookup rules in
	 * getPermanentTablespaces and getTemporaryTablespaces. With a user, the DAO's array gives the
	 * permanent name at index 0 and the temporary name at index 1.
	 */
	@Override
	public OracleTablespaces getTablespaces(String username)
	{
		String[] tablespaceNames = new String[]
		{ null, null};

		if (username != null)
		{
			tablespaceNames = tablespaceDao.getTablespacesForUser(username);
		}

		List<OracleTablespace> permTablespaces = getPermanentTablespaces(tablespaceNames[0]);
		List<OracleTemporaryTablespace> tempTablespaces = getTemporaryTablespaces(tablespaceNames[1]);

		return new OracleTablespaces(permTablespaces, tempTablespaces);
	}

	/**
	 * Gets the default permanent and temporary tablespace on the database service.
	 *
	 * @return the default tablespaces
	 */
	@Override
	public OracleTablespaces getDefaultTablespaces()
	{
		// Retrieve default tablespaces and create OracleTablespace objects
		String tablespaceName = tablespaceDao.getDefaultPermanentTablespaceDatabaseProperty();
		// When the database property is empty, the object is labelled "Default Tablespace" instead
		// of a real name. Both objects are flagged as defaults either way.
		OracleTablespace permTablespace;
		if (StringUtils.isNotEmpty(tablespaceName))
		{
			permTablespace = new OracleTablespace(tablespaceName);
		} else
		{
			permTablespace = new OracleTablespace("Default Tablespace");
		}

		tablespaceName = tablespaceDao.getDefaultTemporaryTablespaceDatabaseProperty();
		OracleTemporaryTablespace tempTablespace;
		if (StringUtils.isNotEmpty(tablespaceName))
		{
			tempTablespace = new OracleTemporaryTablespace(tablespaceName);
		} else
		{
			tempTablespace = new OracleTemporaryTablespace("Default Tablespace");
		}

		// Indicate these are the default tablespaces
		permTablespace.setIsDefaultTablespace(true);
		tempTablespace.setIsDefaultTablespace(true);

		return new OracleTablespaces(permTablespace, tempTablespace);
	}

	/**
	 * Lists all permanent tablespaces and flags one of them as the one to use by default: the
	 * named one if found, else USERS, else TOOLS, else none.
	 */
	@Override
	public List<OracleTablespace> getPermanentTablespaces(String defaultTablespaceName)
	{
		logger.debug("Retrieving permanent tablespaces");

		ParameterValue parameterValue;
		try
		{
			// The parameter decides whether the DAO reads free space. If the repository connection
			// fails, a system property is used, defaulting to the parameter's own default.
			parameterValue = parameterService.getRepositoryParameterValue(Parameter.ORACLE_GET_DBA_FREE_SPACE);
		} catch (RepositoryConnectionException ex)
		{
			// Fall back to the system property, or the parameter's default, if the repository fails.
			boolean value = SystemPropertiesUtils.getBooleanProperty(
					"com.zaltadex.oracle.get.dba.free.space",
					Boolean.parseBoolean(Parameter.ORACLE_GET_DBA_FREE_SPACE.getDefaultValue()));
			parameterValue = new ParameterValue(value);
		}

		// The free space is retrieved in real-time from the database itself.
		Map<String, OracleTablespace> permanentTablespaces = tablespaceDao
				.getPermanentTablespaces(parameterValue.getBoolean());

		// Get the default permanent tablespace.
		OracleTablespace defaultTablespace = null;
		if (defaultTablespaceName != null)
		{
			// The map is looked up by upper-cased name, so "users" finds the USERS entry.
			defaultTablespace = permanentTablespaces.get(defaultTablespaceName.toUpperCase());
		}

		// If it couldn't be found, look for tablespaces "USERS" and "TOOLS" that are standard in Oracle.
		if (defaultTablespace == null)
		{
			defaultTablespace = permanentTablespaces.get("USERS");
			if (defaultTablespace == null)
			{
				defaultTablespace = permanentTablespaces.get("TOOLS");
			}
		}

		// If the tablespace could be found, indicate as the default tablespace in the returned list.
		if (defaultTablespace != null)
		{
			// The flag is set on the object inside the map, so the copied list that is returned
			// carries it.
			defaultTablespace.setUseAsDefaultTablespace(true);
		}

		return new ArrayList<>(permanentTablespaces.values());
	}

	/**
	 * Picks a default temporary tablespace in this order: the caller's name, then the database
	 * default if it is listed and VALID, then the first active user's temporary tablespace that is
	 * listed and VALID. Finally, TEMP replaces a null or SYSTEM choice when TEMP is listed.
	 */
	private List<OracleTemporaryTablespace> getTemporaryTablespaces(String defaultTablespaceName)
	{
		logger.debug("Retrieving temporary tablespaces");
		// Get the list of available temporary tablespaces
		Map<String, OracleTemporaryTablespace> temporaryTablespaces = tablespaceDao.getTemporaryTablespaces();

		// If no tablespace was found in the selected user, get the default temporary tablespace. Consider
		// the default tablespace to be valid only if it is from the list of valid tablespaces.
		if (defaultTablespaceName == null)
		{
			String defaultTablespace = tablespaceDao.getDefaultTemporaryTablespaceDatabaseProperty();
			// Both the membership and the status checks must pass; a database default that exists
			// but is not VALID is skipped.
			if (defaultTablespace != null && temporaryTablespaces.containsKey(defaultTablespace.toUpperCase())
					&& tablespaceDao
							.getTemporaryTablespaceStatus(defaultTablespace) == TablespaceStatus.VALID)
			{
				defaultTablespaceName = defaultTablespace;
			}

			// If there is still no default temporary tablespace found and there are active users,
			// get the first temporary tablespace defined among active users. Consider only the
			// valid temporary tablespaces.
			if (defaultTablespaceName == null)
			{
				String[] defaultTemporaryTablespaces = tablespaceDao.getTemporaryTablespacesForActiveUsers();
				for (String defaultTempTablespace : defaultTemporaryTablespaces)
				{
					if (temporaryTablespaces.containsKey(defaultTempTablespace.toUpperCase())
							&& tablespaceDao
									.getTemporaryTablespaceStatus(defaultTempTablespace) == TablespaceStatus.VALID)
					{
						defaultTablespaceName = defaultTempTablespace;
						break;
					}
				}
			}
		}

		// If the default temporary tablespace is still not found or is "SYSTEM", fall back to
		// "TEMP" if it is present in the temporary tablespace list.
		if (defaultTablespaceName == null || "SYSTEM".equals(defaultTablespaceName))
		{
			// Example: if the user's temporary tablespace is SYSTEM and TEMP is listed, TEMP is
			// flagged instead. If TEMP is absent, SYSTEM stays chosen.
			if (temporaryTablespaces.containsKey("TEMP"))
			{
				defaultTablespaceName = "TEMP";
			}
		}

		if (defaultTablespaceName != null)
		{
			// Only the entry whose key equals the chosen name is flagged. If the name matches no
			// key, no tablespace is marked.
			OracleTemporaryTablespace defaultTablespace = temporaryTablespaces.get(defaultTablespaceName);
			if (defaultTablespace != null)
			{
				defaultTablespace.setUseAsDefaultTablespace(true);
			}
		}

		return new ArrayList<>(temporaryTablespaces.values());
	}

	/**
	 * Checks a tablespace for monitored-database tables, sized for 38 objects. A null argument
	 * throws instead of being reported as a status.
	 */
	@Override
	public TablespaceTestResult validateTablespace(OracleTablespace tablespace)
	{
		if (tablespace == null)
		{
			throw new IllegalArgumentException("Permanent Tablespace parameter cannot be null");
		}

		logger.debug("Validating tablespace for monitored database tables [tablespace={}]", tablespace.getName());

		TablespaceTestResult testResult = new TablespaceTestResult();
		setPermanentTablespaceStatus(testResult, tablespace, NUMBER_OF_MONITORED_DATABASE_OBJECTS, FACTOR_OF_SAFETY);
		return testResult;
	}

	/**
	 * Checks the repository's permanent tablespace, sized for 40 objects. It then asks the DAO for
	 * the temporary tablespace's status and copies that status into the result unchanged.
	 */
	@Override
	public TablespaceTestResult validateTablespaces(OracleTablespace permTablespace,
			OracleTemporaryTablespace tempTablespace)
	{
		if (permTablespace == null)
		{
			throw new IllegalArgumentException("Permanent Tablespace parameter cannot be null");
		}

		if (tempTablespace == null)
		{
			throw new IllegalArgumentException("Temporary Tablespace parameter cannot be null");
		}

		logger.debug("Validating tablespaces for Repository [perm={}, temp={}]", permTablespace.getName(),
				tempTablespace.getName());

		TablespaceTestResult testResult = new TablespaceTestResult();
		setPermanentTablespaceStatus(testResult, permTablespace, NUMBER_OF_REPOSITORY_OBJECTS, FACTOR_OF_SAFETY);

		logger.debug("Validating temporary tablespace {}", tempTablespace.getName());
		TablespaceStatus tempStatus = tablespaceDao.getTemporaryTablespaceStatus(tempTablespace.getName());
		logger.debug("Validation status for temporary tablespace {}: {}", tempTablespace.getName(),
				tempStatus.toString());
		testResult.setTemporaryTablespaceStatus(tempStatus);

		return testResult;
	}

	/**
	 * Statuses are checked in order: a missing tablespace first, then an auto-extensible one
	 * (always VALID), then the free-space comparison. Only the last branch computes the required
	 * space; the other branches record 0.
	 */
	private void setPermanentTablespaceStatus(TablespaceTestResult testResult, OracleTablespace permTablespace,
			int numObjects, float FACTOR_OF_SAFETY)
	{
		TablespaceStatus permStatus;
		long requiredFreeSpace = 0;

		String tablespaceName = permTablespace.getName();
		logger.debug("Validating permanent tablespace {} [numberOfObjects={}, FACTOR_OF_SAFETY={}]", tablespaceName,
				numObjects, FACTOR_OF_SAFETY);

		boolean exists = tablespaceDao.getTablespaceExists(permTablespace.getName());
		if (!exists)
		{
			permStatus = TablespaceStatus.DOES_NOT_EXIST;
		} else if (permTablespace.isAutoExtensible())
		{
			permStatus = TablespaceStatus.VALID;
		} else
		{
			requiredFreeSpace = getRequiredFreeSpace(permTablespace, numObjects, FACTOR_OF_SAFETY);
			Long availableFreeSpace = permTablespace.getMegabytesOfFreeSpace();
			logger.debug("Tablespace {} information [requiredSpace={}MB, freeSpace={}MB]", tablespaceName,
					requiredFreeSpace, availableFreeSpace);
			// Unknown free space is reported as a status of its own rather than as insufficient
			// space.
			if (availableFreeSpace == null)
			{
				permStatus = TablespaceStatus.UNKNOWN_FREE_SPACE;
			}
			// if the required free space is less than what the database provides
			else if (requiredFreeSpace < availableFreeSpace)
			{
				// A valid tablespace should have 500MB of direct data in addition to the amount of space required for objects
				long dataSpace = 500;
				// Example: a requirement of 4 MB with 600 MB free leaves 596, which meets the 500
				// MB data margin, so the status is VALID. With 300 MB free it is
				// BELOW_RECOMMENDED_SPACE_FOR_DATA, and with 4 MB or less free it is
				// INSUFFICIENT_SPACE_FOR_OBJECTS.
				if (availableFreeSpace - requiredFreeSpace < dataSpace)
				{
					permStatus = TablespaceStatus.BELOW_RECOMMENDED_SPACE_FOR_DATA;
				} else
				{
					permStatus = TablespaceStatus.VALID;
				}
			} else
			{
				permStatus = TablespaceStatus.INSUFFICIENT_SPACE_FOR_OBJECTS;
			}
		}

		logger.debug("Validation status for tablespace {}: {}", tablespaceName, permStatus);
		testResult.setPermanentTablespaceStatus(permStatus);
		testResult.setRequiredFreeSpaceInMegabytes(requiredFreeSpace);
	}

	/**
	 * @return the required free space in megabytes.
	 */
	private long getRequiredFreeSpace(OracleTablespace tablespace, int numberOfObjects, float FACTOR_OF_SAFETY)
	{
		// Estimates the bytes needed for numberOfObjects segments from the extent settings,
		// multiplies by the safety factor, and converts to whole megabytes with a minimum of 1. An
		// auto-extensible tablespace or an initial extent of -1 or lower gives 0 bytes, and so 1
		// MB.
		String tablespaceName = tablespace.getName();

		float requiredSpace = 0;
		if (tablespace.isAutoExtensible())
		{
			logger.debug("Tablespace {} is autoextensible", tablespaceName);
		}
		else
		{
			long initExtentSize = tablespace.getInitialExtentSizeInBytes();
			// An initial extent size of -1 or below skips the estimate and leaves 0 bytes.
			if (initExtentSize > -1)
			{
				long nextExtentSize = tablespace.getNextExtentSizeInBytes();
				float percentIncrease = tablespace.getPercentIncrease();
				long minExtens = tablespace.getMinimumExtents();

				logger.debug("Tablespace {} parameters [initExtentSize={}, nextExtentSize={}, percentIncrease={}, minExtens={}]",
						tablespaceName, initExtentSize, nextExtentSize, percentIncrease, minExtens);

				// If percentIncrease is set to 0 or if nextExtentSize is set to 0, simply
				// figure minimum tablespace size based on total number of extents.
				if (nextExtentSize == 0 || percentIncrease == 0)
				{
					// Uniform extents: objects × initial size × minimum extents × factor. Example:
					// 40 × 65536 × 1 × 1.5 = 3,932,160 bytes.
					requiredSpace = (numberOfObjects * initExtentSize) * minExtens * FACTOR_OF_SAFETY;
				} else
				{
					// Add the size of the initial extent.
					float sum = initExtentSize;
					// The loop adds the next extent once for each i from 2 to minExtens-1, growing
					// it by percentIncrease each time, so a minExtens of 2 or less counts only the
					// initial extent. Example: initial and next extents of 65536 with 50% growth
					// and minExtens 4 give 65536+65536+98304 = 229,376 bytes, and ×40×1.5 gives
					// 13,762,560.
					float nextExtent = tablespace.getNextExtentSizeInBytes();

					for (int i = 2; i < minExtens; i++)
					{
						sum += nextExtent;
						nextExtent = nextExtent * (100 + percentIncrease) / 100;
					}

					requiredSpace = sum * numberOfObjects * FACTOR_OF_SAFETY;
				}
			}
		}

		// Convert required space to megabytes
		long requiredSpaceInMegabytes;
		// Anything under 1 MB becomes 1 MB. Larger values are truncated to whole megabytes and
		// then 1 is added. Examples: 3,932,160 bytes is 3.75 MB and gives 4; 13,762,560 bytes is
		// 13.125 MB and gives 14; exactly 2 MB gives 3.
		if (requiredSpace / 1024 < 1024)
		{
			requiredSpaceInMegabytes = 1;
		} else
		{
			requiredSpaceInMegabytes = (long) (requiredSpace / 1024 / 1024) + 1;
		}
		return requiredSpaceInMegabytes;
	}

	@Override
	protected String getAdminRoleName()
	{
		return "DBA";
	}

	/**
	 * Creates the repository user if it is missing, then grants privileges depending on the
	 * connected user's DBA status. The grants also run for a user that already existed, so a rerun
	 * repeats them.
	 */
	@Override
	public void initializeDatabaseForRepository(RepositoryCreationProperties repositoryProperties,
			WizardActionCollection response)
	{
		logger.debug("Initializing Oracle instance for Repository creation");

		// If the user doesn't already exist, create the user.
		String repositoryUser = repositoryProperties.getRepositoryUser();
		if (!isExistingUser(repositoryUser))
		{
			logger.debug("Creating Repository user {}", repositoryUser);
			response.addInProgressAction("Creating Repository user " + repositoryUser);
			oracleDao.createUser(repositoryUser, repositoryProperties.getRepositoryPassword(),
					repositoryProperties.getDefaultTablespaceName(), repositoryProperties.getTemporaryTablespaceName());
		} else
		{
			logger.debug("Repository user {} already exists", repositoryUser);
		}

		logger.debug("Granting permissions to  Repository user {} [create synonym/procedure/table/session/sequence/view, unlimited tablespace]", repositoryUser);
		// The broad system grants need both an admin user flagged in the properties and a DBA
		// session. The dictionary grant below needs only the DBA session.
		if(repositoryProperties.getAdminUserAvailable() && oracleDao.isDBAUser())
		{
			response.addInProgressAction("Granting permissions to Repository user");

			// System permissions required by the Repository user
			Set<String> permissions = new HashSet<>();
			permissions.add("create synonym");
			permissions.add("create procedure");
			permissions.add("unlimited tablespace");
			permissions.add("create table");
			permissions.add("create session");
			permissions.add("create sequence");
			permissions.add("create view");
			oracleDao.grantSystemPermissions(repositoryUser, permissions, false);
		}

		DatabaseVersion version = getDatabaseVersion();
		if(oracleDao.isDBAUser())
		{
			// From 8.1.8 onward the SELECT ANY DICTIONARY privilege is granted; earlier versions
			// get SELECT_CATALOG_ROLE instead.
			if(version.equalsOrGreater(8, 1, 8))
			{
				logger.debug("Granting [select any dictionary] to Repository user {}", repositoryUser);
				oracleDao.grantSystemPermissions(repositoryUser, Collections.singleton("select any dictionary"), false);
			}
			else
			{
				logger.debug("Granting [select_catalog_role] to Repository user {}", repositoryUser);
				oracleDao.grantSystemPermissions(repositoryUser, Collections.singleton("select_catalog_role"), false);
			}
		}
	}

	/**
	 * Major versions above 11 use the DAO query for 12 and later; 11 and below use the other
	 * query.
	 */
	@Override
	public String getDatabaseIdentifierName() {
		// Oracle 12 and later look up the database name differently than 11g and earlier.
		if (getDatabaseVersion().getMajorVersionNumber() > 11) {
			return oracleDao.get12OrHigherDatabaseName();
		} else {
			return oracleDao.get11OrLowerDatabaseName();
		}
	}

	/**
	 * Removal has two independent steps, each under its own flag: first the user's monitoring
	 * objects, then the monitoring user itself.
	 */
	@Override
    public void removeDatabaseMonitoringObjects(final MonitoredDatabaseUnregistrationProperties unregistrationProperties, final WizardActionCollection response) {
        //Remove the database objects that were created during database user initialization.
    	final ConnectionProperties connectionProperties = unregistrationProperties.getConnectionProperties();    	
    	
        if (unregistrationProperties.isRemoveDBObjects()) {
            response.addInProgressAction("Removing database instance objects.");
            // The synonym names are copied so that adding X$DBGALERTEXT leaves the immutable map
            // alone. The DAO returns only the objects found for the user, as a map of name to
            // object type.
            final Set<String> databaseObjects = new HashSet<>(requiredSynonyms.keySet());
            databaseObjects.add("X$DBGALERTEXT");
            final Map<String, String> objects = oracleDao.getObjectsByUser(connectionProperties.getUserName(), databaseObjects);
            if (objects != null && !objects.isEmpty()) {
                removeDBObjects(connectionProperties, response, objects);
            }
            response.addInProgressAction("Database instance objects removed.");
        }

        //Remove monitoring user.
        if (unregistrationProperties.isRemoveIgniteUser()) {
            removeIgniteUser(connectionProperties, response);
        }
    }

	/**
	 * Each object is handled on its own, so a failing drop adds a warning and the loop moves on.
	 * Synonyms and views are dropped; any other type only produces a warning.
	 */
	private void removeDBObjects(final ConnectionProperties connectionProperties, final WizardActionCollection response, final Map<String, String> objects) {
		final String username = connectionProperties.getUserName();
		objects.forEach((objectName, objectType) -> {
			try {
				if ("SYNONYM".equalsIgnoreCase(objectType)) {
					oracleDao.dropSynonym(objectName, username);
				} else if ("VIEW".equalsIgnoreCase(objectType)) {
					oracleDao.dropView(objectName, username);
				} else {
					logger.debug("Encountered an object: {} with an unknown type: {}. This object was not removed.", objectName, objectType);
					// The type is written with only its first letter in upper case; for example,
					// TABLE gives "Table X$KSUSE was not removed."
					response.addWarningAction(objectType.substring(0,1).toUpperCase()+objectType.substring(1).toLowerCase() + " " + objectName + " was not removed.");
				}
			}  catch (final RuntimeException ex) {
				final String errorMsg = getErrorMessageText(ex);
				logger.debug("Unable to remove the database object [{}].", objectName, ex);
				response.addWarningAction("Unable to remove the database object "+objectName+" for the user ["+username+"] from monitored database instance. " + errorMsg);
			}
		});            
    }
	
	/**
	 * A failed drop becomes a warning on the response instead of an exception, so unregistration
	 * still completes.
	 */
	private void removeIgniteUser(final ConnectionProperties connectionProperties, final WizardActionCollection response) {
		response.addInProgressAction("Removing monitoring user [" + connectionProperties.getUserName() + "] from monitored database instance.");
        try {
            oracleDao.dropUser(connectionProperties.getUserName(), true);
        } catch (final RuntimeException ex) {
        	final String errorMsg = getErrorMessageText(ex);
            logger.debug("Unable to remove the monitoring user [{}]. This user might contain non-Ignite objects and will need to be removed manually.", connectionProperties.getUserName(), ex);
            response.addWarningAction("Unable to remove the monitoring user ["+connectionProperties.getUserName()+"]. This user might contain non-Ignite objects and will need to be removed manually. " + errorMsg);
        }
	}

	/**
	 * Three phases run in order. First the monitoring user is optionally created and granted
	 * privileges, then the SYS-level views are built with or without SYS, and then the synonyms
	 * are created as the monitoring user. Each phase opens its own data source and closes it in a
	 * finally block.
	 */
	@Override
	public void initializeDatabaseForMonitoring(MonitoredDatabaseRegistrationProperties registrationProperties, WizardActionCollection response)
	{
		// Set up the necessary account for database instance user.
		if (registrationProperties.getRegisterUsingPrivilegedUser())
		{
			initializeMonitoringUser(registrationProperties, response);
		}

		boolean useUTLCON = false;
		boolean isAmazonRDS = registrationProperties.isAmazonRDS();

		// Whether the monitoring user's credentials are fetched from CyberArk
		boolean enableCyberArk = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);

		boolean isUTLCONValid = false;
		// UTL_CON is never checked on Amazon RDS, so there both isUTLCONValid and useUTLCON stay
		// false.
		if (!isAmazonRDS)
		{
			isUTLCONValid = oracleDao.validateUTLCONPackage();
			useUTLCON = isUTLCONValid;
		}

		if (!registrationProperties.getRegisterUsingSysConnection())
		{
			// No SYS access granted
			if (!useUTLCON && !isAmazonRDS )
			{
				// Without SYS access, a self-managed instance must already have a valid UTL_CON;
				// RDS proceeds without it.
				throw new IllegalStateException("UTL_CON must be configured manually before the database instance can be initialized for monitoring.");
			}
			
			// Connect to database using <database instance> user credentials
			SingleConnectionDataSource dataSource = null;

			// Lazy initialization of the credentials only fetches the credentials when the connection is being created.
			ConnectionProperties connectionProps = registrationProperties
					.getConnectionPropertiesForMonitoringUser(enableCyberArk
							? (() -> credentialsService.getCredentials(registrationProperties.getCredentialsQuery()))
							: null);
			try
			{
				dataSource = getDataSource(connectionProps);
				if (isAmazonRDS)
				{
					createRdsViews(response);
				}
				else
				{
					// Generate a new key for utl_con package access and create the views with it.
					generatePackageKey(registrationProperties.getDatabaseName());
					// The key must be generated before this call, because the view creation reads
					// it back through getPackageKey.
					createSysObjectsWithUTL_CON(registrationProperties, response);
				}
			} finally
			{
				closeDataSource(connectionProps, dataSource);
			}
		} else
		{
			logger.debug("Connecting to database instance as SYS user");
			// Connect to database using SYS user
			SingleConnectionDataSource dataSource  = null;
			ConnectionProperties connectionProps = registrationProperties.getConnectionPropertiesForSYS();
			try
			{
				dataSource = getDataSource(connectionProps);
				// The UTL_CON validity found earlier is passed on, so the package is reloaded only
				// when it is missing, invalid or too old.
				createSysObjects(registrationProperties, response, isUTLCONValid);
			}
			finally
			{
				closeDataSource(connectionProps, dataSource);
			}
		}

		logger.debug("Connecting to database instance as monitoring user");
		SingleConnectionDataSource dataSource  = null;
		// A fresh connection as the monitoring user is opened for the synonyms, after the SYS or
		// UTL_CON connection above has been closed.
		ConnectionProperties connectionProps = registrationProperties.getConnectionPropertiesForMonitoringUser(
								(enableCyberArk)
								? (() -> credentialsService.getCredentials(registrationProperties.getCredentialsQuery()))
								: null);

		try
		{
			dataSource = getDataSource(connectionProps);
			// Create objects in database using monitoring user credentials
			createMonitoringUserObjects(response, isAmazonRDS);
		}
		finally
		{
			closeDataSource(connectionProps, dataSource);
		}
	}

	/**
	 * Create RDS monitoring views
	 */
	private void createRdsViews(WizardActionCollection response)
	{
		String message = "Creating RDS monitoring views";
		logger.debug("{} for RDS", message);
		response.addInProgressAction(message);
		oracleDao.createRdsViews();
	}

	/**
	 * Create objects in the database that have been granted access using the UTL_CON package.
	 */
	private void createSysObjectsWithUTL_CON(AbstractWizardPropertyBean registrationProperties, WizardActionCollection response)
	{
		// Mirrors createSysObjects, but every view and every grant goes through UTL_CON with the
		// current package key.
		String message = "Creating monitoring views";
		logger.debug("{} with UTLCON", message);
		response.addInProgressAction(message);
		String packageKey = getPackageKey();
		// Each view selects all columns from one X$ table, and each view name matches a target in
		// requiredSynonyms.
		oracleDao.createViewWithUTLCON("x_$kglna1", "select * from x$kglna1", true, packageKey);
		oracleDao.createViewWithUTLCON("x_$ksuse", "select * from x$ksuse", true, packageKey);
		oracleDao.createViewWithUTLCON("x_$ksusecst", "select * from x$ksusecst", true, packageKey);
		oracleDao.createViewWithUTLCON("x_$kcccf", "select * from x$kcccf", true, packageKey);
		oracleDao.createViewWithUTLCON("x_$kglcursor", "select * from x$kglcursor", true, packageKey);
		oracleDao.createViewWithUTLCON("x_$kcfio", "select * from x$kcfio", true, packageKey);
		oracleDao.createViewWithUTLCON("x_$kcftio", "select * from x$kcftio", true, packageKey);
		// A null version is treated like 11 or later, so the optional alert-text view is still
		// attempted; if it fails, the failure is only logged.
		if(getDatabaseVersion() == null || getDatabaseVersion().getMajorVersionNumber() >= 11)
		{
			// The x_$dbgalertext view is only created from Oracle 11g on.
			try
			{
				oracleDao.createViewWithUTLCON("x_$dbgalertext", "select * from x$dbgalertext", true, packageKey);
			} catch(Exception ex)
			{
				// ignoreable
				logger.debug("Error creating view for x$dbgalertext (can ignore)", ex);
			}
		}

		String message2 = "Granting select on monitoring views to monitoring user";
		logger.debug(message2);
		response.addInProgressAction(message2);

		// Builds nine "select on" grants from the set, such as "select on sys.v_$instance", and
		// adds execute on sys.dbms_rowid. The set is a HashSet, so the grant order is not fixed.
		List<String> permissionList = requireSelectTabPrivileges.stream().map(s -> "select on " + s).collect(Collectors.toList());
		permissionList.add("execute on sys.dbms_rowid");

		String[] permissions = permissionList.toArray(new String[0]);
		oracleDao.grantObjectPermissionsWithUTLCON(registrationProperties.getMonitoringUser(), permissions, false, packageKey);

		// Grant select on optional x_$dbgalertext if database version supports it
		if(getDatabaseVersion() == null || getDatabaseVersion().getMajorVersionNumber() >= 11) {
			// The optional grant is sent on its own, so its failure does not affect the required
			// grants already made.
			try {
				permissionList.clear();
				permissionList.add("select on x_$dbgalertext");

				permissions = permissionList.toArray(new String[0]);
				oracleDao.grantObjectPermissionsWithUTLCON(registrationProperties.getMonitoringUser(), permissions, false, packageKey);
			} catch(Exception ex) {
				// ignorable
				logger.debug("Error granting select on view x_$dbgalertext (can ignore)", ex);
			}
		}		
	}

	/**
	 * Create objects as SYS user.
	 */
	private void createSysObjects(AbstractWizardPropertyBean registrationProperties, WizardActionCollection response, boolean isUTLCONValid)
	{
		// Runs on the SYS connection. It makes sure UTL_CON is present and current, lets the
		// monitoring user execute it, and then creates the same views and grants directly.
		String username = registrationProperties.getMonitoringUser();

		// If the package is missing, invalid or outdated, load the package into the database.
		String message;
		boolean loadUTLCON = false;

		if(isUTLCONValid)
		{
			int version = oracleDao.getUTLCONVersion();
			// Versions below 1003 are reloaded; 1003 and above are kept as they are.
			if (version < 1003)
			{
				logger.debug("UTL_CON package is invalid version  [{}]", version);
				loadUTLCON = true;
			}
			else
			{
				logger.debug("UTL_CON package at correct version [{}]", version);
			}
		}
		else
		{
			logger.debug("UTL_CON package does not exist or is not valid");
			loadUTLCON = true;
		}

		if(loadUTLCON)
		{
			logger.debug("Loading UTL_CON package");
			DatabaseVersion proxyVersion = registrationProperties.getDatabaseVersion();
			// The package is loaded for the version taken from the registration properties, not
			// the one from getDatabaseVersion used further down.
			oracleDao.loadUTLCONPackage(proxyVersion);
		}

		logger.debug("Granting execute on UTL_CON package for monitoring user [{}]", username);
		String[] utlconPermission = new String[] {"execute on sys.utl_con"};
		// Execute on sys.utl_con is granted on every SYS registration, whether or not the package
		// was reloaded.
		oracleDao.grantObjectPermissions(username, utlconPermission, false);

		message = "Creating monitoring views";
		logger.debug("{} as SYS", message);
		response.addInProgressAction(message);
		oracleDao.createView("x_$kglna1", "select * from x$kglna1", true);
		oracleDao.createView("x_$ksuse", "select * from x$ksuse", true);
		oracleDao.createView("x_$ksusecst", "select * from x$ksusecst", true);
		oracleDao.createView("x_$kcccf", "select * from x$kcccf", true);
		oracleDao.createView("x_$kglcursor", "select * from x$kglcursor", true);
		oracleDao.createView("x_$kcfio", "select * from x$kcfio", true);
		oracleDao.createView("x_$kcftio", "select * from x$kcftio", true);
		if(getDatabaseVersion() == null || getDatabaseVersion().getMajorVersionNumber() >= 11)
		{
			// The x_$dbgalertext view is only created from Oracle 11g on.
			try
			{
				oracleDao.createView("x_$dbgalertext", "select * from x$dbgalertext", true);
			} catch(Exception ex)
			{
				// ignoreable
				logger.debug("Error creating view for x$dbgalertext (can ignore)", ex);
			}
		}

		String message2 = "Granting select on monitoring views to monitoring user";
		logger.debug(message2);
		response.addInProgressAction(message2);

		List<String> permissionList = requireSelectTabPrivileges.stream().map(s -> "select on " + s).collect(Collectors.toList());
		permissionList.add("execute on sys.dbms_rowid");

		String[] permissions = permissionList.toArray(new String[0]);
		// The same grant list as the UTL_CON path, sent as a plain grant.
		oracleDao.grantObjectPermissions(username, permissions, false);

		// Grant select on optional x_$dbgalertext if database version supports it
		if(getDatabaseVersion() == null || getDatabaseVersion().getMajorVersionNumber() >= 11) {
			try {
				permissionList.clear();
				permissionList.add("select on x_$dbgalertext");

				permissions = permissionList.toArray(new String[0]);
				oracleDao.grantObjectPermissions(registrationProperties.getMonitoringUser(), permissions, false);
			} catch(Exception ex) {
				// ignorable
				logger.debug("Error granting select on view x_$dbgalertext (can ignore)", ex);
			}
		}
	}

	/**
	 * Create the monitoring user.
	 */
	private void initializeMonitoringUser(MonitoredDatabaseRegistrationProperties registrationProperties, WizardActionCollection response)
	{
		// Creates the monitoring user only if it is absent, but always grants privileges, so a
		// rerun restores the grants of an existing user; createUserForOracleManualSteps relies on
		// this.
		String userName = registrationProperties.getMonitoringUser();
		String tablespace = registrationProperties.getMonitoringUserTablespaceName();
		String tempTablespace = registrationProperties.getMonitoringUserTemporaryTablespaceName();

		logger.debug("Checking for monitoring user existence [{}]", userName);
		if (!oracleDao.isExistingUser(userName))
		{
			response.addInProgressAction("Creating monitoring user in database instance");

			logger.debug("Creating monitoring user [name={}, tablespace={}, tempTablespace={}]", userName, tablespace,
					tempTablespace);

			String password = registrationProperties.getMonitoringPassword();
			// With the default-tablespace parameter on, the chosen tablespaces are ignored and
			// null is passed so the database defaults apply.
			if (getOracleRegDbUseDefaultTablespacesParam())
			{
				oracleDao.createUser(userName, password, null, null);
			}
			else
			{
				oracleDao.createUser(userName, password, tablespace, tempTablespace);
			}
		}

		// Grant permissions to the user
		boolean isAmazonRDS = registrationProperties.isAmazonRDS();

		// The base set is copied so the additions below leave the field unchanged. Major version 9
		// and up gets SELECT ANY DICTIONARY; lower versions get SELECT_CATALOG_ROLE.
		Set<String> permissions = new HashSet<>(this.requiredSysPrivileges);
		if(registrationProperties.getDatabaseVersion().getMajorVersionNumber() >= 9)
		{
			permissions.add("select any dictionary");
		}
		else
		{
			permissions.add("select_catalog_role");
		}

		// If RDS, grant addt'l permissions
		if(isAmazonRDS)
		{
			// On Amazon RDS the user also gets CREATE VIEW, and two package EXECUTE grants follow
			// below.
			permissions.add("create view");
		}

		logger.debug("Granting permissions to monitoring user [{}]", userName);
		response.addInProgressAction("Granting permissions to monitoring user");
		oracleDao.grantSystemPermissions(userName, permissions, false);

		// Grant execute on the rdsadmin packages for Amazon RDS
		if(isAmazonRDS) {
			permissions = Collections.singleton("EXECUTE ON rdsadmin.rdsadmin_util");
			try {
				// Only BadSqlGrammarException becomes a warning; any other failure propagates and
				// stops the registration.
				oracleDao.grantSystemPermissions(userName, permissions, false);
			}
			catch(BadSqlGrammarException ex) {
				String errorMsg = getErrorMessageText(ex);
				response.addWarningAction("Could not grant EXECUTE on rdsadmin.rdsadmin_util. "+errorMsg);
				logger.warn("Could not grant EXECUTE on rdsadmin.rdsadmin_util. {}", errorMsg);
			}

			permissions = Collections.singleton("EXECUTE ON rdsadmin.manage_tracefiles");
			try {
				oracleDao.grantSystemPermissions(userName, permissions, false);
			}
			catch(BadSqlGrammarException ex) {
				String errorMsg = getErrorMessageText(ex);
				response.addWarningAction("Could not grant EXECUTE on rdsadmin.manage_tracefiles. "+errorMsg);
				logger.warn("Could not grant EXECUTE on rdsadmin.manage_tracefiles. {}", errorMsg);
			}
		}

	}

	/**
	 * Creates the synonyms as the monitoring user.
	 * @param response the response collection
	 * @param isAmazonRDS true if Amazon RDS, false otherwise.
	 */
	private void createMonitoringUserObjects(WizardActionCollection response, boolean isAmazonRDS)
	{
		// The progress message is added even on RDS, where no synonyms are created.
		String message = "Creating synonyms for monitoring user";
		logger.debug(message);
		response.addInProgressAction(message);

		// Create the synonyms, for Amazon RDS, we do not create these.
		if (!isAmazonRDS)
		{
			// Each synonym points from an X$ name to its SYS view, for example x$ksuse to
			// sys.x_$ksuse.
			requiredSynonyms.forEach((synonym, objName) -> oracleDao.createSynonym(synonym, objName));
		}

		// The x$dbgalertext synonym is only created from Oracle 11g on.
		// This will not be applicable for Amazon RDS
		if(!isAmazonRDS && (getDatabaseVersion() == null || getDatabaseVersion().getMajorVersionNumber() >= 11))
		{
			try
			{
				oracleDao.createSynonym("x$dbgalertext", "sys.x_$dbgalertext");
			} catch(Exception ex)
			{
				// ignoreable
				logger.debug("Creating synonym x$dbgalertext failed (can ignore)", ex);
			}
		}
	}

	/**
	 * Gets the stored package key.
	 * @return the package key
	 */
	private String getPackageKey()
	{
		// Reads back through ValueTransformer the value stored by generatePackageKey, so it must
		// follow a call to generatePackageKey on this same instance.
		return ValueTransformer.resolveValue(this).toString();
	}

	/**
	 * Generates and stores a package key, used by the UTL_CON package to restrict access.
	 */
	private void generatePackageKey(String instanceName)
	{
		// Generate four random uppercase characters and then append the formatted date

		StringBuilder sb = new StringBuilder();
		// Each nextInt(20) plus 'A' gives a letter from A to T.
		for(int i = 0; i < 4; i++)
		{
			char c = (char) (PACKAGE_KEY_RANDOM.nextInt(20) + "A".charAt(0));
			sb.append(c);
		}

		// Append the formatted database date
		sb.append(oracleDao.getFormattedSysDate());

		// Add four to seven additional random characters.
		int numCharactersToAdd = PACKAGE_KEY_RANDOM.nextInt(4) + 4;
		// nextInt(4)+4 adds 4 to 7 more letters, so the key holds 8 to 11 random letters around
		// the database date string.
		for(int i = 0; i < numCharactersToAdd; i++)
		{
			char c = (char) (PACKAGE_KEY_RANDOM.nextInt(20) + "A".charAt(0));
			sb.append(c);
		}

		// Store the key value
		ValueTransformer.applyTransform(this, 11, 0, sb.toString());
	}

	/**
	 * Reports three separate checks for manual setup: whether the monitoring user validates,
	 * whether UTL_CON is valid, and whether the user may execute it. The user validation result is
	 * attached only when validation fails.
	 */
	@Override
	public OracleManualStepsTestResult validateManualSteps(MonitoredDatabaseRegistrationProperties registrationProperties)
	{
		OracleManualStepsTestResult result = new OracleManualStepsTestResult();

		// Try connecting to database using <database instance> user credentials.
		Credentials credentials = registrationProperties.getConnectionPropertiesForMonitoringUser(
				credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE)
						? (() -> credentialsService.getCredentials(registrationProperties.getCredentialsQuery()))
						: null
		).getCredentials();

		UserValidationResult validationResult = validateMonitoringUser(registrationProperties.getConnectionProperties(), credentials, null, false, false);
		if(validationResult.isValid())
		{
			// User is valid
			result.setIgniteUserCreated(true);
		} else
		{
			result.setIgniteUserCreated(false);
			result.setUserValidationResult(validationResult);
		}

		result.setUtlConCreated(oracleDao.validateUTLCONPackage());
		result.setIgniteUserUtlConPermissionsGranted(oracleDao.validateUserForUTLCONExecute(registrationProperties.getMonitoringUser()));

		return result;
	}

	@Override
	public void createUserForOracleManualSteps(
			MonitoredDatabaseRegistrationProperties registrationProperties, WizardActionCollection response)
	{
		// Setup or repair the user so that it can be used to register instance
		initializeMonitoringUser(registrationProperties, response);
	}

	/**
	 * Adds up the three job counts from the DAO, one query for each count.
	 */
	@Override
	public int getActiveJobsCount()
	{
		int activeJobCount = 0;
		activeJobCount += oracleDao.getActiveJobsCount();
		activeJobCount += oracleDao.getActiveCleanerJobsCount();
		activeJobCount += oracleDao.getActiveTrenderJobsCount();
		return activeJobCount;
	}

	/**
	 * Each job type is killed only when its count is above zero. The counts are queried again here
	 * instead of reusing getActiveJobsCount.
	 */
	@Override
	public void killActiveJobs()
	{
		// Kill the active jobs of each type.
		if(oracleDao.getActiveJobsCount() > 0)
		{
			oracleDao.killActiveJobs("PROC");
		}
		if(oracleDao.getActiveCleanerJobsCount() > 0)
		{
			oracleDao.killActiveJobs("CLEANUPTABLES");
		}
		if(oracleDao.getActiveTrenderJobsCount() > 0)
		{
			oracleDao.killActiveJobs("TRENDJOB");
		}
	}

	@Override
	public void dropLegacyConCap()
	{
		oracleDao.dropLegacyConCap();
	}

	@Override
	public void loadCrippledConCap()
	{
		oracleDao.loadConCapCrippled();
	}

	/**
	 * Without a parameter service the answer is false; otherwise the repository-scoped parameter
	 * decides.
	 */
	@Override
	public boolean allowMultitenantDatabase()
	{
		if (parameterService != null)
		{
			return parameterService.getParameterValue(
					Parameter.ORACLE_MULTITENANT_ALLOWED,
					ParameterScope.REPOSITORY,
					null
			).getBoolean();
		}

		return false;
	}

	/**
	 * Compares the RDS choice in the connection properties with what the instance shows, stores
	 * the detected value on the bean, and fails with a status when the two disagree. Example: RDS
	 * was chosen but neither the user nor the package was found, which gives
	 * DOES_NOT_RESEMBLE_AMAZON_RDS_DURING_REPOINT.
	 */
	@Override
	public boolean validateRepointDirection(ConnectionProperties connectionProperties,
			AbstractWizardPropertyBean beanValues, AbstractDatabaseValidationResult validationResult)
	{
		boolean isValid = true;
		boolean isAmazonRDS = false;
		boolean isAmazonRDSUserFound = false;
		boolean isRdsAdminPackageFound = false;

        try
        {
        	// RDS is detected by one of the following:
        	// 1) The RDSADMIN user exists
        	// 2) The RDSADMIN package exists
        	isAmazonRDSUserFound = isExistingUser(ORACLE_AMAZONRDS_ADMINUSER_STR);
			isRdsAdminPackageFound = oracleDao.packageExists(ORACLE_RDSADMINUTIL_PACKAGE_STR,
														     ORACLE_AMAZONRDS_ADMINUSER_STR);
        }
        catch(Exception e)
        {
            // A failed lookup leaves both flags false, so the instance is then treated as
            // self-managed.
            logger.warn("Unable to determine if Oracle is running on Amazon RDS.");
        }

        if (!isRdsAdminPackageFound && !isAmazonRDSUserFound) {
            beanValues.setAmazonRDS(false);
        } else {
            isAmazonRDS = true;
            beanValues.setAmazonRDS(true);
        }

        if (connectionProperties.isAmazonRDS())
        {
            if (!isAmazonRDS)
            {
				validationResult.setStatus(DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS_DURING_REPOINT);
            	isValid = false;
            }
        }
        else if (isAmazonRDS)
        {
			validationResult.setStatus(DatabaseStatus.RESEMBLES_AMAZON_RDS_DURING_REPOINT);
            isValid = false;
        }

		return isValid;
	}

	/**
	 * Detects RDS the same way as validateRepointDirection, but a mismatch only sets a sub-status
	 * and does not change the return value, which comes from the admin check alone.
	 */
	@Override
	public boolean isValidAdminUser(final ConnectionProperties connectionProperties, final AbstractDatabaseValidationResult validationResult) {
        boolean isAdminUser = true;

		boolean isAmazonRDS = false;
		boolean isAmazonRDSUserFound = false;
		boolean isRdsAdminPackageFound = false;

        try {
			logger.trace("Determining if the Oracle instance is running on Amazon RDS.");
        	// RDS is detected by one of the following:
        	// 1) The RDSADMIN user exists
        	// 2) The RDSADMIN package exists
        	isAmazonRDSUserFound = isExistingUser(ORACLE_AMAZONRDS_ADMINUSER_STR);
			isRdsAdminPackageFound = oracleDao.packageExists(ORACLE_RDSADMINUTIL_PACKAGE_STR,
														     ORACLE_AMAZONRDS_ADMINUSER_STR);
        } catch (Exception e) {
            logger.trace("Unable to determine if Oracle is running on Amazon RDS.", e);
        }

        if (!isRdsAdminPackageFound && !isAmazonRDSUserFound) {
			logger.trace("The Oracle instance appears to be self-managed.");
        } else {
            isAmazonRDS = true;
			logger.trace("The Oracle instance appears to be running on Amazon RDS.");
        }

        if (connectionProperties.isAmazonRDS()) {
			logger.trace("The Oracle instance was chosen to be registered as an Amazon RDS instance.");
            if (!isAmazonRDS) {
				validationResult.setSubStatus(DatabaseStatus.DOES_NOT_RESEMBLE_AMAZON_RDS);
            }
        } else {
			logger.trace("The Oracle instance was chosen to be registered as a self-managed instance.");
    		if (isAmazonRDS) {
				validationResult.setSubStatus(DatabaseStatus.RESEMBLES_AMAZON_RDS);
    		}
        }

        // Amazon RDS instances used for a repository skip the admin check
        if(!isAmazonRDS || !connectionProperties.isCreateRepository()) {
		    // Amazon RDS with repository creation skips this block and returns true. Example:
		    // creating a repository on a self-managed instance where only UNLIMITED_TABLESPACE is
		    // missing passes without DBA; with two privileges missing, the user must be a DBA.
		    if(connectionProperties.isCreateRepository()){
				Boolean allowUsernameNotSet = oracleRepositoryValidationService.getMissingUserPermissions().isEmpty();
		    	// A single missing privilege replaces the isEmpty result, and any single privilege
		    	// other than UNLIMITED_TABLESPACE gives false.
		    	if(oracleRepositoryValidationService.getMissingUserPermissions().size() == 1){
					allowUsernameNotSet = oracleRepositoryValidationService.getMissingUserPermissions().get(0).equals(OracleUserPrivilegeRequirements.UNLIMITED_TABLESPACE);
		    	}
				// The OR short-circuits, so isDBAUser is queried only when the missing privileges
				// do not already allow the user.
				isAdminUser = allowUsernameNotSet || isAdminUser();
			} else {
				isAdminUser = isAdminUser();
			}

            if (!isAdminUser) {
				logger.trace("The user is not an admin user.");
                validationResult.setStatus(DatabaseStatus.NON_ADMIN_USER);
            }
        }
        return isAdminUser;
    }

	private boolean isAdminUser() {
		return oracleDao.isDBAUser();
	}

	@Override
	public void validateRepoUserDBPermissions(ConnectionProperties connectionProperties, String node, String password,
											  String groups, boolean addToCentrifyGroup, UserValidationResult result) {
		// Not supported for Oracle
	}

	/**
	 *
	 * @param exception the exception which has thrown
	 * @return the error message from the root cause of the exception
	 */
	private String getErrorMessageText(Exception exception) {
		// Prefers the message of the root SQLException. Otherwise it uses the root throwable's
		// message, or the exception's own message when no root is found.
		String errorMsg = null;
		SQLException sqlEx = ExceptionUtils.getRootSQLException(exception);
		if(sqlEx == null) {
			Throwable throwable = ExceptionUtils.getRootException(exception);
			errorMsg = (throwable != null) ? throwable.getLocalizedMessage() : exception.getLocalizedMessage();
		} else {
			errorMsg = sqlEx.getLocalizedMessage();
		}

		return errorMsg;
	}
}
