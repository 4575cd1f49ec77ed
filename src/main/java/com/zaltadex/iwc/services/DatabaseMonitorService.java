package com.zaltadex.iwc.services;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * Starts and stops data collection, either for all databases of a repository or for a single
 * monitored database.
 */
public interface DatabaseMonitorService extends RepositoryAccessingService {

  /**
   * <p>
   * Starts all of the monitoring required for the application.
   * </p>
   *
   * @param repositoryAccess repository access definition
   */
  void startAllMonitors(Repository repositoryAccess);

  /**
   * <p>
   * Stops all of the database monitors.
   * </p>
   *
   * @param repositoryAccess repository access definition
   */
  void stopAllMonitors(Repository repositoryAccess);

  /**
   * <p>
   * Starts the data collection task for the database.
   * </p>
   *
   * @param db database entity to start monitoring
   */
  void startDatabaseMonitor(MonitoredDatabase db);

  /**
   * <p>
   * Stops the data collection task for the database.
   * </p>
   *
   * @param db database entity to stop monitoring
   */
  void stopDatabaseMonitor(MonitoredDatabase db);
}
