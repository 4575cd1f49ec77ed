/*
 * Defines the in-app warning notification shown during a metering outage before licensing is
 * disabled. It returns the offline warning text, and dismissing or snoozing it throws, so it stays
 * until the monitor removes it.
 */
package com.zaltadex.ignite.license.notify;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

import java.util.Date;

public class MeteredLicensingWarningNotification extends Notification {

    public MeteredLicensingWarningNotification(NotificationSeverity severity, int priority) {
        super(severity, priority);
    }

    @Override
    public void dismiss() {
        throw new UnsupportedOperationException("Can not dismiss notification");
    }

    @Override
    public String getMessage() {
        return msgs.getString("notification.meteredlicensing.offline.warning");
    }

    @Override
    public boolean isDismissible() {
        return false;
    }

    @Override
    public void setSnoozeUntilDate(Date snoozeUntilDate) {
        throw new UnsupportedOperationException("Can not snooze notification");
    }
}
