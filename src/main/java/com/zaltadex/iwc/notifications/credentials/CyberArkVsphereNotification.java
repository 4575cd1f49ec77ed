package com.zaltadex.iwc.notifications.credentials;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

/**
 * A notification specific to the CyberArk Vsphere account credentials.
 */
public class CyberArkVsphereNotification extends Notification {


  public CyberArkVsphereNotification(NotificationSeverity severity, int priority) {
    super(severity, priority);
  }

  @Override
  public String getMessage() {
    // Throws MissingResourceException if the key is absent from the iwcMessages bundle.
    return msgs.getString("notification.cyberark.vsphere.error");
  }

  @Override
  public void dismiss() {
    // This only dismisses notification for One day
    snoozeDays(1);
  }
}
