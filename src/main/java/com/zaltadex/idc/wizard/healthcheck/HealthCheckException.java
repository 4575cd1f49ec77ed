package com.zaltadex.idc.wizard.healthcheck;

import com.zaltadex.ignite.common.database.DatabaseType;

/**
 * Exception used to indicate that an unexpected error occurred while validating system information on a monitored database
 */
public class HealthCheckException extends RuntimeException {
  private static final long serialVersionUID = 5899575238317688390L;

  public HealthCheckException(DatabaseType dbType, Throwable cause) {
    // The database type is accepted but is not used in the message.
    super("An unexpected error occurred while validating system information on the database: " + (cause != null ? cause.toString() : "No cause"), cause);
  }

}
