/*
 * Defines the in-app error notification shown while metering has been unavailable long enough to
 * disable licensing. It returns the offline error text and cannot be dismissed.
 */
package com.zaltadex.ignite.license.notify;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

import java.util.Date;

public class MeteredLicensingErrorNotification extends Notification {

    public MeteredLicensingErrorNotification(NotificationSeverity severity, int priority) {
        super(severity, priority);
    }

    @Override
    public void dismiss() {
        // Both refusing methods throw, in line with isDismissible returning false, so the
        // notification stays until the monitor removes it.
        throw new UnsupportedOperationException("Can not dismiss notification");
    }

    @Override
    public String getMessage() {
        return msgs.getString("notification.meteredlicensing.offline.error");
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
