/*
 * Notification whose message is the bundle entry for SMTP configuration; dismissing it delegates
 * to snoozeDays with a count of 2 and a named property key.
 */
package com.zaltadex.iwc.notifications.smtp;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class SmtpConfigurationNotification extends Notification {

	public SmtpConfigurationNotification(NotificationSeverity severity,
	        int priority) {
	    super(severity, priority);
    }

	@Override
	public String getMessage() {
		return msgs.getString( "notification.smtp.config" );
	}
	
	@Override
	public void dismiss() {
	    snoozeDays( 2, "com.zaltadex.iwc.notification.smtp.snooze.days" );
	}

}
