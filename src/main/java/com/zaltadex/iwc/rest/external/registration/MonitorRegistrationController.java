/*
 * Handles two admin-only POST endpoints under /databases: one registers a database instance for
 * monitoring and one unregisters it. Registration first normalizes and checks the request DTO
 * (authentication schema, credentials, type, port, deployment). It then copies the DTO into a
 * MonitoredDatabaseRegistrationProperties bean with rules for each database type, and takes one of
 * two paths: databaseRegService.registerDatabase when isSupportingNewValidation allows it, or the
 * wizard services, which validate the connection, the monitoring user and, for some Oracle setups,
 * a SYS connection before registering. Unregistration rebuilds its properties from the stored
 * monitor and its stored credentials, then unregisters. Both record the action through
 * saveRegistrationInfo and return the id with "SUCCESS"; failures are thrown as DpaException
 * carrying an HTTP status.
 */
package com.zaltadex.iwc.rest.external.registration;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.wizard.converter.WizardDomainObjectsConverter;
import com.zaltadex.idc.wizard.domain.AbstractWizardPropertyBean;
import com.zaltadex.idc.wizard.domain.DatabaseRegistrationException;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseUnregistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.FailedAction;
import com.zaltadex.idc.wizard.domain.oracle.SysConnectionTestResult;
import com.zaltadex.idc.wizard.services.DatabaseRegistrationService;
import com.zaltadex.idc.wizard.services.DatabaseUnregistrationService;
import com.zaltadex.ignite.common.database.AuthenticationSchema;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.exceptions.WizardExceptionMapper;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.RestResponseUtils;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestErrorInfo;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.registration.domain.RegisterDatabaseDto;
import com.zaltadex.iwc.rest.external.registration.domain.RegistrationResultDTO;
import com.zaltadex.iwc.rest.external.registration.domain.UnregisterDatabaseDTO;
import com.zaltadex.iwc.rest.internal.novawizards.utils.ApplicationProcessUtils;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.database.properties.domain.enums.SslMode;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.registration.domain.RegistrationAction;
import com.telletix.dpa.database.registration.domain.RegistrationFlow;
import com.telletix.dpa.database.sybase.validation.connection.domain.builders.SybaseDatabaseConnectionPropertiesBuilder;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.handlers.exceptions.DatabaseMonitorValidationExceptionManager;
import com.telletix.dpa.database.validation.handlers.statuses.DatabaseMonitorValidationStatusManager;
import com.telletix.dpa.monitor.common.validation.service.MonitorValidationService;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * Holds only final, constructor-injected collaborators; all state for one request lives in that
 * request's DTO and in the properties bean the handler builds, so calls share nothing else in this
 * class.
 */
@RestController
@RequestMapping("/databases")
@Api(tags = "Database Registration", description = "Register or unregister database instances for monitoring.")
public class MonitorRegistrationController extends DatabaseRestController {
  private static final Logger LOGGER = LoggerFactory.getLogger(MonitorRegistrationController.class);
  /**
   * Context parameter name for the warning added when a database group is longer than 50
   * characters after trimming.
   */
  private static final String DATABASE_GROUP = "databaseGroup";
  /**
   * Context parameter name attached to errors for an unsupported database type or an unsupported
   * type and deployment pair.
   */
  private static final String DATABASE_TYPE = "databaseType";
  private static final String ACTIVE_DIRECTORY_SERVICE_PRINCIPAL = "ActiveDirectoryServicePrincipal";

  /**
   * Accepted as an alias in mapAuthenticationSchema: MESP is matched ignoring case and stored as
   * the ADSP key, and MEP is stored as the AD key.
   */
  public static final String MESP = "MESP";
  public static final String MEP = "MEP";


  /**
   * Wizard-layer service for the older registration path: connection validation, monitoring-user
   * validation, the Oracle SYS connection test and the final registerMonitoredDatabase call.
   */
  private final DatabaseRegistrationService databaseRegistrationService;
  /**
   * Used only by unregisterMonitor, first for the optional connection validation and then for the
   * unregistration itself.
   */
  private final DatabaseUnregistrationService databaseUnregistrationService;
  /**
   * Supplies the stored DatabaseMonitor for an id; unregisterMonitor treats a null result as an
   * unknown id.
   */
  private final DatabaseManager databaseManager;
  /**
   * Turns failed validation results into errors and returns an Optional, which is empty when it
   * has no mapping for the result.
   */
  private final WizardExceptionMapper wizardExceptionMapper;
  /**
   * Fully qualified because its simple name clashes with the wizard service above; it runs the
   * newer registration path and records every registration and unregistration.
   */
  private final com.telletix.dpa.database.registration.DatabaseRegistrationService databaseRegService;
  /**
   * Converts the wizard properties bean into DatabaseRegistrationProperties, the input the newer
   * registration path needs.
   */
  private final WizardDomainObjectsConverter domainObjectsConverter;

  private final MonitorValidationService oracleValidationService;
  /**
   * Asked whether isCyberArkEnabled holds for DATABASE credentials; the answer decides which
   * credential inputs registration demands and whether unregistration reads stored credentials.
   */
  private final CredentialsInitializer credentialsInitializer;

  /**
   * The bean qualified as monDbCredentialsService; unregisterMonitor loads the stored monitoring
   * user and password from it by database id.
   */
  private final CredentialsService credentialsService;

  /**
   * Converts a DatabaseValidationResult from the newer path into an optional exception, which
   * registerMonitor passes to ExceptionUtils.
   */
  private final DatabaseMonitorValidationStatusManager databaseMonitorValidationStatusManager;
  /**
   * Receives any exception thrown by databaseRegService.registerDatabase; registration continues
   * with the result it had before the call if this returns normally.
   */
  private final DatabaseMonitorValidationExceptionManager databaseMonitorValidationExceptionManager;

  @Autowired
  public MonitorRegistrationController(
      DatabaseRegistrationService databaseRegistrationService,
      DatabaseUnregistrationService databaseUnregistrationService,
      DatabaseManager databaseManager,
      WizardExceptionMapper wizardExceptionMapper,
      @Qualifier("databaseRegService") com.telletix.dpa.database.registration.DatabaseRegistrationService databaseRegService,
      @Qualifier("oracleValidationService") MonitorValidationService oracleValidationService,
      @Qualifier("credentialsInitializer") CredentialsInitializer credentialsInitializer,
      @Qualifier("monDbCredentialsService") CredentialsService credentialsService,
      WizardDomainObjectsConverter domainObjectsConverter,
      DatabaseMonitorValidationStatusManager databaseMonitorValidationStatusManager,
      DatabaseMonitorValidationExceptionManager databaseMonitorValidationExceptionManager) {
    this.wizardExceptionMapper = wizardExceptionMapper;
    this.databaseRegistrationService = databaseRegistrationService;
    this.databaseUnregistrationService = databaseUnregistrationService;
    this.databaseManager = databaseManager;
    this.databaseRegService = databaseRegService;
    this.oracleValidationService = oracleValidationService;
    this.domainObjectsConverter = domainObjectsConverter;
    this.credentialsInitializer = credentialsInitializer;
    this.credentialsService = credentialsService;
    this.databaseMonitorValidationStatusManager = databaseMonitorValidationStatusManager;
    this.databaseMonitorValidationExceptionManager = databaseMonitorValidationExceptionManager;
  }

  @RequestMapping(value = "/unregister-monitor", method = RequestMethod.POST)
  @ApiOperation("Unregister a database instance.")
  @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
      @ApiResponse(code = 400, message = "An error occurred")})
  public ResponseEntity<RestResponse<RegistrationResultDTO>> unregisterMonitor(
      @RequestBody @ApiParam(value = "The ID of the database instance, as well as the sysadmin credentials and other options. See the UnregisterDatabase model.", name = "unregisteredDatabase") UnregisterDatabaseDTO unregisteredDatabase)
      throws RepositoryNotAccessibleException, RepositoryAccessException {
    // The admin check runs before the monitor is looked up, so a caller without rights learns
    // nothing about which ids exist.
    validateAdminRights("Unregister a database instance");
    int databaseId = unregisteredDatabase.getDatabaseId();
    DatabaseMonitor data = databaseManager.getDatabaseMonitorByID(databaseId);

    // An unknown id is a client error (400 DATABASE_NOT_FOUND), not a 404.
    if (data == null) {
      throw new DpaException(
          ExceptionCode.DATABASE_NOT_FOUND,
          MessageSeverity.ERROR,
          HttpStatus.BAD_REQUEST,
          "Cannot find monitored database with databaseId '" + databaseId + "'.");
    }

    // Removing the monitoring user implies removing its database objects, so the pair (user=true,
    // objects=false) becomes (true, true); every later check reads the adjusted flag.
    if (unregisteredDatabase.getRemoveMonitoringUser() && !unregisteredDatabase.getRemoveDatabaseObjects()) {
      unregisteredDatabase.setRemoveDatabaseObjects(true);
    }

    // The type comes from the stored monitor, never from the request.
    DatabaseType databaseType = DatabaseType.fromString(data.getDatabaseType());

    // Host, port, names and SSL mode are copied from the stored settings, so the request only
    // supplies the id, the removal flags and the sysadmin credentials.
    MonitoredDatabaseUnregistrationProperties unregisterProperties = new MonitoredDatabaseUnregistrationProperties();
    MonitoredDatabaseProperties databaseProperties = data.getMonitoredDatabaseProperties();

    unregisterProperties.setDatabaseID(databaseId);
    unregisterProperties.setDatabaseType(databaseType);
    unregisterProperties.setHost(databaseProperties.getHost());
    unregisterProperties.setPort(databaseProperties.getPort());
    unregisterProperties.setDatabaseName(databaseProperties.getDatabaseName());
    unregisterProperties.setServiceName(databaseProperties.getServiceName());
    unregisterProperties.setSslMode(databaseProperties.getSslMode());

    // For Oracle the stored connection string is classified: a full connect descriptor sets option
    // "descriptor", any other non-empty string is treated as a connect name, and an empty string
    // sets neither option.
    if (databaseType == DatabaseType.ORACLE) {
      unregisterProperties.setOracleSID(databaseProperties.getOracleSID());
      unregisterProperties.setOracleDatabaseName(databaseProperties.getOracleDBName());
      String connectionString = databaseProperties.getOracleConnectionString();
      if (!StringUtils.isEmpty(connectionString)) {
        if (JdbcConnectionUtils.isFullOracleConnectDescriptor(connectionString)) {
          unregisterProperties.setOracleConnectionOption("descriptor");
          unregisterProperties.setOracleConnectDescriptor(connectionString);
        } else {
          unregisterProperties.setOracleConnectionOption("name");
          unregisterProperties.setOracleConnectName(connectionString);
        }
      }
    }

    // Stays false unless the branch below runs; it tells the validator whether administrator
    // credentials are meant to be used.
    Credentials credentials;
    boolean adminUserAvailable = false;
    // Stored credentials are read only when isCyberArkEnabled is false for DATABASE credentials,
    // the type is neither DB2 nor POSTGRESQL, and the deployment is not GOOGLE; e.g. a stored
    // PostgreSQL monitor always goes to the else branch, so its removal requests are dropped.
    if (!credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE) && databaseType != DatabaseType.DB2 && databaseType != DatabaseType.POSTGRESQL && data.getDeployment() != DeploymentLocationType.GOOGLE) {
        try {
            credentials = credentialsService.getCredentials(databaseId);
        } catch (CredentialsException e) {
            // A failed credential lookup is reported as a server error (500), unlike the other
            // failures here.
            throw new DpaException(ExceptionCode.CREDENTIALS_RETRIEVAL_ERROR, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR, e);
        }
      unregisterProperties.setMonitoringUser(credentials.getUsername());
      // The stored password char array becomes a String because the properties bean takes Strings.
      unregisterProperties.setMonitoringPassword(String.valueOf(credentials.getPassword()));
      unregisterProperties.setRemoveIgniteUser(unregisteredDatabase.getRemoveMonitoringUser());
      unregisterProperties.setRemoveDBObjects(unregisteredDatabase.getRemoveDatabaseObjects());
      // True when either removal is still requested; after the earlier adjustment this equals the
      // removeDatabaseObjects flag.
      adminUserAvailable = unregisteredDatabase.getRemoveDatabaseObjects() || unregisteredDatabase.getRemoveMonitoringUser();
    } else {
        // With no stored credentials nothing inside the database can be removed, so both removal
        // flags are forced off whatever the request said.
        unregisterProperties.setRemoveIgniteUser(false);
        unregisterProperties.setRemoveDBObjects(false);
    }

    unregisterProperties.setAdditionalProperties(databaseProperties.getAdditionalProperties());
    unregisterProperties.setJdbcDriverProperties(databaseProperties.getJdbcDriverProperties());
    unregisterProperties.setDisplayName(databaseProperties.getName());
    // Unregistration always uses password authentication, whatever schema was used at
    // registration.
    unregisterProperties.setAuthenticationSchema(AuthenticationSchema.PASSWORD);

    // setDeployment can reject the stored type and deployment pair with a 400 before anything is
    // unregistered, e.g. a stored AMAZON deployment of a type not allowed on RDS.
    setDeployment(data.getDeployment(), databaseType, unregisterProperties);

    unregisterProperties.setAdminUserAvailable(adminUserAvailable);
    unregisterProperties.setAdministratorUser(unregisteredDatabase.getSysAdminUser());
    char[] sysAdminPassword = unregisteredDatabase.getSysAdminPassword();
    // A missing sysadmin password stays null instead of becoming the text "null".
    unregisterProperties.setAdministratorPassword(sysAdminPassword != null ? String.valueOf(sysAdminPassword) : null);
    // Every exception thrown in this block, including a DpaException, is rewrapped as a 400
    // INVALID_ARGUMENT with the original as cause.
    try {
      // Holds an error that is reported alongside a successful unregistration; it stays empty when
      // no validation ran or validation passed.
      Optional<RestErrorInfo> connectionException = Optional.empty();
      // The connection is validated only when some removal is still requested; plain
      // unregistration needs no database connection.
      if (unregisterProperties.isRemoveIgniteUser() || unregisteredDatabase.getRemoveDatabaseObjects()) {
        MonitoredDatabaseValidationTestResult validationTestResult = databaseUnregistrationService.validateMonitoredDatabase(unregisterProperties, adminUserAvailable);
        // A failed validation does not stop unregistration: both removal flags are cleared so
        // nothing is removed in the database, and the mapped error is later returned with the
        // success body.
        if (validationTestResult.getStatus() != DatabaseStatus.VALID) {
          String message = validationTestResult.getConnectionFailureReason().getDescription();
          String msg = "Unable to validateMonitoredDatabase {} - {}";
          LOGGER.debug(msg, databaseId, message);
          unregisterProperties.setRemoveDBObjects(false);
          unregisterProperties.setRemoveIgniteUser(false);
          connectionException = wizardExceptionMapper.getConnectionException(validationTestResult).map(RestErrorInfo::new);
          // When the mapper has no error for the result, the response becomes a plain OK and the
          // failure shows only in this log line.
          if (connectionException.isEmpty()) {
            LOGGER.warn("Exception mapping failed. Warning message in response is suppressed! Original exception was: {}", (Object) validationTestResult.getConnectionException());
          }
        }
      }
      LOGGER.trace("Unregistering monitored database ID {}.", databaseId);
      databaseUnregistrationService.unregisterMonitoredDatabase(unregisterProperties, false);
      // The action is recorded only after unregisterMonitoredDatabase returns; if that call
      // throws, nothing is recorded and the catch below answers 400.
      databaseRegService.saveRegistrationInfo(RegistrationAction.UNREGISTRATION, RegistrationFlow.API);
      RegistrationResultDTO response = new RegistrationResultDTO(databaseId, "SUCCESS");
      // Example: removal requested, validation fails and the mapper returns an error, so the
      // client gets HTTP 200 with the SUCCESS body plus that single error; otherwise a normal OK
      // response.
      if (connectionException.isEmpty()) {
        return buildOkResponse(response);
      } else {
        return RestResponseUtils.buildErrorResponse(response, List.of(connectionException.get()), HttpStatus.OK);
      }
    } catch (Exception e) {
      throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST, e);
    }
  }

  @RequestMapping(value = "/register-monitor", method = RequestMethod.POST)
  @ApiOperation("Register a new database instance.")
  @ApiResponses(value = {@ApiResponse(code = 200, message = "OK"),
      @ApiResponse(code = 400, message = "An error occurred"),
      @ApiResponse(code = 409, message = "Duplicate entry.")
  })
  public ResponseEntity<RestResponse<RegistrationResultDTO>> registerMonitor(
      @RequestBody @ApiParam(value = "The information required to register the database instance. See the RegisterDatabase model.", name = "registeredDatabase") RegisterDatabaseDto registeredDatabase)
      throws RepositoryNotAccessibleException, RepositoryAccessException {
    validateAdminRights("Register a new database instance");

    DatabaseType databaseType = registeredDatabase.getDatabaseType();
    // For the two Azure SQL types, schema aliases are normalized to database keys before valueOf
    // reads them; other types must send a value valueOf accepts as given.
    if (databaseType == DatabaseType.AZURESQLMI || databaseType == DatabaseType.AZURESQLDB) {
      mapAuthenticationSchema(registeredDatabase);
    }

    AuthenticationSchema authenticationSchema = AuthenticationSchema.valueOf(registeredDatabase.getAuthenticationSchema());
    // SSO is refused outright for registration through this endpoint.
    if (authenticationSchema == AuthenticationSchema.SSO) {
      throw new DpaException(
          ExceptionCode.ILLEGAL_ARGUMENT,
          MessageSeverity.ERROR,
          HttpStatus.BAD_REQUEST,
          "Invalid authentication schema.");
    }

    // Windows authentication flagged with isIsgMSA runs as the current process user: the
    // monitoring user is replaced, the JDBC URL properties become
    // authenticationScheme=NativeAuthentication and integratedSecurity=true, and SSL is set to
    // REQUIRE; this happens before validateCredentialsInput, so that check sees the filled-in
    // user.
    if (authenticationSchema == AuthenticationSchema.WINDOWS_AUTHENTICATION && registeredDatabase.isIsgMSA()) {
      registeredDatabase.setMonitoringUser(ApplicationProcessUtils.getCurrentUser());
      registeredDatabase.setJdbcUrlProperties(JdbcUtils.serializeProperties(
              Map.of("authenticationScheme", "NativeAuthentication",
                     "integratedSecurity", "true")));
      registeredDatabase.setSslMode(SslMode.REQUIRE);
    }

    validateCredentialsInput(registeredDatabase);

    MonitoredDatabaseRegistrationProperties registrationProperties = new
        MonitoredDatabaseRegistrationProperties();
    registrationProperties.setDatabaseType(databaseType);

    // Runs before the switch, so an unsupported type fails here with a 400 instead of reaching the
    // switch's empty default.
    validateDatabaseType(databaseType);

    // Fills in the type's default port when none is given, which keeps the getPort().toString()
    // calls in the switch from meeting null.
    validatePort(registeredDatabase);

    // Sets the cloud flags on the bean that isSupportingNewValidation and the Oracle SYS test read
    // later, or rejects an unsupported pair.
    setDeployment(registeredDatabase.getDeployment(), databaseType, registrationProperties);

    // Computed once from the DTO; true for both null and "". Many later branches key on it to
    // decide whether a privileged user is used.
    final boolean sysUserIsEmpty = StringUtils.isEmpty(registeredDatabase.getSysAdminUser());

    switch (databaseType) {
      case AZURESQLDB:
      case SQLSERVER:
      case AZURESQLMI:
      case MYSQL:
      case MARIADB:
      case SYBASE:
      case POSTGRESQL:
        // The seven non-Oracle, non-DB2 types share host, port and driver properties; the if
        // blocks below add rules for single types, and later blocks can override earlier ones.
        registrationProperties.setHost(registeredDatabase.getServerName());
        registrationProperties.setPort(registeredDatabase.getPort().toString());
        registrationProperties.setJdbcDriverProperties(JdbcUtils
            .deserializeProperties(registeredDatabase.getJdbcUrlProperties()));

        // SQL Server always uses REQUIRE when a new monitoring user is created and ignores the
        // requested mode; for an existing user the requested mode is used, with REQUIRE when none
        // is given.
        if (databaseType == DatabaseType.SQLSERVER) {
          if (registeredDatabase.isMonitoringUserIsNew()) {
            registrationProperties.setSslMode(SslMode.REQUIRE.toString());
          } else {
            registrationProperties.setSslMode(getSslMode(
                registeredDatabase.getSslMode(), SslMode.REQUIRE).toString());
          }

          if (registeredDatabase.isIsgMSA()) {
            registrationProperties.setGmsaAuth(true);
          }
        }

        // Only Azure SQL Database and PostgreSQL carry a database name; the other types here
        // ignore the DTO's database field.
        if (databaseType == DatabaseType.AZURESQLDB || databaseType == DatabaseType.POSTGRESQL) {
          registrationProperties.setDatabaseName(registeredDatabase.getDatabase());
        }

        if (databaseType == DatabaseType.AZURESQLMI || databaseType == DatabaseType.AZURESQLDB) {
          registrationProperties.setAuthenticationSchema(authenticationSchema);
        }

        // Sybase uses the privileged user exactly when a sysadmin user name is given. SSL defaults
        // to DISABLE; any other mode needs the jConnect driver, VERIFY_FULL is always refused, and
        // e.g. REQUIRE with jConnect is stored as "REQUIRE".
        if (databaseType == DatabaseType.SYBASE) {
          registrationProperties.setAdminUserAvailable(
              StringUtils.isNotEmpty(registeredDatabase.getSysAdminUser()));
          registrationProperties.setRegisterUsingPrivilegedUser(
              StringUtils.isNotEmpty(registeredDatabase.getSysAdminUser()));
          if (registeredDatabase.getSslMode() == null) {
            registrationProperties.setSslMode(SslMode.DISABLE.toString());
          } else {
            if (registeredDatabase.getSslMode() != SslMode.DISABLE
                && !SybaseDatabaseConnectionPropertiesBuilder.useSybaseJconnectDriver()) {
              throw new DpaException(
                  ExceptionCode.INVALID_ARGUMENT,
                  MessageSeverity.ERROR,
                  HttpStatus.BAD_REQUEST,
                  "To use secure features with SAP Sybase ASE, use the jConnect driver. Alternatively, set the SSL mode to \"Disable\"."
              );
            }

            if (registeredDatabase.getSslMode() == SslMode.VERIFY_FULL) {
              throw new DpaException(
                  ExceptionCode.INVALID_ARGUMENT,
                  MessageSeverity.ERROR,
                  HttpStatus.BAD_REQUEST,
                  "SSL mode \"Verify-Full\" is not supported for the database instance."
              );
            }

            registrationProperties.setSslMode(registeredDatabase.getSslMode().toString());
          }
        }

        // Checked after the name was copied; a null or empty database name for PostgreSQL is
        // rejected with 400.
        if (databaseType == DatabaseType.POSTGRESQL &&
            StringUtils.isEmpty(registeredDatabase.getDatabase())) {
          throw new DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST,
              "The Database is required.");
        }

        registrationProperties.setAdministratorUser(registeredDatabase.getSysAdminUser());
        char[] adminPassword = registeredDatabase.getSysAdminPassword();
        // Null password arrays stay null; a present array is converted to a String for the bean.
        registrationProperties.setAdministratorPassword(adminPassword != null ? String.valueOf(adminPassword) : null);

        registrationProperties.setMonitoringUser(registeredDatabase.getMonitoringUser());
        char[] monitoringPassword = registeredDatabase.getMonitoringUserPassword();
        registrationProperties.setMonitoringPassword(monitoringPassword != null ? String.valueOf(monitoringPassword) : null);

        // PostgreSQL registration never creates a monitoring user, whatever the request says.
        if (databaseType == DatabaseType.POSTGRESQL){
          registrationProperties.setMonitoringUserIsNew(false);
        }else{
          registrationProperties.setMonitoringUserIsNew(registeredDatabase.isMonitoringUserIsNew());
        }
        if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI) {
          // SQL Server and Azure SQL MI use the privileged user exactly when the bean says it
          // cannot register without one; this reads values already set, so it must follow the
          // credential copies above.
          boolean regWithPrivUser = !registrationProperties.canRegisterSqlServerWithoutPrivilegedUser();
          registrationProperties.setRegisterUsingPrivilegedUser(regWithPrivUser);
          // Admin availability follows that decision unless the schema is ADSP; for plain SQL
          // Server the schema is still null here, so the null check makes it follow the decision.
          if (null == registrationProperties.getAuthenticationSchema() || !AuthenticationSchema.ADSP.getDbKey().equalsIgnoreCase(registrationProperties.getAuthenticationSchema().getDbKey())) {
            registrationProperties.setAdminUserAvailable(regWithPrivUser);
          }
        }

        // For MySQL, Azure SQL Database and MariaDB both flags simply follow whether a sysadmin
        // user name was given.
        if (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.AZURESQLDB || databaseType==DatabaseType.MARIADB) {
          registrationProperties.setAdminUserAvailable(!sysUserIsEmpty);
          registrationProperties.setRegisterUsingPrivilegedUser(!sysUserIsEmpty);
        }

        // PostgreSQL never registers with a privileged user, and its SSL mode defaults to REQUIRE
        // when none is given.
        if (databaseType == DatabaseType.POSTGRESQL){
          registrationProperties.setRegisterUsingPrivilegedUser(false);
          registrationProperties.setSslMode(getSslMode(
                  registeredDatabase.getSslMode(), SslMode.REQUIRE).toString());
        }
        break;
      case ORACLE:
        // Oracle accepts every SSL mode except REQUIRE; a missing mode becomes DISABLE.
        if (registeredDatabase.getSslMode() == SslMode.REQUIRE) {
          throw new DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST,
              "The SSL mode \"Require\" is not supported for the database instance."
          );
        }

        registrationProperties.setSslMode(getSslMode(
            registeredDatabase.getSslMode(), SslMode.DISABLE).toString());
        registrationProperties.setHost(registeredDatabase.getServerName());
        String serviceName;
        // For a new monitoring user only a service name is stored, taken from serviceName or, when
        // that is blank, from the SID; for an existing user both SID and service name are copied
        // as sent.
        if (registeredDatabase.isMonitoringUserIsNew()) {
          serviceName = StringUtils.isNotBlank(registeredDatabase.getServiceName())
              ? registeredDatabase.getServiceName()
              : registeredDatabase.getSid();
          registrationProperties.setServiceName(serviceName);
        } else {
          registrationProperties.setSID(registeredDatabase.getSid());
          registrationProperties.setServiceName(registeredDatabase.getServiceName());
        }
        registrationProperties.setPort(registeredDatabase.getPort().toString());

        registrationProperties.setAdministratorUser(registeredDatabase.getSysAdminUser());
        char[] sysAdminPassword = registeredDatabase.getSysAdminPassword();
        registrationProperties.setAdministratorPassword(sysAdminPassword != null ? String.valueOf(sysAdminPassword) : null);

        registrationProperties.setMonitoringUser(registeredDatabase.getMonitoringUser());
        char[] monitorPassword = registeredDatabase.getMonitoringUserPassword();
        registrationProperties.setMonitoringPassword(monitorPassword != null ? String.valueOf(monitorPassword) : null);

        registrationProperties.setMonitoringUserIsNew(registeredDatabase.isMonitoringUserIsNew());
        registrationProperties.setMonitoringUserTablespaceName(registeredDatabase.getMonitoringUserTableSpace());
        registrationProperties.
            setMonitoringUserTemporaryTablespaceName(registeredDatabase.getMonitoringUserTempTableSpace());
        registrationProperties.setOracleEBusinessEnabled(registeredDatabase.isOracleEBusinessEnabled());

        char[] sysPassword = registeredDatabase.getSysPassword();
        // The SYS password travels separately from the sysadmin password and stays null when
        // absent.
        registrationProperties.setSYSPassword(sysPassword != null ? String.valueOf(sysPassword) : null);

        if (!sysUserIsEmpty && StringUtils.isEmpty(registeredDatabase.getSysAdminUser())) {
          throw new DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST,
              "The DBA user is required.");
        }
        // A given sysadmin user must come with a non-empty password; a null or zero-length array
        // is rejected with 400.
        if (!sysUserIsEmpty && ArrayUtils.isEmpty(registeredDatabase.getSysAdminPassword())) {
          throw new DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST,
              "The DBA password is required.");
        }
        // Oracle uses a SYS connection and a privileged user exactly when a sysadmin user name is
        // given.
        registrationProperties.setRegisterUsingSysConnection(!sysUserIsEmpty);
        registrationProperties.setRegisterUsingPrivilegedUser(!sysUserIsEmpty);
        break;
      case DB2:
          // DB2 registers with the privileged account alone: the sysadmin user and password also
          // become the monitoring credentials, and no new user is created.
          registrationProperties.setHost(registeredDatabase.getServerName());
          registrationProperties.setPort(registeredDatabase.getPort().toString());

          String password = Optional.ofNullable(registeredDatabase.getSysAdminPassword())
              .map(String::valueOf).orElse(null);
          registrationProperties.setAdministratorUser(registeredDatabase.getSysAdminUser());
          registrationProperties.setAdministratorPassword(password);

          registrationProperties.setMonitoringUser(registeredDatabase.getSysAdminUser());
          registrationProperties.setMonitoringPassword(password);

          registrationProperties.setMonitoringUserIsNew(false);
          registrationProperties.setDatabaseName(registeredDatabase.getDatabase());
          break;
      // Nothing to do: validateDatabaseType has already thrown for every type without a case
      // above.
      default:
    }

    // These settings are applied after the switch for every type, including Oracle and DB2.
    registrationProperties.setDefaultTablespaceName(registeredDatabase.getRepositoryTableSpace());

    // Replaces any driver properties set in the switch with the same deserialized value, for every
    // type.
    registrationProperties.setJdbcDriverProperties(
        JdbcUtils.deserializeProperties(registeredDatabase.getJdbcUrlProperties()));

    registrationProperties.setAdditionalProperties(
        JdbcUtils.deserializeProperties(registeredDatabase.getConnectionProperties()));

    // Trimmed so surrounding whitespace is dropped; StringUtils.trim keeps null as null.
    registrationProperties.setCredentialsQuery(StringUtils.trim(registeredDatabase.getCyberArkQuery()));

    if (StringUtils.isNotEmpty(registeredDatabase.getDisplayName())) {
      // Uppercased with the JVM default locale; an empty or null display name is left unset.
      registrationProperties.setDisplayName(registeredDatabase.getDisplayName().toUpperCase());
    }

    // Example: "  Prod  " is stored as "Prod". A group longer than 50 characters after trimming is
    // not stored; a warning message is queued and registration still continues.
    String dbGroup = registeredDatabase.getDatabaseGroup();
    if (StringUtils.isNotEmpty(dbGroup)) {
      if (dbGroup.trim().length() <= 50) {
        registrationProperties.setDatabaseGroup(dbGroup.trim());
      } else {
        RestMessageHandler.addMessage(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.WARNING,
            new DpaContextParameter(DATABASE_GROUP, ParameterType.STRING, "Max. length 50 characters."));
      }
    }

    int databaseId;

    // validation
    if (isSupportingNewValidation(databaseType, registrationProperties)) {
      // Set here because the switch stores the schema only for the Azure SQL types, while the
      // converter needs it for every type on this path.
      registrationProperties.setAuthenticationSchema(authenticationSchema);

      DatabaseRegistrationProperties rp = domainObjectsConverter.toDatabaseRegistrationProperties(registrationProperties);

      // Starts from an empty result so the status manager still gets a non-null result if
      // registerDatabase throws and the exception manager returns normally.
      DatabaseValidationResult registrationResult = new DatabaseValidationResult();
      try {
        registrationResult = databaseRegService.registerDatabase(rp);
      } catch (Exception e) {
        databaseMonitorValidationExceptionManager.handleException(e);
      }

      // Any exception the status manager reports for the result goes to
      // ExceptionUtils.processValidationException.
      databaseMonitorValidationStatusManager.handleValidationResult(registrationResult).ifPresent(ExceptionUtils::processValidationException);

      databaseId = registrationResult.getDbId();

      // Recorded as REGISTRATION_NEW to tell this path apart from the wizard path, which records
      // REGISTRATION_OLD.
      databaseRegService.saveRegistrationInfo(RegistrationAction.REGISTRATION_NEW, RegistrationFlow.API);
    } else {
      // The wizard path validates the connection first; user checks and registration follow only
      // if this stage does not throw.
      MonitoredDatabaseValidationTestResult validationTestResult = databaseRegistrationService.validateDatabaseForMonitoring(registrationProperties);

      // On failure the mapped error is processed when there is one; otherwise getDpaException
      // throws a 400 with the connection exception's message, or the status name when there is
      // none.
      if (validationTestResult.getStatus() != DatabaseStatus.VALID) {
        wizardExceptionMapper.getConnectionException(validationTestResult)
            .ifPresentOrElse(ExceptionUtils::processValidationException, () -> getDpaException(validationTestResult));
      }

      // Oracle without a privileged user skips the monitoring user validation
      if (databaseType != DatabaseType.DB2 && (!Objects.equals(databaseType, DatabaseType.ORACLE) || !sysUserIsEmpty)) {
        // Skipped for DB2 and for Oracle without a sysadmin user. The third argument tells the
        // validator whether the connection check found the target to be the repository database
        // itself.
        UserValidationResult userValidationResult = databaseRegistrationService.validateMonitoringUser(
                registrationProperties,
                registrationProperties.isMonitoringUserNew(),
                validationTestResult.getStatus() == DatabaseStatus.DATABASE_IS_REPOSITORY
        );
        // Same fallback as above: the mapped user error if the mapper has one, otherwise a 400
        // built from the user-creation exception or the status name.
        if (!userValidationResult.isValid()) {
          wizardExceptionMapper.getUserException(userValidationResult, registrationProperties).ifPresentOrElse(
                  ExceptionUtils::processValidationException,
                  () -> getDpaException(userValidationResult)
          );
        }
      }

      try {
        // Oracle without a sysadmin user registers without a SYS connection and skips the test;
        // Oracle on RDS keeps its flags but also skips the test.
        if (databaseType == DatabaseType.ORACLE && sysUserIsEmpty) {
          registrationProperties.setRegisterUsingSysConnection(false);
        } else if (databaseType == DatabaseType.ORACLE && !registrationProperties.getConnectionProperties().isAmazonRDS()) {
          SysConnectionTestResult sysConnectionTestResult = databaseRegistrationService.validateOracleConnectionAsSys(registrationProperties);
          // A failed SYS test becomes a 400 with the connection error's message, or "unknown
          // error" when none was recorded; the catch below then wraps it again.
          if (!sysConnectionTestResult.connectionSucceeded()) {
            Throwable connectionException = sysConnectionTestResult.getConnectionException();
            String error = connectionException != null ? connectionException.getMessage() : "unknown error";
            throw new DpaException(
                ExceptionCode.INVALID_ARGUMENT,
                MessageSeverity.ERROR,
                HttpStatus.BAD_REQUEST,
                error
            );
          }
        }
        // Registration runs only after every check above passed; saveRegistrationInfo is not
        // reached if it throws.
        databaseRegistrationService.registerMonitoredDatabase(registrationProperties, false);
        databaseRegService.saveRegistrationInfo(RegistrationAction.REGISTRATION_OLD, RegistrationFlow.API);
      } catch (DatabaseRegistrationException e) {
        FailedAction failedAction = e.getFailedAction();
        throw new DpaException(
            ExceptionCode.INVALID_ARGUMENT,
            MessageSeverity.ERROR,
            HttpStatus.BAD_REQUEST,
            failedAction.getDescription());
      } catch (Exception e) {
        throw new DpaException(
            ExceptionCode.INVALID_ARGUMENT,
            MessageSeverity.ERROR,
            HttpStatus.BAD_REQUEST,
            e);
      }

      // Read from the properties bean once registerMonitoredDatabase has returned.
      databaseId = registrationProperties.getDatabaseID();
    }

    RegistrationResultDTO response = new RegistrationResultDTO(databaseId, "SUCCESS");
    return buildOkResponse(response);
  }

  /**
   * Only the Azure SQL types reach this. A null or blank schema is left unchanged; "mep" or the AD
   * key becomes the AD key, "mesp" becomes the ADSP key, the PASSWORD key in any case becomes its
   * exact key, and anything else becomes "Invalid".
   */
  private static void mapAuthenticationSchema(RegisterDatabaseDto registeredDatabase) {
    String schema = registeredDatabase.getAuthenticationSchema();
    if (org.springframework.util.StringUtils.hasText(schema)) {
      if (MEP.equalsIgnoreCase(schema) || AuthenticationSchema.AD.getDbKey().equalsIgnoreCase(schema)) {
        registeredDatabase.setAuthenticationSchema(AuthenticationSchema.AD.getDbKey());
      } else {
        if (MESP.equalsIgnoreCase(schema)) {
          registeredDatabase.setAuthenticationSchema(AuthenticationSchema.ADSP.getDbKey());
        } else if (AuthenticationSchema.PASSWORD.getDbKey().equalsIgnoreCase(schema)) {
          registeredDatabase.setAuthenticationSchema(AuthenticationSchema.PASSWORD.getDbKey());
        } else {
          registeredDatabase.setAuthenticationSchema("Invalid");
        }
      }
    }
  }

  /**
   * Decides between the two registration paths and must run after setDeployment and the switch
   * have set the flags it reads. Example: existing MySQL user on Google Cloud gives true; the same
   * user off Google gives false; PostgreSQL always true; DB2 and the Azure SQL types always false.
   */
  private boolean isSupportingNewValidation(DatabaseType databaseType, MonitoredDatabaseRegistrationProperties properties) {
    return switch (databaseType) {
      case MYSQL, MARIADB -> !properties.isMonitoringUserNew() && properties.isGoogleCloud();
      case POSTGRESQL -> true;
      case SQLSERVER, SYBASE, ORACLE -> !properties.isMonitoringUserNew();
      default -> false;
    };
  }

  /**
   * Checks run in order and the first match sets the message. Example: isCyberArkEnabled false,
   * SQL Server, user "mon" with an empty password gives "The monitoring password is required.";
   * the new-user rule below throws its own error first, even when a message is already set.
   */
  private void validateCredentialsInput(RegisterDatabaseDto registerDatabase) {
    DatabaseType type = registerDatabase.getDatabaseType();
    boolean cyberArkInUse = credentialsInitializer.isCyberArkEnabled(CredentialsType.DATABASE);
    boolean queryProvided = StringUtils.isNotBlank(registerDatabase.getCyberArkQuery());
    boolean monitoringUsernameProvided = StringUtils.isNotEmpty(registerDatabase.getMonitoringUser());
    // A password counts as provided only when the array is non-null and has at least one
    // character.
    boolean monitoringPasswordProvided = registerDatabase.getMonitoringUserPassword() != null && registerDatabase.getMonitoringUserPassword().length > 0;
    boolean sysUsernameProvided = StringUtils.isNotEmpty(registerDatabase.getSysAdminUser());
    boolean sysPasswordProvided = registerDatabase.getSysAdminPassword() != null && registerDatabase.getSysAdminPassword().length > 0;
    String errorMessage = null;
    // A credentials query excludes all directly sent credentials, first monitoring ones and then
    // privileged ones.
    if (queryProvided && (monitoringUsernameProvided || monitoringPasswordProvided)) {
      errorMessage = "Both CyberArk query and monitoring user credentials provided.";
    } else if (queryProvided && (sysUsernameProvided || sysPasswordProvided)) {
      errorMessage = "Both CyberArk query and privileged user credentials provided.";
    } else if (cyberArkInUse && !queryProvided) {
      errorMessage = "CyberArk query is required.";
    } else if (!cyberArkInUse) {
      // DB2 needs the privileged user and password because they double as monitoring credentials;
      // other types need monitoring credentials unless isIsgMSA is set.
      if (type == DatabaseType.DB2) {
        if (!sysUsernameProvided) {
          errorMessage = "The privileged user is required.";
        } else if (!sysPasswordProvided) {
          errorMessage = "The privileged password is required.";
        }
      } else if (!registerDatabase.isIsgMSA()) {
        if (!monitoringUsernameProvided) {
          errorMessage = "The monitoring user is required.";
        } else if (!monitoringPasswordProvided) {
          errorMessage = "The monitoring password is required.";
        }
      }

      // Creating a new monitoring user needs a sysadmin user name; this throws immediately with
      // INVALID_ARGUMENT, while the collected message uses ILLEGAL_ARGUMENT.
      if (isCreateNewUserSupported(type)) {
        if (!sysUsernameProvided && registerDatabase.isMonitoringUserIsNew()) {
          throw new DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST,
              "New monitoring user can't be created when privileged user not provided.");
        }
      }
    }

    if (errorMessage != null) {
      throw new DpaException(
          ExceptionCode.ILLEGAL_ARGUMENT,
          MessageSeverity.ERROR,
          HttpStatus.BAD_REQUEST,
          errorMessage);
    }
  }

  /**
   * Lists the six types on which a new monitoring user can be requested; Azure SQL MI, PostgreSQL
   * and DB2 are not among them.
   */
  private boolean isCreateNewUserSupported(DatabaseType databaseType) {
    return databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLDB || databaseType == DatabaseType.ORACLE
        || databaseType == DatabaseType.SYBASE || databaseType== DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB;
  }

  /**
   * Never returns normally; it serves as the empty branch of ifPresentOrElse and always throws a
   * 400 with the connection error text or the status name.
   */
  private void getDpaException(MonitoredDatabaseValidationTestResult validationTestResult) {
    Throwable connectionException = validationTestResult.getConnectionException();
    String error = connectionException != null ? connectionException.getMessage() : validationTestResult.getStatus().toString();
    throw new DpaException(
        ExceptionCode.INVALID_ARGUMENT,
        MessageSeverity.ERROR,
        HttpStatus.BAD_REQUEST,
        error
    );
  }

    /**
     * Counterpart for user validation, taking its message from the user-creation exception or the
     * status name.
     */
    private void getDpaException(UserValidationResult result) {
        Throwable connectionException = result.getUserCreationException();
        String error = connectionException != null ? connectionException.getMessage() : result.getStatus().toString();
        throw new DpaException(
                ExceptionCode.INVALID_ARGUMENT,
                MessageSeverity.ERROR,
                HttpStatus.BAD_REQUEST,
                error
        );
    }

  /**
   * Returns the requested mode, or the default when none was sent; e.g. (null, REQUIRE) gives
   * REQUIRE.
   */
  private SslMode getSslMode(SslMode sslMode, SslMode defaultSslMode) {
    return sslMode != null ? sslMode : defaultSslMode;
  }

  /**
   * Allows the nine types the registration switch handles; any other type is a 400 with the type
   * attached as context.
   */
  private void validateDatabaseType(DatabaseType databaseType) {
    switch (databaseType) {
      case AZURESQLDB:
      case SQLSERVER:
      case AZURESQLMI:
      case MYSQL:
      case MARIADB:
      case SYBASE:
      case POSTGRESQL:
      case ORACLE:
      case DB2:
        break;
      default:
        DpaException e = new DpaException(
            ExceptionCode.INVALID_ARGUMENT,
            MessageSeverity.ERROR,
            HttpStatus.BAD_REQUEST,
            "Unsupported databaseType");
        e.addContextInfo(new DpaContextParameter(
            DATABASE_TYPE,
            ParameterType.STRING,
            databaseType));
        throw e;
    }
  }

  /**
   * Changes the DTO itself: a null, zero or negative port becomes the type's default port, e.g.
   * port 0 for a type whose default is 1433 becomes 1433.
   */
  private void validatePort(RegisterDatabaseDto registeredDatabase) {
    if (registeredDatabase.getPort() == null || registeredDatabase.getPort() <= 0) {
      registeredDatabase.setPort(registeredDatabase.getDatabaseType().getDefaultPort());
    }
  }

  /**
   * Works on both registration and unregistration beans through their shared base type. AMAZON is
   * checked first, so e.g. AMAZON with Azure SQL Database fails as unsupported on RDS; the Azure
   * branch also catches the Azure SQL types for any other deployment, including null, and any
   * other deployment or type sets no flag.
   */
  private void setDeployment(DeploymentLocationType deploymentLocationType, DatabaseType
      databaseType, AbstractWizardPropertyBean registrationProperties) {
    if (deploymentLocationType == DeploymentLocationType.AMAZON) {
      switch (databaseType) {
        case SQLSERVER:
        case MYSQL:
        case MARIADB:
        case POSTGRESQL:
        case ORACLE:
          registrationProperties.setAmazonRDS(true);
          break;
        default:
          DpaException e = new
              DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST);
          // The error has no message text; the reason travels only in this context parameter.
          e.addContextInfo(new DpaContextParameter(
              DATABASE_TYPE,
              ParameterType.STRING,
              "'" + databaseType + "' is not a supported on RDS"));
          throw e;
      }
    } else if (deploymentLocationType == DeploymentLocationType.AZURE || databaseType ==
        DatabaseType.AZURESQLDB || databaseType == DatabaseType.AZURESQLMI ) {
      // Azure accepts only the two Azure SQL types and PostgreSQL and marks the bean as running on
      // Azure.
      switch (databaseType) {
        case AZURESQLDB:
        case AZURESQLMI:
        case POSTGRESQL:
          registrationProperties.setOnAzure(true);
          break;
        default:
          DpaException e = new
              DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST);
          e.addContextInfo(new DpaContextParameter(
              DATABASE_TYPE,
              ParameterType.STRING,
              "'" + databaseType + "' is not a supported on Azure"));
          throw e;
      }
    } else if (deploymentLocationType == DeploymentLocationType.GOOGLE) {
      // Google Cloud accepts only SQL Server, MySQL and PostgreSQL; its flag is what makes MySQL
      // eligible for the newer registration path.
      switch (databaseType) {
        case SQLSERVER:
        case MYSQL:
        case POSTGRESQL:
          registrationProperties.setGoogleCloud(true);
          break;
        default:
          DpaException e = new
              DpaException(
              ExceptionCode.INVALID_ARGUMENT,
              MessageSeverity.ERROR,
              HttpStatus.BAD_REQUEST);
          e.addContextInfo(new DpaContextParameter(
              DATABASE_TYPE,
              ParameterType.STRING,
              "'" + databaseType + "' is not a supported on Google"));
          throw e;
      }
    }
  }

}
