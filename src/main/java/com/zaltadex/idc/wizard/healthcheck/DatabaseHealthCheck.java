package com.zaltadex.idc.wizard.healthcheck;

/**
 * Interface for classes that run health checks on a database server and create a corresponding set
 * of {@link HealthCheckResults}.
 */
public interface DatabaseHealthCheck {

  /**
   * This method should be called to run health checks on a database server.
   *
   * @return {@link HealthCheckResults} containing the results of all of the checks.
   */
  public HealthCheckResults runChecks();

}
