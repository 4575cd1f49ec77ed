/*
 * Starts and stops monitoring, either for every database in a repository or for a single database,
 * after checking the current user's rights. A permitted call always runs in the same order: log,
 * call the monitoring DAO, refresh the repository's monitoring status for all databases, then
 * write an audit event. A refused call logs a warning and throws, without touching the DAO or the
 * audit service. The DAO and the audit service are supplied through setters, and every permitted
 * call uses both, so both must be set before the first call.
 */
package com.zaltadex.iwc.database;

import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.database.monitoring.dao.DatabaseMonitorDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.services.DatabaseMonitorService;
import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.domain.AuditEvent;
import com.telletix.dpa.auditing.service.AuditService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link DatabaseMonitorService}
 */
public class DatabaseMonitorServiceImpl extends AbstractRepositoryService implements
    DatabaseMonitorService {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseMonitorServiceImpl.class);

  private DatabaseMonitorDao monitoringDao;

  private AuditService auditService;

  /**
   * @param monitoringDao Provided implementation to perform server side monitoring-related
   *     operations.
   */
  public void setDatabaseMonitorDao(final DatabaseMonitorDao monitoringDao) {
    this.monitoringDao = monitoringDao;
  }

  /**
   * @param auditService A provided {@link AuditService} instance.
   */
  public void setAuditService(final AuditService auditService) {
    this.auditService = auditService;
  }

  @Override
  public void startAllMonitors(final Repository repository) {
    LOGGER.info("Starting all monitors in Repository {}", repository.getName());

    // Repository-wide changes require the repository administrator flag, while single-database
    // changes check getUserCanManageMonitoring instead.
    if (repository.getIsRepositoryAdministrator()) {
      monitoringDao.startAllMonitors();
      repository.refreshMonitoringStatusForAllDatabases();
      // Entity id 0 marks the audit event as covering all monitors rather than one database.
      auditMonitorStatusChange(0, true);
    } else {
      LOGGER.warn("User without administrative permissions attempted to start all monitors "
          + "[repo={}, user={}]", repository.getName(), repository.getUserName());
      throw new InsufficientRepositoryPrivilegesException(repository,
          "Start all monitors in Repository");
    }
  }

  @Override
  public void stopAllMonitors(final Repository repository) {
    LOGGER.info("Stopping all monitors in Repository {}", repository.getName());

    if (repository.getIsRepositoryAdministrator()) {
      monitoringDao.stopAllMonitors();
      repository.refreshMonitoringStatusForAllDatabases();
      auditMonitorStatusChange(0, false);
    } else {
      LOGGER.warn("User without administrative permissions attempted to stop all monitors "
          + "[repo={}, user={}]", repository.getName(), repository.getUserName());
      throw new InsufficientRepositoryPrivilegesException(repository,
          "Stop all monitors in Repository");
    }
  }

  @Override
  public void startDatabaseMonitor(final MonitoredDatabase database) {
    final Repository repository = database.getRepository();
    LOGGER.info("Starting monitor on Database {} in Repository {}",
        database.getName(), repository.getName());

    if (database.getUserCanManageMonitoring()) {
      monitoringDao.startMonitor(database);
      repository.refreshMonitoringStatusForAllDatabases();
      // The audit event for a single-database change carries that database's id.
      auditMonitorStatusChange(database.getId(), true);
    } else {
      LOGGER.warn("User without monitoring management permissions attempted to start "
          + "database monitor [repo={}, user={}, database={}]",
          repository.getName(), repository.getUserName(), database.getName());
      throw new InsufficientDatabasePrivilegesException("Start monitor",
          repository.getName(), repository.getUserName(), database.getName());
    }
  }

  @Override
  public void stopDatabaseMonitor(final MonitoredDatabase database) {
    final Repository repository = database.getRepository();
    LOGGER.info("Stopping monitor on Database {} in Repository {}",
        database.getName(), repository.getName());

    if (database.getUserCanManageMonitoring()) {
      monitoringDao.stopMonitor(database);
      repository.refreshMonitoringStatusForAllDatabases();
      auditMonitorStatusChange(database.getId(), false);
    } else {
      LOGGER.warn("User without monitoring management permissions attempted to stop "
          + "database monitor [repo={}, user={}, database={}]",
          repository.getName(), repository.getUserName(), database.getName());
      throw new InsufficientDatabasePrivilegesException("Stop monitor",
          repository.getName(), repository.getUserName(), database.getName());
    }
  }

  /**
   * The previous value is derived as the opposite of the new one, not read from the monitor's
   * state. For example, started=true records STOPPED → STARTED, even if the monitor was already
   * running.
   */
  private void auditMonitorStatusChange(final int entityId, final boolean started) {
    auditService.auditEvent(AuditEvent.builder(AuditActivityType.DATABASE_STATUS_CHANGED)
        .setEntityId(entityId)
        .setPreviousValue(started ? "STOPPED" : "STARTED")
        .setNewValue(started ? "STARTED" : "STOPPED")
        .build());
  }
}
