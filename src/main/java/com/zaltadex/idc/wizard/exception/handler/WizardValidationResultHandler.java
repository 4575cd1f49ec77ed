/*
 * Turns either a database validation result or an exception thrown during validation into a
 * MonitoredDatabaseValidationTestResult for the wizard. handleValidationResult maps the validation
 * status to a DatabaseStatus by enum name, and a monitoring user privilege gap can override it.
 * handleValidationException picks a status and failure reason by exception kind. All paths but the
 * generic exception path build their result through getMonDbValidationResult. The generic path
 * builds its result directly from a translated failure reason.
 */
package com.zaltadex.idc.wizard.exception.handler;

import com.zaltadex.idc.util.UserValidationAttributes;
import com.zaltadex.idc.util.ValidationAttributes;
import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.idc.wizard.domain.MonitoredDatabaseValidationTestResult;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionTarget;
import com.zaltadex.ignite.common.jdbc.exceptions.ConnectionExceptionTranslator;
import com.telletix.common.network.error.NetworkingException;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;
import com.telletix.dpa.database.validation.domain.enums.UserStatus;

import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WizardValidationResultHandler {

  private static final Logger LOGGER = LoggerFactory.getLogger(WizardValidationResultHandler.class);

  /**
   * Every constant of each enum, scanned by name during mapping.
   */
  private static final Set<DatabaseStatus> DATABASE_STATUSES = EnumSet.allOf(DatabaseStatus.class);
  private static final Set<NetworkingExceptionStatus> NETWORKING_EXCEPTION_STATUSES =
      EnumSet.allOf(NetworkingExceptionStatus.class);

  private WizardValidationResultHandler() {
    // Preventing initialization of utility class.
  }

  public static MonitoredDatabaseValidationTestResult handleValidationResult(
      final DatabaseValidationResult validationResult,
      final DatabaseProperties dbProperties) {
    // The properties type goes through its string form, so that string must be one
    // DatabaseType.fromString accepts.
    DatabaseType dbType = DatabaseType.fromString(dbProperties.getType().toString());
    // Matches the validation status name to a DatabaseStatus name ignoring case; any name without
    // a counterpart yields UNKNOWN.
    DatabaseStatus status = DATABASE_STATUSES.stream()
        .filter(dbStatus -> dbStatus.name().equalsIgnoreCase(
            validationResult.getDatabaseValidationStatus().name()))
        .findFirst()
        .orElse(DatabaseStatus.UNKNOWN);

    // Because there's no 1:1 mapping between these two statuses....
    if (validationResult.getMonitoringUserValidationStatus()
        == UserStatus.MISSING_MANDATORY_MONITOR_REQUIREMENTS) {
      // A missing mandatory requirement replaces whatever status the name lookup found.
      status = DatabaseStatus.INSUFFICIENT_MANDATORY_MONITORING_PRIVILEGES;
    }
    if (validationResult.getMonitoringUserValidationStatus()
        == UserStatus.MISSING_OPTIONAL_MONITOR_REQUIREMENTS) {
      // Both checks compare the same user status, so at most one of them applies.
      status = DatabaseStatus.INSUFFICIENT_MONITORING_PRIVILEGES;
    }

    // With no exception or reason given, the helper records the failure reason as UNKNOWN.
    return getMonDbValidationResult(dbType, status, null, validationResult, null);
  }

  /**
   * A null reason becomes UNKNOWN before setFailedConnection; the status is passed to both
   * setStatus and setFailedConnection.
   */
  private static MonitoredDatabaseValidationTestResult getMonDbValidationResult(
      DatabaseType dbType,
      DatabaseStatus status,
      Throwable e,
      DatabaseValidationResult validationResult,
      ConnectionFailureReason reason) {
    MonitoredDatabaseValidationTestResult monDbValTestResult =
        new MonitoredDatabaseValidationTestResult(dbType);
    monDbValTestResult.setStatus(status);
    monDbValTestResult
        .setFailedConnection(status, reason != null ? reason : ConnectionFailureReason.UNKNOWN, e);
    monDbValTestResult.setValidationResult(validationResult);
    return monDbValTestResult;
  }

  public static MonitoredDatabaseValidationTestResult handleValidationException(
      final Exception exception,
      final DatabaseProperties dbProperties) {
    final DatabaseType dbType = DatabaseType.fromString(dbProperties.getType().toString());

    if (exception instanceof NetworkingException) {
      LOGGER.error("Connection error has occurred.", exception);
      // For example, a reason named READ_TIMEOUT yields CONNECTION_FAILED with CONNECTION_TIMEOUT;
      // an unmatched reason falls back to CONNECTION_LOST.
      NetworkingExceptionStatus status = NETWORKING_EXCEPTION_STATUSES.stream()
          .filter(
              netEx -> netEx.name()
                  .equalsIgnoreCase(((NetworkingException) exception).getReason().name()))
          .findFirst()
          .orElse(NetworkingExceptionStatus.CONNECTION_LOST);
      // No validation result exists on the exception paths, so null is stored for it.
      return getMonDbValidationResult(
          dbType, status.getDatabaseStatus(), exception, null, status.getFailureReason());

    } else if (exception instanceof CredentialsException) {
      LOGGER.error("Failed to retrieve credentials.", exception);
      // Credential failures get a fixed status and reason whatever the exception details.
      return getMonDbValidationResult(
          dbType,
          DatabaseStatus.FAILED_TO_RETRIEVE_CREDENTIALS,
          exception,
          null,
          ConnectionFailureReason.INVALID_CYBERARK_QUERY);

    }

    LOGGER.error("Error validating database connection.", exception);

    // The translator receives the database type, a database target and the cloud attributes set
    // below.
    ConnectionProperties connectionProperties =
        new ConnectionProperties(dbType, ConnectionTarget.DATABASE);

    UserValidationAttributes userValidationAttributes = new UserValidationAttributes();
    // When both cloud flags are set, only ON_AZURE is added; when neither is set, the attribute
    // set stays empty.
    if (dbProperties.isOnAzure()) {
      userValidationAttributes.add(ValidationAttributes.ON_AZURE);
    } else if (dbProperties.isGoogleCloud()) {
      userValidationAttributes.add(ValidationAttributes.GOOGLE_CLOUD);
    }
    connectionProperties.setUserValidationAttributes(userValidationAttributes);

    MonitoredDatabaseValidationTestResult monDbValTestResult =
        new MonitoredDatabaseValidationTestResult(dbType);

    // This path records only the translated reason and the exception's cause, which is null when
    // the exception has none; no status is set.
    monDbValTestResult.setFailedConnection(
        ConnectionExceptionTranslator.translate(connectionProperties, exception)
            .getConnectionFailureReason(),
        exception.getCause());

    return monDbValTestResult;
  }
}
