/*
 * Pairs each networking failure kind with the wizard database status and the connection failure
 * reason reported for it. WizardValidationResultHandler finds a constant by comparing its name
 * with the NetworkingException reason name, ignoring case, and then copies both stored values into
 * the test result.
 */
package com.zaltadex.idc.wizard.exception.handler;

import com.zaltadex.idc.wizard.domain.DatabaseStatus;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionFailureReason;

/**
 * Enum holds a {@link DatabaseStatus} and {@link ConnectionFailureReason}.
 */
public enum NetworkingExceptionStatus {

  /**
   * Constant names must match the reason names carried by NetworkingException, or the handler's
   * lookup finds nothing.
   */
  UNKNOWN_HOST(DatabaseStatus.CONNECTION_FAILED, ConnectionFailureReason.INVALID_HOST),
  CONNECTION_REJECTED(DatabaseStatus.CONNECTION_FAILED, ConnectionFailureReason.CONNECTION_REJECTED),
  CONNECTION_TIMEOUT(DatabaseStatus.CONNECTION_FAILED, ConnectionFailureReason.CONNECTION_TIMEOUT),
  /**
   * A read timeout reports the same CONNECTION_TIMEOUT reason as a connect timeout, so callers
   * cannot tell the two apart.
   */
  READ_TIMEOUT(DatabaseStatus.CONNECTION_FAILED, ConnectionFailureReason.CONNECTION_TIMEOUT),
  /**
   * CONNECTION_LOST also serves as the handler's fallback when no constant name matches the
   * exception's reason.
   */
  CONNECTION_LOST(DatabaseStatus.CONNECTION_FAILED, ConnectionFailureReason.CONNECTION_LOST),
  TLS_HANDSHAKE_FAILED(DatabaseStatus.SSL_CONNECTION_FAILED, ConnectionFailureReason.TLS_HANDSHAKE_FAILED),
  CERTIFICATE_NAME_VALIDATION_FAILED(DatabaseStatus.SSL_CONNECTION_FAILED, ConnectionFailureReason.SSL_CERTIFICATE_INVALID_HOSTNAME),
  CERTIFICATE_NOT_TRUSTED(DatabaseStatus.SSL_CONNECTION_FAILED, ConnectionFailureReason.SSL_CERTIFICATE_NOT_TRUSTED),
  CERTIFICATE_EXPIRED(DatabaseStatus.CONNECTION_FAILED, ConnectionFailureReason.SSL_CERTIFICATE_EXPIRED),
  CERTIFICATE_VALIDATION_FAILED(
      DatabaseStatus.SSL_CONNECTION_FAILED,
      ConnectionFailureReason.SSL_CERTIFICATE_VALIDATION_FAILED),
  CERTIFICATE_REVOKED(
      DatabaseStatus.SSL_CONNECTION_FAILED, ConnectionFailureReason.SSL_CERTIFICATE_REVOKED);

  private final DatabaseStatus databaseStatus;
  private final ConnectionFailureReason failureReason;

  private NetworkingExceptionStatus(DatabaseStatus databaseStatus,
      ConnectionFailureReason eventType) {
    this.databaseStatus = databaseStatus;
    this.failureReason = eventType;
  }

  public DatabaseStatus getDatabaseStatus() {
    return databaseStatus;
  }

  public ConnectionFailureReason getFailureReason() {
    return failureReason;
  }

}
