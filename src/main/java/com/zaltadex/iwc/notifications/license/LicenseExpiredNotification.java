/*
 * Expired-license notification with text from a fixed message key; dismissing it snoozes forever,
 * and the rebuild task keeps a snoozing one instead of removing it.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class LicenseExpiredNotification extends Notification {

	public LicenseExpiredNotification(NotificationSeverity severity, int priority) {
		super(severity, priority);
	}

	@Override
	public String getMessage() {
		return msgs.getString("notification.license.expired");
	}

	@Override
	public void dismiss() {
		snoozeForever();
	}
}
