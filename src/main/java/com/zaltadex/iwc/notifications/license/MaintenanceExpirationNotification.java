/*
 * Maintenance expiration notification that takes its snooze length at construction; dismissing it
 * snoozes for that many days, which the listener reads from a repository parameter when it creates
 * a new one.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class MaintenanceExpirationNotification extends Notification {

	private int snoozeDays;

	public MaintenanceExpirationNotification(NotificationSeverity severity, int priority, int snoozeDays) {
		super(severity, priority);
		this.snoozeDays = snoozeDays;
	}

	@Override
	public String getMessage() {
		return msgs.getString("notification.maintenance.exp");
	}

	@Override
	public void dismiss() {
		snoozeDays(snoozeDays);
	}
}
