package com.zaltadex.idc.wizard.services.impl;

import com.zaltadex.idc.database.domain.DatabaseEdition;
import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.information.DatabaseInformation;
import com.zaltadex.idc.repo.RepositoryMonitor;
import com.zaltadex.idc.util.FileUtils;
import com.zaltadex.idc.util.MySQLUtils;
import com.zaltadex.idc.wizard.dao.impl.domain.SqlServerEngineEdition;
import com.zaltadex.idc.wizard.domain.DatabaseCreationStatus;
import com.zaltadex.idc.wizard.domain.DatabaseCreationTestResult;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.InvalidRepositoryPropertiesException;
import com.zaltadex.idc.wizard.domain.RepositoryCreationException;
import com.zaltadex.idc.wizard.domain.RepositoryCreationProperties;
import com.zaltadex.idc.wizard.domain.RepositoryDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.ScriptValidationResult;
import com.zaltadex.idc.wizard.domain.TablespaceTestResult;
import com.zaltadex.idc.wizard.domain.UserStatus;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.FailedAction;
import com.zaltadex.idc.wizard.domain.actions.WarningAction;
import com.zaltadex.idc.wizard.domain.actions.WizardAction;
import com.zaltadex.idc.wizard.domain.actions.WizardActionCollection;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespaces;
import com.zaltadex.idc.wizard.domain.oracle.OracleTemporaryTablespace;
import com.zaltadex.idc.wizard.domain.sqlserver.DatabaseState;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabase;
import com.zaltadex.idc.wizard.domain.sqlserver.SQLServerDatabases;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckCategoryType;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckException;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckParameter;
import com.zaltadex.idc.wizard.healthcheck.HealthCheckResults;
import com.zaltadex.idc.wizard.services.DatabaseService;
import com.zaltadex.idc.wizard.services.MySQLService;
import com.zaltadex.idc.wizard.services.OracleService;
import com.zaltadex.idc.wizard.services.RepositoryCreationService;
import com.zaltadex.idc.wizard.services.SQLServerService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.idcstate.IDCState;
import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.jdbc.CommonJdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.InvalidConnectionPropertyException;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.zaltadex.ignite.common.jdbc.exceptions.DatabaseConnectionException;
import com.zaltadex.ignite.common.jdbc.exceptions.DatasourceValidationException;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.license.service.LicenseInformationService;
import com.zaltadex.iwc.services.AutoEmailConfigurationService;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.zaltadex.iwc.webservice.model.CentralRepositoryService;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Implementation of the <code>RepositoryCreationService</code> interface. Since the Repository
 * creation instructions vary depending on the database type, a database service is delegated to
 * support the creation and shared functions.
 *
 */
public class RepositoryCreationServiceImpl extends AbstractWizardService implements
        RepositoryCreationService {

  /**
   * Runs the schema scripts in the final creation step and also checks those scripts on request;
   * it is assumed to be injected through its setter before either is used.
   */
  private RepositorySchemaCreationService repoCreationService;
  /**
   * Told through queryRepo() to pick up the new repository once the schema has been created.
   */
  private RepositoryMonitor repoMonitor;
  /**
   * Notified with the contact name and email before any connection is opened for creation.
   */
  private AutoEmailConfigurationService autoEmailService;
  /**
   * Installs the default licenses after a successful creation and returns a map of per-license
   * errors.
   */
  private LicenseInformationService licenseInformationService;
  private CentralRepositoryService centralRepoService;

  /**
   * Holds the message patterns for InvalidRepositoryPropertiesException; every validation failure
   * message is looked up here by key and filled in with MessageFormat.
   */
  private final ResourceBundle resourceBundle = ResourceBundle.getBundle("idcWizard");

  /**
   * Allows an Oracle multitenant database unless the system property is set to false in any letter
   * case; unset, empty or any other text keeps it true, for example "no" still allows it.
   */
  private static final boolean ALLOW_ORACLE_MULTITENANT;
  
  static {
    String allowOracleMultitenantKey = "com.zaltadex.idc.wizard.allowOracleMultitenantRepository";
    // Computed once when the class loads, so changing the system property later has no effect on a
    // running service.
    ALLOW_ORACLE_MULTITENANT = !StringUtils.hasText(System.getProperty(allowOracleMultitenantKey)) || !System.getProperty(allowOracleMultitenantKey).equalsIgnoreCase("false");
  }
  
  public void setAutoEmailConfigurationService(AutoEmailConfigurationService autoEmailService) {
    this.autoEmailService = autoEmailService;
  }

  public void setRepositoryMonitor(RepositoryMonitor repoMonitor) {
    this.repoMonitor = repoMonitor;
  }

  public void setRepositorySchemaCreationService(
          RepositorySchemaCreationService repoCreationService) {
    this.repoCreationService = repoCreationService;
  }

  public void setLicenseInformationService(LicenseInformationService licenseInformationService) {
    this.licenseInformationService = licenseInformationService;
  }

  /**
   * Stores the service and gives it a back reference to this instance, so the argument must not be
   * null or the second statement throws NullPointerException.
   */
  public void setCentralRepositoryService(CentralRepositoryService centralRepoService) {
    this.centralRepoService = centralRepoService;
    this.centralRepoService.setRepositoryCreationService(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ScriptValidationResult validateRepositoryCreationScripts(DatabaseType databaseType) {
    // Pure delegation to the schema creation service; no database connection is opened for this
    // check.
    return repoCreationService.validateRepositoryCreationScripts(databaseType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserValidationResult validateRepositoryUser(RepositoryCreationProperties creationProperties) {
    // Cheap local checks run before any connection, and each one returns at once, so only the
    // first problem found is reported: an empty user name, then an empty password, then, for a new
    // user only, a name equal to the password.
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();
    String userName = creationProperties.getRepositoryUser();
    String password = creationProperties.getRepositoryPassword();
    boolean newUser = creationProperties.isNewUser();

    logger.debug("Validating Repository user [userName={}, newUser={}, connProps={}]", userName,
        newUser, connProps);

    // TODO:  Need to move these validation steps to the appropriate delegate service
    if (StringUtils.isEmpty(userName)) {
      logger.debug("No Repository user specified");
      return new UserValidationResult(userName, password, newUser,
              UserStatus.INVALID_EMPTY_USERNAME);
    }
    if (StringUtils.isEmpty(password)) {
      logger.debug("No Repository user password specified");
      return new UserValidationResult(userName, password, newUser,
              UserStatus.INVALID_EMPTY_PASSWORD);

    }

    // Compares trimmed values ignoring case, so a new user "Repo " with password "repo" is
    // rejected with INVALID_USERNAME_PASSWORD_MATCH; an existing user may keep such a password.
    if (newUser && StringUtils.equalsIgnoreCase(userName.trim(), password.trim())) {
      logger.debug("Invalid New Repository User: User Name and Password match");
      return new UserValidationResult(userName, password, newUser,
              UserStatus.INVALID_USERNAME_PASSWORD_MATCH);
    }

    // The delegate is chosen from the administrator connection's database type, not from the
    // creation properties' own type.
    DatabaseType databaseType = connProps.getDatabaseType();
    DatabaseService service = getServiceDelegate(databaseType);
    SingleConnectionDataSource dataSource = null;

    try {
      // The two-argument getDataSource first points the connection properties at the delegate's
      // system database, if it has one, and the connection stays open until the finally block
      // closes it.
      dataSource = getDataSource(service, connProps);
      UserValidationResult result = service.validateRepositoryUser(connProps, userName, password, newUser);
      // For MySQL the user host held on the administrator connection properties is copied back
      // after validation, so later creation steps read it from the creation properties.
      if (creationProperties.getDatabaseType() == DatabaseType.MYSQL) {
        creationProperties.setmySqlUserHost(connProps.getMySQLUserHost());
      }
      return result;
    } catch (CredentialsException ce) {
      UserValidationResult result = new UserValidationResult(userName, password, newUser);
      result.setStatus(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
      result.setCredentialsException(ce);
      return result;
    } catch (DatabaseConnectionException dbe) {
      // Only the connection exception is recorded here; this method sets no status of its own on
      // this path.
      UserValidationResult result = new UserValidationResult(userName, password, newUser);
      result.setConnectionException(dbe);
      return result;
    } finally {
      // Close internal connection
      closeDataSource(connProps, dataSource);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UserValidationResult validateRepoUserDBPermissions(RepositoryCreationProperties creationProperties) {
    // Unlike validateRepositoryUser, the local checks below only overwrite a status and carry on,
    // so the last failing check wins and the database check always runs; an empty name and empty
    // password together end as INVALID_EMPTY_PASSWORD unless the delegate changes it.
    boolean newUser = creationProperties.isNewUser();
    ConnectionProperties connProps;

    DatabaseType databaseType = null;
    String administratorUser = null;
    String administratorPassword = null;
    String repoUserName = creationProperties.getRepositoryUser();
    String repoUserPassword = creationProperties.getRepositoryPassword();

    // With an administrator available its connection and credentials are used; otherwise the
    // repository owner's own connection and credentials stand in as the checking user.
    if (creationProperties.getAdminUserAvailable()) {
      connProps = creationProperties.getAdministratorConnectionProperties();
      administratorUser = creationProperties.getAdministratorUser();
      administratorPassword = creationProperties.getAdministratorPassword();
    } else {
      connProps = creationProperties.getRepositoryOwnerConnectionProperties();
      administratorUser = creationProperties.getRepositoryUser();
      administratorPassword = creationProperties.getRepositoryPassword();
    }

    logger.debug("Validating Repository user database permissions [userName={}, newUser={}, connProps={}]",
            creationProperties.getRepositoryUser(), newUser, connProps);

    // The result starts as VALID, and the checks and the delegate below can only replace its
    // status.
    UserValidationResult result = new UserValidationResult(repoUserName, repoUserPassword, newUser, UserStatus.VALID);

    // TODO:  Need to move these validation steps to the appropriate delegate service
    if (StringUtils.isEmpty(repoUserName)) {
      logger.debug("No Repository user specified");
      result.setStatus(UserStatus.INVALID_EMPTY_USERNAME);
    }
    if (StringUtils.isEmpty(repoUserPassword)) {
      logger.debug("No Repository user password specified");
      result.setStatus(UserStatus.INVALID_EMPTY_PASSWORD);
    }
    // A null username or password reaches this line, because the checks above only set a status
    // and do not return. The comparison is skipped when either one is null.
    if (newUser && repoUserName != null && repoUserPassword != null
            && StringUtils.equalsIgnoreCase(repoUserName.trim(), repoUserPassword.trim())) {
      logger.debug("Invalid New Repository User: User Name and Password match");
      result.setStatus(UserStatus.INVALID_USERNAME_PASSWORD_MATCH);
    }


    databaseType = connProps.getDatabaseType();
    DatabaseService service = getServiceDelegate(databaseType);
    SingleConnectionDataSource dataSource = null;

    try {
      dataSource = getDataSource(service, connProps);
      // The delegate receives the shared result object and records its findings in it rather than
      // returning a new one.
      service.validateRepoUserDBPermissions(connProps, administratorUser, administratorPassword, creationProperties.getDatabaseName(), newUser, result);
    } catch (CredentialsException ce) {
      result.setStatus(UserStatus.INVALID_CREDENTIALS_NOT_FETCHED);
      result.setCredentialsException(ce);
    } catch (DatabaseConnectionException dbe) {
      // A connection failure is treated as missing permissions; the exception itself is not stored
      // on the result.
      result.setStatus(UserStatus.INVALID_REPOSITORY_USER_PERMISSIONS);
    } finally {
      // close internal connection
      closeDataSource(connProps, dataSource);
    }

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public OracleTablespaces getOracleTablespaces(RepositoryCreationProperties creationProperties) {
    // Rejects any non-Oracle connection with UnsupportedOperationException before a connection is
    // attempted.
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();

    if (connProps.getDatabaseType() != DatabaseType.ORACLE) {
      logger.debug("Method not supported for database type {}", connProps.getDatabaseType());
      throw new UnsupportedOperationException("Method is only supported for Oracle instances [dbType=" + connProps.getDatabaseType() + "]");
    }

    logger.debug("Retrieving Oracle tablespaces for Repository creation");

    SingleConnectionDataSource dataSource = null;

    try {
      logger.debug("Connecting to Oracle database to retrieve tablespaces");
      dataSource = getDataSource(connProps);
      OracleService service = (OracleService) getServiceDelegate(DatabaseType.ORACLE);
      // A new user has no schema yet, so null is passed as the user name; for an existing user its
      // name is passed to the delegate.
      String userName = null;
      if (!creationProperties.isNewUser()) {
        userName = creationProperties.getRepositoryUser();
      }

      return service.getTablespaces(userName);

    } catch (DatabaseConnectionException dbe) {
      // Connection failures are logged and rethrown unchanged; the finally block still closes the
      // data source.
      logger.debug("Error connecting to database to retrieve tablespaces: {}", dbe.toString());
      throw dbe;
    } finally {
      closeDataSource(connProps, dataSource);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TablespaceTestResult validateOracleTablespacesForRepository(RepositoryCreationProperties creationProperties) {
    // Checks run in order: database type, then the permanent tablespace, then the temporary one,
    // and only then is a connection opened; the tablespaces must already be set on the properties,
    // as validateOracleRepositoryCreationProperties does first.
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();

    if (connProps.getDatabaseType() != DatabaseType.ORACLE) {
      logger.debug("Method not supported for database type {}", connProps.getDatabaseType());
      throw new UnsupportedOperationException("Method is only supported for Oracle instances [dbType=" + connProps.getDatabaseType() + "]");
    }

    logger.debug("Validating Oracle tablespaces for Repository creation");

    OracleTablespace tablespace = creationProperties.getTablespace();
    if (tablespace == null ) {
      logger.debug("Invalid permanent tablespace: Not specified");
      throw new IllegalArgumentException("Permanent tablespace cannot be null");
    }

    OracleTemporaryTablespace tempTablespace = creationProperties.getTempTablespace();
    if (tempTablespace == null) {
      logger.debug("Invalid temporary tablespace: Not specified");
      throw new IllegalArgumentException("Temporary tablespace cannot be null");
    }

    SingleConnectionDataSource dataSource = null;
    try {
      logger.debug("Connecting to Oracle database to validate tablespaces");
      dataSource = getDataSource(connProps);
      OracleService service = (OracleService) getServiceDelegate(DatabaseType.ORACLE);
      // Returns the delegate's result as is; a non-connection failure from the delegate
      // propagates, while the finally block still closes the data source.
      return service.validateTablespaces(tablespace, tempTablespace);
    } catch (DatabaseConnectionException dbe) {
      logger.debug("Error connecting to database to validate tablespaces: {}", dbe.toString());
      throw dbe;
    } finally {
      closeDataSource(connProps, dataSource);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public DatabaseCreationTestResult testSQLServerDatabaseCreation(RepositoryCreationProperties creationProperties) {
    // Bad arguments and a wrong database type throw, while a name that is too long and any failure
    // while connecting or testing are returned as a DatabaseCreationTestResult.
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();

    String dbName = creationProperties.getDatabaseName();
    String dataFile = creationProperties.getDataFilePath();
    String logFile = creationProperties.getLogFilePath();

    logger.debug("Validating SQL Server database creation for Repository");
    if (connProps.getDatabaseType() != DatabaseType.SQLSERVER) {
      logger.debug("Method not supported for database type {}", connProps.getDatabaseType());
      throw new UnsupportedOperationException("Method is only supported for SQL Server instances [dbType=" + connProps.getDatabaseType() + "]");
    }

    if (StringUtils.isEmpty(dbName)) {
      logger.debug("Invalid database name: Null or zero-length");
      throw new IllegalArgumentException("Database name cannot be null or zero-length");
    }

    if (StringUtils.isEmpty(dataFile)) {
      logger.debug("Invalid database data file path: Null or zero-length");
      throw new IllegalArgumentException("Data file path cannot be null or zero-length");
    }

    if (StringUtils.isEmpty(logFile)) {
      logger.debug("Invalid database log file path: Null or zero-length");
      throw new IllegalArgumentException("Log file path cannot be null or zero-length");
    }

    SQLServerService service = (SQLServerService) getServiceDelegate(DatabaseType.SQLSERVER);
    // Only the trimmed name is measured, so leading and trailing blanks do not count toward the
    // delegate's maximum; a name over the limit is reported without opening a connection.
    if (dbName.trim().length() > service.getMaximumDatabaseNameLength()) {
      logger.debug("Invalid database name: Exceeds maximum length [databaseName={}]", dbName);
      return new DatabaseCreationTestResult(DatabaseCreationStatus.DATABASE_NAME_EXCEEDS_MAX_LENGTH,
                                            dbName, dataFile, logFile);
    }


    SingleConnectionDataSource dataSource = null;
    try {
      // Changes the caller's connection properties to the system database, and that change stays
      // on the object after this method returns.
      connProps.setDatabaseName(service.getSystemDatabase());
      logger.debug("Connecting to SQL Server instance to test database creation");
      dataSource = getDataSource(connProps);
      return service.testDatabaseCreation(dbName, dataFile, logFile);
    } catch (DatabaseConnectionException dbe) {
      logger.debug("Error connecting to SQL Server instance to test database creation: {}", dbe.toString());
      // Connection failures and any other exception, including one from the delegate's test, are
      // both returned as results carrying the exception, so this method does not throw after its
      // argument checks.
      return new DatabaseCreationTestResult(dbName, dataFile, logFile, dbe);
    } catch (Exception e) {
      logger.debug("Error testing SQL Server database creation: {}", e.toString());
      return new DatabaseCreationTestResult(dbName, dataFile, logFile, e);
    } finally {
      closeDataSource(connProps, dataSource);
    }
  }

  @Override
  public DatabaseCreationTestResult testMySQLDatabaseCreation(RepositoryCreationProperties creationProperties) {
    // Follows the SQL Server test above, but MySQL takes only a database name, so the file path
    // fields of every result built here are empty strings.
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();

    String dbName = creationProperties.getDatabaseName();

    logger.debug("Validating SQL Server database creation for Repository");
    if (connProps.getDatabaseType() != DatabaseType.MYSQL) {
      logger.debug("Method not supported for database type {}", connProps.getDatabaseType());
      throw new UnsupportedOperationException("Method is only supported for MySQL instances [dbType=" + connProps.getDatabaseType() + "]");
    }

    if (StringUtils.isEmpty(dbName)) {
      logger.debug("Invalid database name: Null or zero-length");
      throw new IllegalArgumentException("Database name cannot be null or zero-length");
    }

    MySQLService service = (MySQLService) getServiceDelegate(DatabaseType.MYSQL);
    if (dbName.trim().length() > service.getMaximumDatabaseNameLength()) {
      logger.debug("Invalid database name: Exceeds maximum length [databaseName={}]", dbName);
      return new DatabaseCreationTestResult(DatabaseCreationStatus.DATABASE_NAME_EXCEEDS_MAX_LENGTH,
              dbName, "", "");
    }


    SingleConnectionDataSource dataSource = null;
    try {
      // The delegate's system database becomes the connect database on the caller's properties
      // before the connection is opened.
      connProps.setDatabaseName(service.getSystemDatabase());
      logger.debug("Connecting to SQL Server instance to test database creation");
      dataSource = getDataSource(connProps);
      return service.testDatabaseCreation(dbName);
    } catch (DatabaseConnectionException dbe) {
      logger.debug("Error connecting to SQL Server instance to test database creation: {}", dbe.toString());
      return new DatabaseCreationTestResult(dbName, "", "", dbe);
    } catch (Exception e) {
      logger.debug("Error testing SQL Server database creation: {}", e.toString());
      return new DatabaseCreationTestResult(dbName, "", "", e);
    } finally {
      closeDataSource(connProps, dataSource);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SQLServerDatabases getSQLServerDatabases(RepositoryCreationProperties creationProperties) {
    // The repository user name is passed to the delegate even for a new user, unlike the Oracle
    // tablespace lookup, which passes null in that case.
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();
    String userName = creationProperties.getRepositoryUser();

    logger.debug("Retrieving SQL Server databases for Repository creation");

    if (connProps.getDatabaseType() != DatabaseType.SQLSERVER) {
      logger.debug("Method not supported for database type {}", connProps.getDatabaseType());
      throw new UnsupportedOperationException("Method is only supported for SQL Server instances [dbType=" + connProps.getDatabaseType() + "]");
    }

    SQLServerService service = (SQLServerService) getServiceDelegate(DatabaseType.SQLSERVER);

    SingleConnectionDataSource dataSource = null;
    try {
      // Connects to the system database on the caller's properties; a connection failure is logged
      // and rethrown, and the finally block closes the data source.
      connProps.setDatabaseName(service.getSystemDatabase());
      logger.debug("Connecting to SQL Server instance to retrieve databases for Repository creation");
      dataSource = getDataSource(connProps);
      return service.getDatabases(userName);
    } catch (DatabaseConnectionException dbe) {
      logger.debug("Error connecting to SQL Server instance to retrieve databases : {}", dbe.toString());
      throw dbe;
    } finally {
      closeDataSource(connProps, dataSource);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<String, DatabaseState> getMySQLDatabases(RepositoryCreationProperties creationProperties) {
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();
    String userName = creationProperties.getRepositoryUser();

    logger.debug("Retrieving MySQL databases for Repository creation");

    if (connProps.getDatabaseType() != DatabaseType.MYSQL) {
      logger.debug("Method not supported for database type {}", connProps.getDatabaseType());
      throw new UnsupportedOperationException("Method is only supported for MySQL instances [dbType=" + connProps.getDatabaseType() + "]");
    }

    MySQLService service = (MySQLService) getServiceDelegate(DatabaseType.MYSQL);

    SingleConnectionDataSource dataSource = null;
    try {
      // The system database, if any, is set first but then replaced by information_schema, so the
      // connection always targets information_schema and the caller's properties keep that name.
      if (service.getSystemDatabase() != null) {
        connProps.setDatabaseName(service.getSystemDatabase());
      }
      logger.debug("Connecting to MySQL instance to retrieve databases for Repository creation");
      connProps.setDatabaseName("information_schema");
      dataSource = getDataSource(connProps);
      return service.getDatabases(userName);
    } catch (DatabaseConnectionException dbe) {
      logger.debug("Error connecting to MySQL instance to retrieve databases: {}", dbe.getLocalizedMessage());
      throw dbe;
    } finally {
      closeDataSource(connProps, dataSource);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public RepositoryDatabaseValidationTestResult validateDatabaseForRepository(RepositoryCreationProperties creationProperties) {
    ConnectionProperties connProps = creationProperties.getAdministratorConnectionProperties();
    // The public entry runs the health checks; the creation path calls the private overload with
    // them turned off.
    RepositoryDatabaseValidationTestResult result = validateDatabaseForRepository(connProps, creationProperties, true);
    // Set creation properties connection property values based on connection validation
    // that may have resulted in changes to the connection properties
    if (creationProperties.getDatabaseType() == DatabaseType.ORACLE) {
      // Connection retries can move an Oracle service name into the SID; whichever one alone is
      // set on the connection properties is copied back, and the other is cleared. For example,
      // service "orcl" rejected as INVALID_SERVICE but accepted as SID leaves SID "orcl" and no
      // service name. When both or neither are set, nothing is copied.
      if (StringUtils.isEmpty(connProps.getServiceName()) && !StringUtils.isEmpty(connProps.getOracleSID())) {
        creationProperties.setServiceName(null);
        creationProperties.setOracleSID(connProps.getOracleSID());
      } else if (!StringUtils.isEmpty(connProps.getServiceName()) && StringUtils.isEmpty(connProps.getOracleSID())) {
        creationProperties.setServiceName(connProps.getServiceName());
        creationProperties.setOracleSID(null);
      }
    }

    // Copies the driver properties, including any encrypt, ssl, useNTLMv2 or useSSL values added
    // by successful retries, so the later creation connects with the same settings that passed
    // validation.
    creationProperties.setAdditionalProperties(connProps.getAdditionalProperties());
    creationProperties.setJdbcDriverProperties(connProps.getJdbcDriverProperties());
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String createRepository(RepositoryCreationProperties creationProperties) {
    // The one-argument form always runs creation on a separate thread and returns the activity id.
    return createRepository(creationProperties, true);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String createRepository(
          final RepositoryCreationProperties repoCreationProperties, boolean onSeparateThread) {
    // The activity id keys both the action collection that records progress and the thread
    // registration used by the asynchronous path.
    String activityId = startActivity(repoCreationProperties);

    WizardActionCollection actionCollection = getActionCollection(activityId);
    logger.debug("Start of Repository creation [onSeparateThread={}, activityId={}]", onSeparateThread, activityId);

    // In the asynchronous case the caller gets the activity id at once and follows progress
    // through the action collection; failures are never thrown to it.
    if (onSeparateThread) {
      // Perform creation on a separate thread of execution and monitor its progress
      Runnable creationTask = new Runnable() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void run() {
          createRepositoryImpl(repoCreationProperties, activityId);
          // Runs after createRepositoryImpl returns, whatever actions it recorded, so the id is no
          // longer mapped to a thread once creation ends.
          unregisterActivityThread(activityId);
        }
      };

      // Start separate thread
      Thread thread = new Thread(creationTask, "RepositoryCreationThread [" + activityId + "]");
      // Registering before start() ensures the id maps to the thread before run() can reach its
      // unregister call.
      registerActivityThread(activityId, thread);
      thread.start();
      return activityId;
    } else {
      // Perform creation on the current thread, blocking until completed
      createRepositoryImpl(repoCreationProperties, activityId);

      // createRepositoryImpl records failures as actions rather than throwing, so the last action
      // is the only way the blocking path learns the outcome.
      WizardAction lastAction = actionCollection.getLastAction();

      // Repository creation must have failed for us to throw an exception.  This exception
      // contains all actions for the creation process (action type 2 is a failed action)
      if (lastAction.getActionType() == 2) {
        FailedAction failedAction = (FailedAction) lastAction;
        logger.debug("Repository creation failed due to error: {}",
                failedAction.getFailureException() == null ? "null" : failedAction.getFailureException().toString());
        // The exception carries the failed action; a last action of any other type, such as
        // completed or cancelled, returns null instead.
        throw new RepositoryCreationException(repoCreationProperties, failedAction);
      } else {
        // The Activity ID is not needed when creating on the current thread, so return null
        return null;
      }
    }
  }

  @Override
  public String loadRepositoryUserCreationScript(DatabaseType databaseType) {
    // Only MYSQL and AZURESQLDB have a script; every other type falls through the switch and
    // returns null.
    String script = null;

    final String MY_SQL_CREATE_USER_SCRIPT = "resources/database/MySQL/createRepoUser.sql";
    final String MS_AZURE_CREATE_USER_SCRIPT = "resources/database/Azure/createRepoUser.sql";

    // A null databaseType makes the enum switch throw NullPointerException.
    switch (databaseType) {
      case MYSQL:
        script = loadCreateRepoUserScript(MY_SQL_CREATE_USER_SCRIPT);
        break;
      case AZURESQLDB:
        script = loadCreateRepoUserScript(MS_AZURE_CREATE_USER_SCRIPT);
        break;
    }

    return script;
  }

  private RepositoryDatabaseValidationTestResult validateDatabaseForRepository(ConnectionProperties connProps,
                                                                                RepositoryCreationProperties creationProperties, boolean runHealthChecks) {
    // Runs type-independent gates that return early with a status, then hands off to the
    // connection-based checks, which fill in the same result.
    logger.debug("Validating database for Repository creation [{}, user={}]", connProps, connProps.getUserName());

    DatabaseType dbType = connProps.getDatabaseType();
    DatabaseService service = getServiceDelegate(dbType);

    RepositoryDatabaseValidationTestResult result = new RepositoryDatabaseValidationTestResult(dbType);

    // Step 0: Validate that we support Repositories for this database type
    if (!service.supportsRepositories()) {
      logger.debug("Unsupported database type for Repositories [{}]", dbType);
      result.setStatus(DatabaseStatus.UNSUPPORTED_REPOSITORY_DATABASE_TYPE);
      return result;
    }

    // Step 0a: Oracle - Don't allow 'SYS' database user for Repositories
    if (dbType == DatabaseType.ORACLE && connProps.getUserName()
            .trim()
            .equalsIgnoreCase("SYS")) {
      // Reached when the trimmed user name equals SYS in any letter case, for example " sys "; a
      // name such as SYSTEM passes on. Only Oracle connections are checked.
      logger.debug("User entered SYS as Oracle database DBA user");
      result.setStatus(DatabaseStatus.SYS_USER_NOT_SUPPORTED);
      return result;
    }

    //Step 0b: connect and validate the database; failed connections are retried with other properties
    validateDatabaseForRepoConnection(connProps, creationProperties, runHealthChecks, result);
    return result;
  }

  private void validateDatabaseForRepoConnection(ConnectionProperties connProps, RepositoryCreationProperties creationProperties, boolean runHealthChecks, RepositoryDatabaseValidationTestResult result) {
    // Each gate either sets a failing status and returns or lets the next run; VALID is set only
    // after all of them pass. Connection problems become a failed-connection record on the result,
    // and the finally block closes whichever data source ended up open.
    SingleConnectionDataSource dataSource = null;
    try {
      DatabaseType dbType = connProps.getDatabaseType();
      DatabaseService service = getServiceDelegate(dbType);

      // Step 1: Validate the connection properties
      service.validateConnectionProperties(connProps, creationProperties.getCredentialsQuery(), CredentialsType.REPOSITORY);

      // Step 1a: Set connect database to the 'system' database type, if specified
      String systemDatabase = service.getSystemDatabase();
      // Delegates without a system database keep whatever database name the properties already
      // had.
      if (systemDatabase != null) {
        logger.debug("Setting connection database to {} [dbType={}]", systemDatabase, dbType);
        connProps.setDatabaseName(systemDatabase);
      }

      // Step 1b: Establish internal connection
      try {
        // The data source is opened and then checked with a real connection; an open failure goes
        // to the per-type retry logic, a validation failure is logged and translated.
        dataSource = getDataSource(connProps);
        validateDatasource(dataSource, dbType);
      } catch (DatabaseConnectionException dce) {
        // The helper returns a data source opened with changed properties or throws, usually the
        // original exception; a thrown DatabaseConnectionException is recorded by the outer catch.
        dataSource = processDatasourceBindConnectionException(connProps, dbType, result, dce);
      } catch (DatasourceValidationException dve) {
        logger.warn("{} - [{}]", dve.getMessage(), connProps);
        throw ConnectionExceptionTranslator.translate(connProps, dve);
      }

      // Step 1c: Check for administrative privileges - verify that the database user can perform
      // Repository creation tasks
      logger.debug("Checking administrative privileges");
      // The delegate may set INVALID_ADMINISTRATIVE_USER itself; that status is kept, and any
      // other failure is reported as NON_ADMIN_USER.
      boolean validAdmin = service.isValidAdminUser(connProps, result);
      if (!validAdmin) {
        if (result.getStatus() != DatabaseStatus.INVALID_ADMINISTRATIVE_USER) {
          logger.debug("User provided does not have administrative privileges [user={}]",
              connProps.getUserName());
          result.setStatus(DatabaseStatus.NON_ADMIN_USER);
        }
        return;
      }

      // Step 2:  Check database version
      logger.debug("Retrieving database version and checking support");
      // The version is stored on the result before the support check, so callers see it even when
      // it is rejected.
      DatabaseVersion dbVersion = service.getDatabaseVersion();
      logger.debug("Database version is {}", dbVersion.getVersionString());
      result.setDatabaseVersion(dbVersion);

      boolean supportedVersion = service.isValidVersionForRepository(dbVersion);
      if (!supportedVersion) {
        logger.debug("Database version is not supported for Repositories [dbType={}, version={}]",
            dbType, dbVersion.getVersionString());
        result.setStatus(DatabaseStatus.UNSUPPORTED_VERSION);
        return;
      }

      // A MariaDB server is detected from the version string and rejected only when MySQL was
      // selected as the type.
      if (MySQLUtils.isMariaDb(dbVersion.getVersionString()) && dbType.equals(DatabaseType.MYSQL)) {
          logger.debug("MariaDB Host provided instead of MySQL in repo repository which is not supported.");
          result.setStatus(DatabaseStatus.UNSUPPORTED_REPOSITORY_ENGINE_EDITION);
          return;
      }

      if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLDB || dbType == DatabaseType.AZURESQLMI) {
          // The server's reported engine edition must map to the same DatabaseType the user chose;
          // choosing SQLSERVER but reaching a server whose edition maps to AZURESQLDB gives
          // UNSUPPORTED_REPOSITORY_ENGINE_EDITION.
          if (dbType != SqlServerEngineEdition.fromInt(service.getDatabaseServerInfo().getEngineEdition()).getDatabaseType()) {
              result.setStatus(DatabaseStatus.UNSUPPORTED_REPOSITORY_ENGINE_EDITION);
              return;
          }
      }

      // Type-specific gates: each helper sets the failing status itself, and this switch only
      // decides whether to stop; MySQL and other types have none here.
      switch(dbType) {
        case AZURESQLDB:
          boolean isAzureDBValid = isAzureRepoDatabaseValid((SQLServerService) service, creationProperties, result);
          if (!isAzureDBValid) {
            return;
          }
          break;
        case SQLSERVER:
          boolean authenticationModeIsInvalid = sqlServerAuthenticationModeNotValid(connProps, (SQLServerService) service, result);
          if (authenticationModeIsInvalid) {
            return;
          }
          break;
        case ORACLE:
          boolean multitenantNotValid = oracleMultitenantNotValid((OracleService) service, creationProperties, result);
          if (multitenantNotValid) {
            return;
          }
          break;
        default:
          break;
      }


      // Step 4:  Run all Health Checks that can be done on the database
      if (runHealthChecks) {
        // Only a failed InnoDB-engine check stops validation; other failed health checks leave the
        // status to become VALID, with the results still attached for the caller to show.
        healthChecksValidate(dbType, service, result);
        HealthCheckResults hcResults = result.getHealthCheckResults();
        if (hcResults != null && hcResults.getHasFailures()) {
          // Check specific health check categories that halt creation
          HealthCheckParameter[] parameters = hcResults.getFailedParameters();
          for (HealthCheckParameter param : parameters) {
            if (param.getType() == HealthCheckCategoryType.MYSQL_INNODB_ENGINE) {
              result.setStatus(DatabaseStatus.INNODB_NOT_ENABLED);
              return;
            }
          }
        }
      }

      // DATABASE VALID FOR REPOSITORY
      logger.debug("Database passed validation for Repository");
      result.setStatus(DatabaseStatus.VALID);

    } catch (InvalidConnectionPropertyException icpe) {
      // Raised before any connection is tried, for example while the delegate checks the
      // connection properties; the failure reason and exception are recorded as a failed
      // connection.
      logger.debug("Connection not attempted due to invalid connection property: {}", icpe.getMessage());
      result.setFailedConnection(icpe.getFailureReason(), icpe);
    } catch (DatabaseConnectionException dbe) {
      logger.debug("Connection to database failed [exception={}]", dbe.toString());
      // The cause of the connection exception is recorded, not the exception itself.
      result.setFailedConnection(dbe.getConnectionFailureReason(), dbe.getCause());
    } finally {
      closeDataSource(connProps, dataSource);
    }
  }

  // plaintext connection failed. Log and try custom/other connection method.
  private SingleConnectionDataSource processDatasourceBindConnectionException(ConnectionProperties connProps, DatabaseType dbType, RepositoryDatabaseValidationTestResult result, DatabaseConnectionException dce) {
    // Chooses a per-type retry after the first connection attempt failed. Each branch either
    // returns a newly opened data source, with the added driver properties left on connProps, or
    // throws. Most failed retries undo their property changes and rethrow the original exception.
    SingleConnectionDataSource dataSource = null;
    switch (dbType) {
      // Retries only when the failure is INVALID_SERVICE, no SID is set and a service name is; any
      // other Oracle failure is rethrown as is. A data source from the retry is validated just
      // like the first one.
      case ORACLE:
        if (dce.getConnectionFailureReason() == ConnectionFailureReason.INVALID_SERVICE
                && connProps.getOracleSID() == null && connProps.getServiceName() != null) {
          // Invalid service - Try using as SID if SID connection property not set and service name is not empty
          dataSource = processDatasourceBindExceptionOnOracle(connProps, dce);
        } else {
          throw dce;
        }
        try {
          validateDatasource(dataSource, dbType);
        } catch (DatasourceValidationException ex) {
          logger.warn("{} - [{}]", ex.getMessage(), connProps);
          throw ConnectionExceptionTranslator.translate(connProps, ex);
        }
        break;
      case SQLSERVER:
        dataSource = processDatasourceBindExceptionOnSqlServer(connProps, result, dce);
        break;
      case AZURESQLDB:
        // True when no encrypt value was supplied, in which case encrypt=true is added; a value
        // the user supplied, even "false", is left untouched.
        boolean encrypt = StringUtils.isEmpty(connProps.getJdbcDriverProperties().get("encrypt"));

        if (encrypt) {
          logger.debug("Attempting to connect using encrypt property set to [true]");
          connProps.addJdbcDriverProperty("encrypt", "true");
        }

        String authMode = "authentication";
        // The helper may replace the authentication driver property and returns its original
        // value; the retry counts as changed only when that original was non-null and differs from
        // the new value.
        String origAuth = CommonJdbcConnectionUtils.setDifferentSqlServerAuthenticationParameter(
                connProps.getJdbcDriverProperties(), authMode);
        String newAuth = connProps.getJdbcDriverProperties().get(authMode);
        boolean authChanged = origAuth != null && !origAuth.equals(newAuth);

        // With neither encrypt added nor authentication changed there is nothing new to try, so
        // the original failure is rethrown.
        if (!encrypt && !authChanged) {
          throw dce; //no sql server custom properties to try
        }

        try { //try encrypt or authentication properties on azure
          dataSource = getDataSource(connProps);
          // A connection that succeeds with the changed properties marks the result as a secure
          // connection.
          result.setSecureConnection(true);
        } catch (DatabaseConnectionException ex) {
          // Undoes only the changes this branch made, restoring the original authentication value,
          // before rethrowing the first exception.
          if (encrypt) {
            connProps.removeJdbcDriverProperty("encrypt");
          }
          if (authChanged) {
            connProps.addJdbcDriverProperty(authMode, origAuth);
          }
          throw dce; //azure connection with encrypt and authentication properties failed. Throw initial exception.
        }
        break;
      case MYSQL:
        dataSource = processDatasourceBindExceptionOnMySQL(connProps, result, dce);
        break;
      // Types without a retry strategy rethrow the original failure.
      default:
        throw dce;
    }
    return dataSource;
  }

  //custom exception logic through known SQL SERVER properties. continues 'if' statement from first failed connection
  private SingleConnectionDataSource  processDatasourceBindExceptionOnSqlServer(ConnectionProperties connProps, RepositoryDatabaseValidationTestResult result, DatabaseConnectionException dce) {
    SingleConnectionDataSource dataSource;
    // The full user name, including any domain part, decides whether NTLMv2 retries apply.
    String userName = connProps.getFullUserName();

    // Drivers other than Microsoft's get NTLMv2 and SSL retries; the Microsoft driver branch below
    // only tries encrypt.
    if (!JdbcConnectionUtils.isRepoUsingMicrosoftDriver(connProps.getDatabaseType())) {
      // An INVALID_USER failure for a user name with a domain retries with useNTLMv2=true alone,
      // without SSL.
      if (dce.getConnectionFailureReason() == ConnectionFailureReason.INVALID_USER && !StringUtils.isEmpty(ConnectionProperties.getDomain(userName))) {
        //   INVALID_USER with a domain user - try NTLMv2 authentication
        logger.debug("Attempting to connect using useNTLMv2 property set to [true]");
        connProps.addJdbcDriverProperty("useNTLMv2", "true");
        try {
          // Success here does not mark the result as a secure connection, unlike the SSL attempts
          // below.
          dataSource = getDataSource(connProps);
        } catch (DatabaseConnectionException ex) {
          connProps.removeJdbcDriverProperty("useNTLMv2");
          throw dce; //ntlm connection failed. Report original exception.
        }
      } else {
        //   ALL OTHER FAILURES  - Try using SSL, then SSL combined with NTLMv2 for domain users
        if (!StringUtils.isEmpty(connProps.getJdbcDriverProperties().get("ssl"))) {
          // An ssl value already supplied by the user means the SSL retry would repeat the failed
          // attempt, so the original failure is rethrown.
          throw dce;
        }

        logger.debug("Attempting to connect using ssl property set to [request]");
        // First tries ssl=request alone; success marks the connection as secure.
        connProps.addJdbcDriverProperty("ssl", "request");
        try {
          dataSource = getDataSource(connProps);
          result.setSecureConnection(true);
        } catch (DatabaseConnectionException ex) {
          // Without a domain there is no NTLMv2 variant to try, so ssl is removed again and the
          // first exception is reported.
          if (StringUtils.isEmpty(ConnectionProperties.getDomain(userName))) {
            connProps.removeJdbcDriverProperty("ssl");
            throw dce; //No NTLM property to add, non-ntlm ssl failed. Report original exception.
          }
          logger.debug("Attempting to connect using properties useNTLMv2=true and ssl=request");
          // Last attempt for domain users: ssl=request together with useNTLMv2=true.
          connProps.addJdbcDriverProperty("useNTLMv2", "true");
          try {
            dataSource = getDataSource(connProps);
            result.setSecureConnection(true);
          } catch (DatabaseConnectionException e) {
            // Both added properties are removed so the caller's connection properties are as they
            // were before the retries.
            connProps.removeJdbcDriverProperty("useNTLMv2");
            connProps.removeJdbcDriverProperty("ssl");
            throw dce; //situations tried. report original exception
          }
        }
      }

    }
    else {
      // True when encrypt is unset; only then is encrypt=true added and tried, otherwise the
      // original failure is rethrown at once.
      boolean encrypt = StringUtils.isEmpty(connProps.getJdbcDriverProperties().get("encrypt"));

      if (encrypt) {
        logger.debug("Attempting to connect using encrypt property set to [true]");
        connProps.addJdbcDriverProperty("encrypt", "true");
      }

      if (!encrypt) {
        throw dce; //no sql server custom properties to try
      }

      try { //try encrypt property on microsoft driver
        dataSource = getDataSource(connProps);
        result.setSecureConnection(true);
      } catch (DatabaseConnectionException ex) {
        // Removes the encrypt value added above so the properties match the failed first attempt
        // before the original exception is rethrown.
        connProps.removeJdbcDriverProperty("encrypt");
        throw dce; //sql server connection with encrypt property failed. Throw initial exception.
      }
    }

    return dataSource;
  }

  //custom exception logic through known ORACLE properties. continues 'if' statement from first failed connection
  private SingleConnectionDataSource  processDatasourceBindExceptionOnOracle(ConnectionProperties connProps, DatabaseConnectionException dce) {
    // Retries with the service name used as a SID.
    SingleConnectionDataSource dataSource;
    // Invalid service - Try using as SID if SID connection property not set and service name is not empty
    String service = connProps.getServiceName();
    // Moves the service name into the SID and clears the service name, so a service name "orcl" is
    // tried as SID "orcl".
    connProps.setOracleSID(service);
    connProps.setServiceName(null);
    logger.debug("Attempting to connect using [{}] as SID in place of service name", service);
    try {
      dataSource = getDataSource(connProps);
      logger.debug("Connection succeeded using [{}] as SID", service);
    } catch (DatabaseConnectionException ex) {
      logger.debug("Connection failed using [{}] as SID", service);
      // Only an INVALID_SID failure restores the service name and reports the first exception.
      if (ex.getConnectionFailureReason() == ConnectionFailureReason.INVALID_SID) {
        connProps.setServiceName(service);
        connProps.setOracleSID(null);
        throw dce; //try servicename and sid properties failed. Report original exception.
      }
      // Any other failure is thrown as the new exception, and connProps keeps the SID form.
      throw ex;
    }
    return dataSource;
  }

  //custom exception logic through known MySQL properties. continues 'if' statement from first failed connection
  private SingleConnectionDataSource processDatasourceBindExceptionOnMySQL(ConnectionProperties connProps, RepositoryDatabaseValidationTestResult result, DatabaseConnectionException dce) {
    // Retries with useSSL=true when no useSSL value was supplied; on success the result is marked
    // secure.
    SingleConnectionDataSource dataSource = null; //re-assigning to new connections in try-catches using custom driver properties
    //Try using SSL
    logger.debug("Attempting to connect using ssl property set to [request]");
    boolean useSSL = StringUtils.isEmpty(connProps.getJdbcDriverProperties().get("useSSL"));
    if (useSSL) {
      connProps.addJdbcDriverProperty("useSSL", "true");
    }
    try {
      dataSource = getDataSource(connProps);
      result.setSecureConnection(true);
    } catch (DatabaseConnectionException ex) {
      if (useSSL) {
        connProps.removeJdbcDriverProperty("useSSL");
      }
      // The useSSL value is removed only when this method added it, and the first exception is
      // reported in place of the retry's.
      throw dce; //ssl connection conditions failed. Report original exception.
    }

    return dataSource;
  }

  // check if Windows Authentication Only is set on SQL Server
  private boolean sqlServerAuthenticationModeNotValid(ConnectionProperties connProps,
                                                      SQLServerService service, RepositoryDatabaseValidationTestResult result) {
    // Returns true to stop validation. The Windows-Authentication-Only flag is stored on the
    // result either way.
    logger.debug("Checking SQL Server authentication policy");
    boolean winAuthOnly = service.isServerWindowsAuthenticationOnly();
    logger.debug("SQL Server in Windows Authentication Only Mode: {}", winAuthOnly);
    result.setWindowsAuthenticationOnly(winAuthOnly);

    // In Windows Authentication Only mode the login must exist on the server with matching case
    if (winAuthOnly && !service.isExistingLogin(connProps.getFullUserName())) {
      // Reported as a failed connection with reason INVALID_CASE_SENSITIVE_USER and no exception
      // attached.
      result.setStatus(DatabaseStatus.CONNECTION_FAILED);
      result.setFailedConnection(ConnectionFailureReason.INVALID_CASE_SENSITIVE_USER, null);
      return true;
    }
    return false;
  }

  boolean oracleMultitenantNotValid(OracleService service, RepositoryCreationProperties properties, RepositoryDatabaseValidationTestResult result) {
    // The database information is stored on the creation properties before any decision, so later
    // steps have it even for a non-multitenant database.
    DatabaseInformation dbInfo = service.getDatabaseInformation(service.getDatabaseVersion());
    properties.setOracleDatabaseInformation(dbInfo);

    // For a multitenant database the container GUID, id and name are saved on the properties
    // before the allow flag is checked.
    if (dbInfo.isMultitenant()) {
      properties.setContainerGUID(dbInfo.getDbGuid());
      properties.setContainerId(dbInfo.getContainerID());
      properties.setContainerName(dbInfo.getCdbName());
      // With multitenant repositories disabled by the system property, any multitenant database is
      // rejected.
      if (!ALLOW_ORACLE_MULTITENANT) {
        logger.warn("Oracle database is a multitenant container database, stopping creation wizard");
        result.setStatus(DatabaseStatus.ORACLE_DATABASE_IS_MULTI_TENANT);
        return true;
      } else {
        // Container id 1 is reported as the root status and 2 as the seed status, both stopping
        // the wizard; any other container id is accepted.
        if (dbInfo.getContainerID().longValue() == 1L) {
          logger.warn("Oracle database is a multitenant container database but instance is not PDB but CDB$ROOT, stopping creation wizard");
          result.setStatus(DatabaseStatus.ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBROOT);
          return true;
        } else if (dbInfo.getContainerID().longValue() == 2L) {
          logger.warn("Oracle database is a multitenant container database but instance is not PDB but CDB$SEED, stopping creation wizard");
          result.setStatus(DatabaseStatus.ORACLE_DATABASE_IS_MULTI_TENANT_AND_CDBSEED);
          return true;
        } else {
          logger.info("Oracle database is a multitenant container database");
        }
      }
    }
    return false;
  }

  /**
   * Three checks in order, each stopping at the first failure with its own status: the edition
   * must not be BASIC, the database must be writable, and it must be empty.
   */
  private boolean isAzureRepoDatabaseValid(SQLServerService service, RepositoryCreationProperties creationProperties, RepositoryDatabaseValidationTestResult result) {
    boolean isAzureRepoDatabaseValid;

    isAzureRepoDatabaseValid = service.getDatabaseServerInfo().getDatabaseEdition() != DatabaseEdition.BASIC;
    if (!isAzureRepoDatabaseValid) {
      result.setStatus(DatabaseStatus.UNSUPPORTED_AZURE_REPO_VERSION);
      return isAzureRepoDatabaseValid;
    }

    logger.debug("Checking if Azure database is writeable.");
    isAzureRepoDatabaseValid = service.isDatabaseWritable();
    if (!isAzureRepoDatabaseValid) {
      result.setStatus(DatabaseStatus.DATABASE_IS_READ_ONLY);
      return isAzureRepoDatabaseValid;
    }

    logger.debug("Checking if Azure database is empty.");
    isAzureRepoDatabaseValid = service.isDatabaseEmpty();
    if (!isAzureRepoDatabaseValid) {
      result.setStatus(DatabaseStatus.DATABASE_NOT_EMPTY);
    }
    return isAzureRepoDatabaseValid;
  }

  private void healthChecksValidate(DatabaseType dbType, DatabaseService service, RepositoryDatabaseValidationTestResult result) {
    // Failures are logged one by one only when debug logging is on; either way the results are
    // stored on the result object.
    try {
      logger.debug("Running health checks against database");
      HealthCheckResults hcResults = service.runHealthChecks();
      // A null result means the delegate runs no health checks for this type, and the result's
      // health check results are left unset.
      if (hcResults != null) {
        if (logger.isDebugEnabled()) {
          if (hcResults.getHasFailures()) {
            HealthCheckParameter[] parameters = hcResults.getFailedParameters();
            for (HealthCheckParameter param : parameters) {
              logger.debug("Failed Health Check Parameter: {}", param);
            }
          } else {
            logger.debug("No health check failures reported");
          }
        }
        result.setHealthCheckResults(hcResults);
      } else {
        logger.debug("No health checks run for database type {}", dbType);
      }
    } catch (HealthCheckException hce) {
      logger.debug("Error running health checks [exception={}]", hce.toString());
      // A health check error is stored on the result instead of being thrown, so validation
      // continues after it.
      result.setHealthCheckResults(hce);
    }
  }

  private void createRepositoryImpl(RepositoryCreationProperties repoCreationProperties, String activityId) {
    logger.debug("Creating Repository: {}", repoCreationProperties);
    // Every outcome, including validation failures and unexpected errors, is recorded in this
    // activity's action collection; nothing is thrown to the caller.
    WizardActionCollection actionCollection = getActionCollection(activityId);

    // Validate the Repository properties unless they carry this service's validation flag
    if (repoCreationProperties.getValidationFlag() != hashCode()) {
      // Properties already stamped with this instance's hashCode skip this block, which includes a
      // full database and user validation with its own connections.
      logger.debug("Validating Repository creation properties");
      try {
        validateRepositoryCreationProperties(repoCreationProperties, actionCollection);
        // The stamp is set only after validation passes, so properties that failed are validated
        // again on the next run.
        repoCreationProperties.setValidationFlag(hashCode());
      } catch (InvalidRepositoryPropertiesException irpe) {
        logger.debug("Validation of Repository creation properties failed: {}", irpe.toString());
        // Validation failures add a failed action and return before any creation step, so a
        // blocking caller throws RepositoryCreationException.
        actionCollection.addFailedAction("Invalid Repository creation properties", irpe);
        return;
      } catch (Throwable e) {
        logger.debug("Unexpected error during Repository creation", e);
        actionCollection.addFailedAction("Unexpected error during Repository creation", e);
        return;
      }
    }

    ConnectionProperties connProps = repoCreationProperties.getAdministratorConnectionProperties();
    SingleConnectionDataSource dataSource = null;
    try {

      // The contact is notified before any connection is opened for creation.
      autoEmailService.repositoryBeingCreated(repoCreationProperties.getContactName(),
              repoCreationProperties.getContactEmail());

      actionCollection.addInProgressAction("Initiating Repository creation");

      actionCollection.addInProgressAction("Connecting to Repository database");

      // Step 1:  Establish internal connection
      logger.debug("Connecting to database for Repository creation");
      // A connection failure here is caught below and recorded as a failed action that names the
      // connection step.
      dataSource = getDataSource(connProps);

      // Interrupt checked following data source connection
      if (!Thread.currentThread().isInterrupted()) {
        // Creation is cancelled by interrupting the thread; isInterrupted does not clear the flag,
        // so the later checks see the same interrupt.
        DatabaseService service = getServiceDelegate(connProps.getDatabaseType());

        // Step 2:  Get the database/server/instance name from the database
        logger.debug("Retrieving database/server/instance name");
        repoCreationProperties.setDatabaseIdentifierName(service.getDatabaseIdentifierName());

        // Step 3:  Initialize the database with database-specific instructions for Repositories
        logger.debug("Initializing database for Repository");
        service.initializeDatabaseForRepository(repoCreationProperties, actionCollection);

        // The initialization connection is released before the script step, which receives only
        // the properties and the action collection.
        closeDataSource(connProps, dataSource);

      }

      // Step 4:  Run Creation scripts for Repository schema and objects
      // Only if database has been initialized successfully (action type 2 is a failed action)
      if (actionCollection.getLastAction().getActionType() != 2
              && !Thread.currentThread().isInterrupted()) {
        // Scripts run only if initialization did not end with a failed action and no interrupt has
        // arrived.
        logger.debug("Running Repository creation scripts");
        repoCreationService.execute(repoCreationProperties, actionCollection);
      }

      // Interrupt checked following schema object creation
      if (Thread.currentThread().isInterrupted()) {
        // An interrupt seen at this point ends creation with a cancelled action in place of
        // completion.
        logger.debug("Repository creation was cancelled");
        actionCollection.addCancelledAction("Repository creation has been cancelled");
      } else if (actionCollection.getLastAction().getActionType() != 2) {

        // Warnings collected during creation are only logged at debug level here; they do not
        // change the outcome.
        if (logger.isDebugEnabled()) {
          for ( WarningAction warningAction : actionCollection.getWarnings()) {
            logger.debug("Repository Creation Warning: {}", warningAction.getDescription());
          }
        }

        if (logger.isInfoEnabled()) {
          // Builds a single log entry of the repository's connection details, without the
          // password.
          StringBuilder info = new StringBuilder();
          DatabaseType type = connProps.getDatabaseType();
          info.append("Repository Created [")
              .append("databaseType=")
              .append(type)
              .append(", user=")
              .append(repoCreationProperties.getRepositoryUser());
          // For Oracle a full connect string is logged as given; otherwise host and port, with the
          // service name when set and the SID when not.
          if (type == DatabaseType.ORACLE) {
            String connString = connProps.getOracleConnectionString();
            if (StringUtils.isEmpty(connString)) {
              info.append(", host=")
                  .append(connProps.getHost())
                  .append(", port=")
                  .append(connProps.getPort());
              if (StringUtils.isEmpty(connProps.getServiceName())) {
                info.append(", sid=")
                    .append(connProps.getOracleSID());
              } else {
                info.append(", serviceName=")
                    .append(connProps.getServiceName());
              }
            } else {
              info.append(", connectString=").append(connString);
            }
          } else {
            info.append(", host=").append(connProps.getHost())
                .append(", port=")
                .append(connProps.getPort())
                .append(", database=")
                .append(connProps.getDatabaseName());
          }
          info.append(']');
          // escapeJava turns control characters such as line breaks into escape sequences, and any
          // CR or LF left become spaces, so the entry stays on one line.
          conlogLogger.info("{}", StringEscapeUtils.escapeJava(info.toString()).replaceAll("[\\r\\n]", " "));
        }

        // Step 5a:  Install all evaluation licenses we have available
        Map<?, ?> installErrors = licenseInformationService.installDefaultLicenses();
        // Each license error adds a failed action, but creation still goes on and ends with a
        // completed action, so a blocking caller does not throw for license errors alone.
        if (!installErrors.isEmpty()) {
          // There were errors that occurred while installing licenses
          for (Map.Entry<?, ?> entry : installErrors.entrySet()) {
            String runtimeMessage = "There was an error installing evaluation license for "
                    + entry.getKey()
                    + ". Please contact Acme support for help.";
            logger.debug(runtimeMessage);
            actionCollection.addFailedAction(runtimeMessage, (Throwable) entry.getValue());
          }
        }

        // Step 5b:  Signal the IDC Repository Monitor to pick up the new Repository properties
        actionCollection.addInProgressAction("Initializing Repository (this may take up to 30 seconds)");
        logger.debug("Signaling IDC to pick up Repository Properties");
        // After this signal the loop below polls the IDC state.
        repoMonitor.queryRepo();

        // Wait for IDC to start
        try {
          // Polls every 500 ms until the IDC state is STARTED or 30000 ms have passed, about 60
          // polls at most; a timeout still reports creation as completed.
          long currentTime = System.currentTimeMillis();

          // Spend no more than 30 seconds waiting for IDC to start
          long limit = currentTime + 30000;
          // The state is checked before the first sleep, so an IDC already STARTED adds no delay.
          while ((IDCStateProviderService.getState() != IDCState.STARTED)
              && (currentTime < limit)) {
            Thread.sleep(500);
            currentTime = System.currentTimeMillis();
          }
        } catch (InterruptedException ignore) {}
        // An interrupt during the wait only ends the wait early; creation is still reported as
        // completed.
        actionCollection.addCompletedAction("Repository has been created");
      }
    } catch (DatabaseConnectionException dce) {
      logger.debug("Error establishing connection to the Repository database", dce);
      // Any other Throwable, including errors from scripts, licenses or notification, is recorded
      // below as an unexpected failure instead of propagating.
      actionCollection.addFailedAction("Error establishing connection to the Repository database", dce);
    } catch (Throwable e) {
      logger.debug("Unexpected error during Repository creation", e);
      actionCollection.addFailedAction("Unexpected error during Repository creation", e);
    } finally {
      // Close internal connection
      closeDataSource(connProps, dataSource);
    }
  }

  private void validateRepositoryCreationProperties(RepositoryCreationProperties repoCreationProperties, WizardActionCollection actionCollection) throws InvalidRepositoryPropertiesException {
    // Each step throws InvalidRepositoryPropertiesException with a localized message at the first
    // failure, so later steps, with their connections, are skipped.
    actionCollection.addInProgressAction("Validating the Repository properties");

    // Step 1:  Validate required creation properties
    List<String> missingProps = repoCreationProperties.validateProperties();
    // Joins the missing property names with commas and no spaces; for example "host" and "port"
    // become "host,port".
    if (!missingProps.isEmpty()) {
      StringBuilder missingPropsBuilder = new StringBuilder();
      missingPropsBuilder.append(missingProps.get(0));
      for (int index = 1; index < missingProps.size(); index++) {
        missingPropsBuilder.append(',').append(missingProps.get(index));
      }

      String runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.missing.prop.names"), missingPropsBuilder.toString());
      throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
    }

    // Step 2:  Validate database name
    actionCollection.addInProgressAction("Validating the Repository database");

    // Health checks are off here, so the InnoDB check and other health checks are not part of
    // creation-time validation.
    RepositoryDatabaseValidationTestResult dbValidationResult = validateDatabaseForRepository(repoCreationProperties.getAdministratorConnectionProperties(), repoCreationProperties, false);
    String runtimeMessage = null;
    // Statuses with no case here, including VALID, produce no message, and validation goes on.
    switch (dbValidationResult.getStatus()) {
      case UNSUPPORTED_REPOSITORY_DATABASE_TYPE:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.unsupported.repo.dbtype"), repoCreationProperties.getDatabaseType());
        break;
      case UNSUPPORTED_REPOSITORY_ENGINE_EDITION:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.unsupported.engine.edition"), repoCreationProperties.getDatabaseType());
        break;
      case CONNECTION_FAILED:
        // Uses the localized message of the recorded connection exception as the message argument.
        String connExMessage = dbValidationResult.getConnectionException().getLocalizedMessage();
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.failed.connection"), connExMessage);
        break;
      case NON_ADMIN_USER:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.noadmin.user"), repoCreationProperties.getAdministratorUser());
        break;
      case UNSUPPORTED_VERSION:
        runtimeMessage = resourceBundle.getString("create.repo.unsupported.version");
        break;
      case SYS_USER_NOT_SUPPORTED:
        runtimeMessage = resourceBundle.getString("create.repo.sys.user");
        break;
      case UNSUPPORTED_AZURE_REPO_VERSION:
        runtimeMessage = resourceBundle.getString("create.repo.azure.supported.version");
        break;
      case DATABASE_IS_READ_ONLY:
        runtimeMessage = resourceBundle.getString("create.repo.azure.readOnlyDB");
        break;
      case DATABASE_NOT_EMPTY:
        runtimeMessage = resourceBundle.getString("create.repo.azure.emptyDb");
        break;
      default:
        break;
    }

    if (runtimeMessage != null) {
      throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
    }

    // Step 3: Validate the database for the storage of a Repository, depending on the database type
    switch (repoCreationProperties.getDatabaseType()) {
      // Only MySQL, SQL Server and Oracle have a type-specific step; other types go straight to
      // the user validation.
      case MYSQL:
        validateMySQLRepositoryCreationProperties(repoCreationProperties, actionCollection);
        break;
      case SQLSERVER:
        validateSQLServerRepositoryCreationProperties(repoCreationProperties, actionCollection);
        break;
      case ORACLE:
        validateOracleRepositoryCreationProperties(repoCreationProperties, actionCollection);
        break;
    }

    // Step 4:  Validate Repository User
    // Depending upon the database type, there may be slightly different instructions on
    // how to validate the repository user.  There are basic checks (username validity, etc.) and
    // checks whether the user already holds a Repository.
    actionCollection.addInProgressAction("Validating the Repository user");

    String repositoryUser = repoCreationProperties.getRepositoryUser();
    // Uses the public user check, which opens and closes its own administrator connection.
    UserValidationResult userValidationResult = validateRepositoryUser(repoCreationProperties);
    UserStatus userStatus = userValidationResult.getStatus();
    runtimeMessage = null;
    // Statuses with no case here, including VALID, leave the message null, so validation succeeds.
    switch (userStatus) {
      case INVALID_EMPTY_USERNAME:
        runtimeMessage = resourceBundle.getString("create.repo.no.user");
        break;
      case INVALID_EMPTY_PASSWORD:
        runtimeMessage = resourceBundle.getString("create.repo.no.pass");
        break;
      case INVALID_USER_EXISTS:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.user.exists"), repositoryUser);
        break;
      case INVALID_USER_NAME:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.invalid.user"), repositoryUser);
        break;
      case INVALID_USER_CREATION_ERROR:
        String message = userValidationResult.getUserCreationException().getLocalizedMessage();
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.user.create.failed"), message);
        break;
      case INVALID_USERNAME_EXCEEDS_MAX_LENGTH:
        // The delegate's limit is looked up only to fill the message; the check itself was done in
        // validateRepositoryUser.
        DatabaseService service = getServiceDelegate(repoCreationProperties.getDatabaseType());
        int maxUserLength = service.getMaximumUserNameLength();
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.user.too.long"), repositoryUser, maxUserLength);
        break;
      case INVALID_PASSWORD_EXCEEDS_MAX_LENGTH:
        service = getServiceDelegate(repoCreationProperties.getDatabaseType());
        int maxPasswordLength = service.getMaximumPasswordLength();
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.pass.too.long"), repositoryUser, maxPasswordLength);
        break;
      case INVALID_USER_DOES_NOT_EXIST:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.user.noexist"), repositoryUser);
        break;
      case INVALID_SA_USER:
        runtimeMessage = resourceBundle.getString("create.repo.sa.notallowed");
        break;
      case INVALID_CONNECTION_ERROR:
        String connectExpMessage = userValidationResult.getConnectionException().getLocalizedMessage();
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.connection.failed"), connectExpMessage);
        break;
      case INVALID_SCHEMA_HAS_FULL_REPOSITORY:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.exists"), repositoryUser);
        break;
      case INVALID_SCHEMA_HAS_OLDER_VERSION:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.older.version"), repositoryUser);
        break;
      case INVALID_SCHEMA_HAS_NEWER_VERSION:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.newer.version"), repositoryUser);
        break;
      case INVALID_SCHEMA_HAS_NONIGNITE_OBJECTS:
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.nondpa.objects"), repositoryUser);
        break;
    }

    if (runtimeMessage != null) {
      throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
    }

  }

  private void validateOracleRepositoryCreationProperties(RepositoryCreationProperties repoCreationProperties, WizardActionCollection actionCollection) throws InvalidRepositoryPropertiesException {
    actionCollection.addInProgressAction("Validating the Oracle tablespaces for Repository");
    // The named tablespaces are matched against the list the database returns, and the matched
    // objects are stored on the properties.
    String permName = repoCreationProperties.getDefaultTablespaceName();
    String tempName = repoCreationProperties.getTemporaryTablespaceName();
    OracleTablespaces tablespaces = getOracleTablespaces(repoCreationProperties);
    OracleTablespace permTablespace = tablespaces.getTablespaceByName(permName);
    String runtimeMessage = null;

    if (permTablespace == null) {
      runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.oracle.default.ts.noexist"), permName);
      throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
    } else {
      // Storing the tablespace objects is needed before the check below, which reads them from the
      // properties and throws if either is null.
      repoCreationProperties.setTablespace(permTablespace);
    }
    OracleTemporaryTablespace tempTablespace = tablespaces.getTemporaryTablespaceByName(tempName);
    if (tempTablespace == null) {
      runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.oracle.temp.ts.noexist"), tempName);
      throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
    } else {
      repoCreationProperties.setTempTablespace(tempTablespace);
    }

    // Reports only the statuses mapped below; if the tablespaces are invalid but neither status
    // has a case, no exception is thrown.
    TablespaceTestResult tspTestResult = validateOracleTablespacesForRepository(repoCreationProperties);
    if (!tspTestResult.getTablespacesValid()) {
      runtimeMessage = null;
      // The permanent tablespace is checked first; the temporary one is reported only when the
      // permanent one produced no message.
      switch (tspTestResult.getPermanentTablespaceStatus()) {
        case DOES_NOT_EXIST:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.oracle.perm.ts.noexist"), permName);
          break;
        case INSUFFICIENT_SPACE_FOR_OBJECTS:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.oracle.default.ts.nospace"), permName);
          break;
      }

      if (runtimeMessage != null) {
        throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
      }

      runtimeMessage = null;
      switch (tspTestResult.getTemporaryTablespaceStatus()) {
        case DOES_NOT_EXIST:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.oracle.temp.ts.noexist"), tempName);
          break;
        case NO_DATAFILES:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.oracle.temp.ts.nodatafile"), tempName);
          break;
        case NO_DATAFILES_ONLINE:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.oracle.temp.ts.no.online.datafile"), tempName);
          break;
      }
      if (runtimeMessage != null) {
        throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
      }
    }
  }

  private void validateSQLServerRepositoryCreationProperties(RepositoryCreationProperties repoCreationProperties, WizardActionCollection actionCollection) throws InvalidRepositoryPropertiesException {
    actionCollection.addInProgressAction("Validating the SQL Server database");
    String runtimeMessage = null;
    String databaseName = repoCreationProperties.getDatabaseName();

    // A new database is checked with a trial creation; an existing one is looked up by name and
    // rejected for any of the listed states.
    if (repoCreationProperties.isNewDatabase()) {
      String dataFile = repoCreationProperties.getDataFilePath();
      String logFile = repoCreationProperties.getLogFilePath();
      // This test changes the properties' administrator connection to the system database.
      DatabaseCreationTestResult result = testSQLServerDatabaseCreation(repoCreationProperties);

      switch (result.getStatus()) {
        case FAILED_WITH_EXCEPTION:
          String message = result.getFailureException().getLocalizedMessage();
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.create.exception"), message);
          break;
        case DATABASE_NAME_EXCEEDS_MAX_LENGTH:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.db.name.too.long"), databaseName);
          break;
        case DATABASE_ALREADY_EXISTS:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.db.already.exists"), databaseName);
          break;
        case FILE_ALREADY_EXISTS:
          // With both files present both are named; otherwise the data file is named if present,
          // and any other case names the log file.
          if (result.getDataFileExists() && result.getLogFileExists()) {
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.files.already.exist"), dataFile, logFile);
          } else if (result.getDataFileExists()) {
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.data.file.already.exists"), dataFile);
          } else {
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.log.file.already.exists"), logFile);
          }
          break;
      }
    } else {
      // The database list is fetched for the repository user over the administrator connection.
      SQLServerDatabases databases = getSQLServerDatabases(repoCreationProperties);
      SQLServerDatabase database = databases.getDatabase(databaseName);

      if (database == null) {
        runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.db.no.exist"), databaseName);
      } else {
        DatabaseState state = database.getState();
        // States without a case are accepted without a message.
        switch (state) {
          // Invalid options
          case FULL_REPOSITORY_INSTALL:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.full.repo"), databaseName);
            break;
          case REPOSITORY_NEWER_VERSION:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.newer.repo.version"), databaseName);
            break;
          case REPOSITORY_OLDER_VERSION:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.old.repo.version"), databaseName);
            break;
          case CONPRM_NOT_OWNED_BY_IGNITE:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.non.dpa.user"), databaseName);
            break;
          case IGNITE_MAPPED_TO_OTHER_LOGIN:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.non.bad.user.mapping"), databaseName);
            break;
          case CONPRM_NOT_OWNED_BY_DBO:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.non.dbo"), databaseName);
            break;
          case SYSTEM_DATABASE:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.system.db"), databaseName);
            break;
          case NO_IGNITE_OBJECTS:
            runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.nonDPA.objects"), databaseName);
            break;
          // Valid options with no message
          default:
            break;
        }
      }
    }

    if (runtimeMessage != null) {
      throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
    }
  }

  private void validateMySQLRepositoryCreationProperties(RepositoryCreationProperties repoCreationProperties, WizardActionCollection actionCollection) throws InvalidRepositoryPropertiesException {
    actionCollection.addInProgressAction("Validating the MySQL database");
    String runtimeMessage = null;
    String databaseName = repoCreationProperties.getDatabaseName();

    // A new MySQL database gets a trial creation; an existing one must appear in the server's list
    // under a non-null state.
    if (repoCreationProperties.isNewDatabase()) {
      DatabaseCreationTestResult result = testMySQLDatabaseCreation(repoCreationProperties);

      switch (result.getStatus()) {
        case FAILED_WITH_EXCEPTION:
          String message = result.getFailureException().getLocalizedMessage();
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.mysql.create.exception"), message);
          break;
        case DATABASE_NAME_EXCEEDS_MAX_LENGTH:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.mysql.databaseNameExceedsLength"), databaseName);
          break;
        case DATABASE_ALREADY_EXISTS:
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.mysql.sqldatabaseexists"), databaseName);
          break;
      }
    } else {

      Map<String, DatabaseState> databases = getMySQLDatabases(repoCreationProperties);

      boolean databaseExists = false;
      DatabaseState databaseStatus = null;

      // The name match ignores case, so "Repo" matches a listed "repo"; the first match found
      // wins.
      for (String database : databases.keySet()) {
        if (database.equalsIgnoreCase(databaseName)) {
          databaseExists = true;
          databaseStatus = databases.get(database);
          break;
        }
      }

      // A missing database and a listed one with a null state get the same message.
      if (!databaseExists || databaseStatus == null) {
        runtimeMessage = MessageFormat.format(resourceBundle.getString("error.createrepo.storage.noemptydb"), databaseName);
      } else {
        if (databaseStatus == DatabaseState.SYSTEM_DATABASE) {
          runtimeMessage = MessageFormat.format(resourceBundle.getString("create.repo.sqlserver.system.db"), databaseName);
        }
      }
    }

    if (runtimeMessage != null) {
      throw new InvalidRepositoryPropertiesException(repoCreationProperties, runtimeMessage);
    }
  }

  private String loadCreateRepoUserScript(String scriptPath) {
    // The script is read from the given resource path; line endings are normalized to LF before
    // any placeholder is replaced.
    String script = FileUtils.getFileContents(scriptPath);
    script = script.replaceAll(StringUtils.getCarriageReturnLineFeed(), StringUtils.getLineFeed());

    String ipAddr = null;
    try {
      // Failing to read the server's IP is tolerated; the script is then returned with its IP
      // placeholder unchanged.
      ipAddr = ServerInfoUtils.getIP();
    } catch (Exception e) {
      logger.debug("IP address of DPA could not be determined.  MySQL create-repo-user script will not have IP field replaced.");
    }

    // Every occurrence of the <IP> placeholder is replaced, and only when an address was found.
    if(!StringUtils.isEmpty(ipAddr)) {
      script = script.replaceAll("<IP>", ipAddr);
    }
    return script;
  }

  private void validateDatasource(SingleConnectionDataSource dataSource, DatabaseType dbType) {
    // Setting the system property to true in any letter case skips the check entirely; unset or
    // any other value runs it.
    boolean skipValidation = Boolean.parseBoolean(System.getProperty("com.zaltadex.idc.repo.wizard.skip.datasource.validation", "false"));
    if (!skipValidation) {
      // The connection is opened just for this check and closed by try-with-resources whether or
      // not validation passes.
      try (Connection conn = dataSource.getConnection()) {
        JdbcConnectionUtils.validateDataSource(conn, dbType);
      } catch (DatasourceValidationException ex) {
        throw ex;
      } catch (Exception e) {
        // Any other failure, such as one while opening the connection, is wrapped so callers
        // handle a single exception type.
        throw new DatasourceValidationException("Unable to validate the repository " +
                "database connection. " + e, e);
      }
    }
  }

  private SingleConnectionDataSource getDataSource(DatabaseService service, ConnectionProperties connProps) {
    // Overrides the connect database only when the delegate names a system database, and this
    // change stays on the caller's properties.
    String databaseName = service.getSystemDatabase();
    if (databaseName != null) {
      logger.debug("Setting connection database to {} [dbType={}]", databaseName, connProps.getDatabaseType());
      connProps.setDatabaseName(databaseName);
    }

    // The one-argument getDataSource opens the data source from the updated properties.
    return getDataSource(connProps);

  }
}
