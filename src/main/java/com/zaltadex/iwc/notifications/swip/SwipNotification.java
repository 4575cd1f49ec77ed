/*
 * Notification for SWIP built with a custom style and a bundle message. It reports itself as not
 * dismissible, yet dismissing it calls snoozeForever.
 */
package com.zaltadex.iwc.notifications.swip;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class SwipNotification extends Notification {
		
	public SwipNotification(NotificationSeverity severity, int priority, CustomStyle style) {
	    super( severity, priority, style );
    }

	@Override
	public String getMessage() {
	    return msgs.getString( "notification.swip" );
	}
	
	@Override
	public boolean isDismissible() {
		return false;
	}
	
	
	@Override
	public void dismiss() {
	    snoozeForever();
	}

}
