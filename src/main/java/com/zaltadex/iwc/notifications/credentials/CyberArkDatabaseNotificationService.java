package com.zaltadex.iwc.notifications.credentials;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.iwc.notifications.NotificationSeverity;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Responsible for looking at CyberArk fetch data errors specific to database accounts. Will show
 * notification if actively monitored database had failed to fetch data from CyberArk.
 */
public class CyberArkDatabaseNotificationService extends CyberArkNotificationService {

  @Autowired
  public CyberArkDatabaseNotificationService(
      @Qualifier("databaseManager") final DatabaseManager databaseManager) {
    // Severity HIGH with priority 20 sorts this ahead of the vSphere notification, which uses 30.
    // The supplier is evaluated on each status update, so the running set is always current.
    super(new CyberArkDatabaseNotification(NotificationSeverity.HIGH, 20), () -> Arrays
        .stream(databaseManager.getDatabaseMonitors())
        .filter(databaseMonitor -> !databaseMonitor.isStopped())
        .map(databaseMonitor -> databaseMonitor.getDatabaseId().longValue())
        .collect(Collectors.toSet()));
  }

}
