/*
 * Marketing banner whose text is the msgs entry under notification.marketing.SAM. Dismissing it
 * calls the inherited snoozeForever instead of removing it.
 */
package com.zaltadex.iwc.notifications.marketing;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class SamNotIntegratedNotification extends Notification {

    public SamNotIntegratedNotification(NotificationSeverity severity, int priority) {
        super(severity, priority);
    }

    @Override
    public String getMessage() {
        return msgs.getString("notification.marketing.SAM");
    }

    @Override
    public void dismiss() {
        snoozeForever();
    }

}
