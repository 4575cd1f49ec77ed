/*
 * Gives the SQL index size warning its localized text from msgs and, on dismiss, calls snoozeDays
 * with 1 and the snooze-days key, so the base class decides the actual snooze length.
 */
package com.zaltadex.iwc.notifications.findsqlindex;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class FindSqlIndexSizeNotification extends Notification {

	private static final String INDEX_LIMIT_SIZE_MESSAGE = "notification.find.sql.index.limit";
	private static final String INDEX_LIMIT_NOTIFICATION_SNOOZE_DAYS = "notification.find.sql.index.limit.snooze.days";

	public FindSqlIndexSizeNotification(NotificationSeverity severity, int priority) {
		super(severity, priority);
	}

	@Override
	public String getMessage() {
		return msgs.getString(INDEX_LIMIT_SIZE_MESSAGE);
	}

	@Override
	public void dismiss() {
		snoozeDays(1, INDEX_LIMIT_NOTIFICATION_SNOOZE_DAYS);
	}
}
