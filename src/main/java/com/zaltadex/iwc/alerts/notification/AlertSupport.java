package com.zaltadex.iwc.alerts.notification;

import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.telletix.dpa.link.RawDpaLink;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Interface providing access to the following: - Alert Error produced during alert execution - Database
 * Connection Exception produced if an attempt is made to connect to the Database Instance against which the
 * Alert is run and that attempt fails - List of all Alert Results produced - In the event that either an Alert
 * Error or Database Connection Failure occurs (or the Alert does not return any records) a System-Generated
 * Alert Result is returned
 *
 */
public interface AlertSupport {

  /**
   * When there is an alert error or a connection failure, or the query returns nothing, this holds
   * a system-generated result instead.
   */
  List<AlertResult> getResults();

  Throwable getAlertError();

  boolean getDatabaseConnectionFailed();

  MonitoredDatabaseConnectionException getDatabaseConnectionError();

  long getTimeOfExecution();

  DatabaseAlert getDatabaseAlert();

  MonitoredDatabase getDatabase();

  /**
   * Together with getStatusForNoResultsReturned, describes the system-generated result used when
   * the alert returns no records.
   */
  String getNoResultsReturnedMessage();

  AlertStatus getStatusForNoResultsReturned();

  boolean includeAllResultsInNotification();

  Map<String, String> getNotificationLinks();

  /**
   * Must not return null; callers may iterate it without checking.
   */
  public @NotNull
  List<RawDpaLink> getDpaRawLinks();

}
