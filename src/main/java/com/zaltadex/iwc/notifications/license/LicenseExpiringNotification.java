/*
 * Expiring-license notification with text from a fixed message key; dismissing it snoozes it for
 * one day, unlike the expired notification, which snoozes forever.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class LicenseExpiringNotification extends Notification {

	public LicenseExpiringNotification(NotificationSeverity severity, int priority) {
		super(severity, priority);
	}

	@Override
	public String getMessage() {
		return msgs.getString("notification.license.expiring");
	}

	@Override
	public void dismiss() {
		snoozeDays(1);
	}
}
