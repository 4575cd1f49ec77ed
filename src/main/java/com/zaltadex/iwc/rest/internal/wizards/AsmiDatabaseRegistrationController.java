/*
 * Two admin-only endpoints for registering a database of type AZURESQLMI. One checks the
 * connection details and reports the resulting display name; the other runs the same checks and
 * then registers the database. Both go through validateDatabaseConnection, which rejects any other
 * type, builds registration properties from the request, and asks DatabaseRegistrationService to
 * test the connection and the monitoring user. register then adds the display name, database group
 * and alert groups, plus a tablespace when the repository is Oracle, to the properties the test
 * returned. It maps registration failures to validation errors or to a generic server error.
 */
package com.zaltadex.iwc.rest.internal.wizards;

import com.zaltadex.idc.wizard.domain.AbstractDatabaseValidationResult;
import com.zaltadex.idc.wizard.domain.DatabaseRegistrationException;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.InvalidDatabasePropertiesException;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseRegistrationProperties;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.idc.wizard.domain.UserValidationResult;
import com.zaltadex.idc.wizard.domain.actions.FailedAction;
import com.zaltadex.idc.wizard.domain.oracle.OracleTablespace;
import com.zaltadex.idc.wizard.services.DatabaseRegistrationService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.exceptions.WizardExceptionMapper;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.novawizards.domain.DatabaseValidationResponseDto;
import com.zaltadex.iwc.rest.internal.wizards.domain.DatabaseRegistrationDTO;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.telletix.dpa.database.utils.JdbcUtils;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("asmi/databases/register")
@Api(tags = "Database Registration Controller", description = " ")
public class AsmiDatabaseRegistrationController extends DatabaseRestController {

  /**
   * Key under which validateDatabaseConnection records the rejected type in the error context.
   */
  private static final String DATABASE_TYPE = "dbType";
  private final DatabaseRegistrationService databaseRegistrationService;
  private final WizardExceptionMapper wizardExceptionMapper;
  private final AlertGroupService alertGroupService;

  /**
   * The qualifier selects the bean named databaseRegistrationService for the registration service.
   */
  @Autowired
  public AsmiDatabaseRegistrationController(@Qualifier("databaseRegistrationService")
                                                final DatabaseRegistrationService databaseRegistrationService,
                                            WizardExceptionMapper wizardExceptionMapper,
                                            AlertGroupService alertGroupService) {
    this.databaseRegistrationService = databaseRegistrationService;
    this.wizardExceptionMapper = wizardExceptionMapper;
    this.alertGroupService = alertGroupService;
  }

  @PostMapping(value = "/validate-database")
  @ApiOperation("Validates the DB connection details.")
  public ResponseEntity<RestResponse<DatabaseValidationResponseDto>> validateDatabase(
    @RequestBody final DatabaseRegistrationDTO registrationData
  ) throws RepositoryNotAccessibleException, RepositoryAccessException {
    // The admin check runs before the request reaches any connection test.
    validateAdminRights("Register a new database instance");
    final MonitoredDatabaseRegistrationProperties registrationProperties =
      validateDatabaseConnection(registrationData);

    // Only the display name from the tested properties is reported. On this path the three flags
    // are always false and the set is always empty.
    return buildOkResponse(new DatabaseValidationResponseDto(registrationProperties.getDisplayName(), false, false, false, Set.of()));
  }

  @PostMapping
  @ApiOperation("Attempts to register the database.")
  public ResponseEntity<RestResponse<Integer>> register(@RequestBody DatabaseRegistrationDTO registrationData) throws RepositoryNotAccessibleException, RepositoryAccessException {
    validateAdminRights("Register a new database instance");

    // These properties are the object held by the validation result, not the one built inside
    // validateDatabaseConnection. Every edit below and the registration itself act on that
    // returned object.
    final MonitoredDatabaseRegistrationProperties properties = validateDatabaseConnection(registrationData);

    // Only a non-empty display name in the request replaces the one the validation produced.
    if (StringUtils.isNotEmpty(registrationData.getDisplayName())) {
      properties.setDisplayName(registrationData.getDisplayName());
    }

    final Repository repository = getRepository();
    if (repository.getDatabaseType() == DatabaseType.ORACLE) {
      // Use the repository's default tablespace, or the first one if none is marked as default
      List<OracleTablespace> tablespaces = databaseRegistrationService.getOracleTablespacesInRepository();
      properties.setDefaultTablespaceName(
        tablespaces.stream()
          .filter(OracleTablespace::getUseAsDefaultTablespace)
          .findFirst()
          .orElseGet(() -> tablespaces.get(0))
          .getName());
    }
    // The group is looked up by its id converted to a string, and only the group's name is stored
    // on the properties.
    if (registrationData.getDatabaseGroupId() != null) {
      properties.setDatabaseGroup(
        repository
          .getDatabaseGroupById(registrationData.getDatabaseGroupId().toString())
          .getName());
    }

    // An empty id set leaves the alert groups unset. Otherwise every known alert group is fetched
    // and kept only when its id, parsed as an integer, is in the requested set. Requested ids that
    // match no group are dropped without error.
    if (!registrationData.getAlertGroupIds().isEmpty()) {
      final Set<Integer> groupIds = registrationData.getAlertGroupIds();
      final List<AlertGroup> alertGroups = alertGroupService.getAlertGroups()
        .stream()
        .filter(alertGroup -> groupIds.contains(Integer.parseInt(alertGroup.getId())))
        .collect(Collectors.toList());
      properties.setAlertGroups(alertGroups);
    }

    try {
      databaseRegistrationService.registerMonitoredDatabase(properties, false);
    } catch (DatabaseRegistrationException e) {
      // shouldThrow starts true. It is cleared only when the cause is an
      // InvalidDatabasePropertiesException carrying an invalid database result or an invalid user
      // result. In those cases the mapped exception, if the mapper returns one, goes to
      // processValidationException. Any other cause ends in a generic DpaException with status 500
      // and the failed action's description.
      FailedAction failedAction = e.getFailedAction();
      Throwable failureException = failedAction.getFailureException();
      boolean shouldThrow = true;
      if (failureException instanceof InvalidDatabasePropertiesException) {
        InvalidDatabasePropertiesException invalidDatabasePropertiesException =
          (InvalidDatabasePropertiesException) failureException;
        AbstractDatabaseValidationResult databaseValidationResult =
          invalidDatabasePropertiesException.getDatabaseValidationResult();
        UserValidationResult monitoringUserValidationResult =
          invalidDatabasePropertiesException.getUserValidationResult();
        // A null database result counts as no problem. Only a present result with a status other
        // than VALID clears shouldThrow.
        if (databaseValidationResult != null && databaseValidationResult.getStatus() != DatabaseStatus.VALID) {
          shouldThrow = false;
          wizardExceptionMapper.getConnectionException(databaseValidationResult)
            .ifPresent(ExceptionUtils::processValidationException);
        }
        if (monitoringUserValidationResult != null && !monitoringUserValidationResult.isValid()) {
          shouldThrow = false;
          // The user error is mapped against the properties carried by the registration exception,
          // cast to the monitored type.
          wizardExceptionMapper.getUserException(
                  monitoringUserValidationResult,
                  (MonitoredDatabaseRegistrationProperties) e.getDatabaseRegistrationProperties())
              .ifPresent(ExceptionUtils::processValidationException);
        }
      }
      if (shouldThrow) {
        throw new DpaException(
          ExceptionCode.GENERAL_EXCEPTION,
          MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR, failedAction.getDescription()
        );
      }
    }

    // The id is read from the same properties object that was passed to registerMonitoredDatabase.
    return buildOkResponse(Integer.valueOf(properties.getDatabaseID()));
  }

  /**
   * Rejects any type other than AZURESQLMI and builds properties from the request. It then runs
   * the connection test and the monitoring-user test through DatabaseRegistrationService, handing
   * each mapped failure to processValidationException. It returns the properties held by the
   * connection test result.
   */
  private MonitoredDatabaseRegistrationProperties validateDatabaseConnection(
    final DatabaseRegistrationDTO registrationData)
  {
    final DatabaseType dbType = registrationData.getDatabaseType();
    // A null type also fails this check. It is reported in the error context as the text null, and
    // the response status is 400.
    if (dbType != DatabaseType.AZURESQLMI) {
      throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST)
        .addContextInfo(DATABASE_TYPE, ParameterType.STRING, dbType == null ? "null" : dbType.name());
    }
    final MonitoredDatabaseRegistrationProperties properties = new MonitoredDatabaseRegistrationProperties();
    properties.setDatabaseType(dbType);
    properties.setAmazonRDS(registrationData.isAmazonRDS());
    properties.setOnAzure(registrationData.isOnAzure());
    properties.setHost(registrationData.getHostname());
    properties.setPort(registrationData.getPort().toString());
    properties.setDatabaseName(registrationData.getDatabase());
    properties.setAuthenticationSchema(registrationData.getAuthenticationMethod());
    // The monitoring user from the request is registered as an existing account, and never through
    // a privileged user.
    properties.setRegisterUsingPrivilegedUser(false);
    properties.setCredentialsQuery(registrationData.getCredentialsRequest());
    properties.setMonitoringUser(registrationData.getMonitoringUser());
    properties.setMonitoringPassword(String.valueOf(registrationData.getMonitoringPassword()));
    properties.setMonitoringUserIsNew(false);
    properties.setJdbcDriverProperties(JdbcUtils.deserializeProperties(registrationData.getJdbcUrlProperties()));
    properties.setAdditionalProperties(JdbcUtils.deserializeProperties(registrationData.getConnectionProperties()));
    final MonitoredDatabaseValidationTestResult validationTestResult
      = databaseRegistrationService.validateDatabaseForMonitoring(properties);
    if (validationTestResult.getStatus() != DatabaseStatus.VALID) {
      // The base-error status is rewritten to its UI variant before mapping, so the mapper sees
      // only the UI form of this auth-parameter error.
      if (validationTestResult.getStatus() == DatabaseStatus.UNSUPPORTED_AUTH_PARAMETER_IN_JDBC_URL_PROPERTIES_BASE_ERROR) {
        validationTestResult.setStatus(DatabaseStatus.UNSUPPORTED_AUTH_PARAMETER_IN_JDBC_URL_PROPERTIES_UI_ERROR);
      }
      wizardExceptionMapper.getConnectionException(validationTestResult)
        .ifPresent(ExceptionUtils::processValidationException);
    }
    // The third argument is true only when the connection test status is DATABASE_IS_REPOSITORY.
    final UserValidationResult validationResultOfMonitoringUser = databaseRegistrationService.validateMonitoringUser(
        properties,
        false,
        validationTestResult.getStatus() == DatabaseStatus.DATABASE_IS_REPOSITORY);
    if (!validationResultOfMonitoringUser.isValid()) {
      wizardExceptionMapper.getUserException(validationResultOfMonitoringUser, properties)
        .ifPresent(ExceptionUtils::processValidationException);
    }
    return validationTestResult.getMonitoredDatabaseRegistrationProperties();
  }

}
