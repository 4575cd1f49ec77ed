/*
 * Banner notification whose text is the msgs entry under notification.over.licensed. Dismissing it
 * calls the inherited snoozeForever, and severity and priority pass straight to the base
 * constructor.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class OverLicensedEditionChangeNotification extends Notification {

    public OverLicensedEditionChangeNotification(NotificationSeverity severity, int priority) {
        super(severity, priority);
    }

    @Override
    public String getMessage() {
        return msgs.getString("notification.over.licensed");
    }

    @Override
    public void dismiss() {
        snoozeForever();
    }

}
