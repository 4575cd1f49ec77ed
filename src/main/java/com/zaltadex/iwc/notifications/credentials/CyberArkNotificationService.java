/*
 * Tracks which monitors last failed to fetch CyberArk data and shows or hides one shared
 * notification to match. Subclasses supply the notification and a supplier of the ids of running
 * monitors. Each success or failure that changes the error set rechecks whether any running
 * monitor is in it.
 */
package com.zaltadex.iwc.notifications.credentials;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class CyberArkNotificationService {

  private final Set<Long> errorSet = ConcurrentHashMap.newKeySet();

  @Autowired
  private NotificationService notificationService;
  private final Notification cyberArkNotification;
  private final Supplier<Set<Long>> runningMonitorIds;

  protected CyberArkNotificationService(Notification cyberArkNotification,
      Supplier<Set<Long>> runningMonitorIds) {
    super();
    this.cyberArkNotification = cyberArkNotification;
    this.runningMonitorIds = runningMonitorIds;
  }

  public void notifySuccess(long monitorId) {
    // A repeated report of an unchanged state skips the recheck, so only a transition updates the
    // notification.
    if (errorSet.contains(monitorId)) {
      errorSet.remove(monitorId);
      updateNotificationStatus();
    }
  }

  public void notifyFailure(long monitorId) {
    if (!errorSet.contains(monitorId)) {
      errorSet.add(monitorId);
      updateNotificationStatus();
    }
  }

  private void updateNotificationStatus() {
    // If any of the dataMonitors that are running have stored errors, we should display the
    // cyberArk notification.
    if (runningMonitorIds.get().stream().anyMatch(errorSet::contains)) {
      notificationService.addOrReplaceNotification(cyberArkNotification);
    } else {
      notificationService.removeNotification(cyberArkNotification);
    }
  }

}
