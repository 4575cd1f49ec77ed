/*
 * Banner notification whose text is the msgs entry under notification.under.licensed. Dismissing
 * it calls the inherited snoozeForever, and severity and priority pass straight to the base
 * constructor.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

public class UnderLicensedEditionChangeNotification extends Notification {

    public UnderLicensedEditionChangeNotification(NotificationSeverity severity, int priority) {
        super(severity, priority);
    }

    @Override
    public String getMessage() {
        return msgs.getString("notification.under.licensed");
    }

    @Override
    public void dismiss() {
        snoozeForever();
    }

}
