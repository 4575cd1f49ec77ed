package com.telletix.dpa.swis.notification;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

/**
 * This class defines notification for broken Orion local address integration.
 */
public class BrokenLocalIntegrationNotification extends Notification {
  /**
   * BrokenLocalIntegrationNotification ctor.
   *
   * @param severity - notification severity
   * @param id - notification id
   */
  public BrokenLocalIntegrationNotification(NotificationSeverity severity, int id) {
    super(severity, id);
  }

  @Override
  public String getMessage() {
    // Message text comes from the shared msgs bundle under this key.
    return msgs.getString("notification.orion.broken.localhost.integration");
  }

  /**
   * Notification is not cleared, it is snoozed forever instead.
   */
  @Override
  public void dismiss() {
    // Dismissing snoozes forever, so the notification stays suppressed and is not cleared; callers
    // expecting dismiss to remove it will see it kept.
    snoozeForever();
  }
}
