/*
 * Banner notification with text from notification.over.provisioned that the user cannot clear.
 * isDismissible reports false, and dismiss throws UnsupportedOperationException, so callers must
 * check isDismissible before offering dismissal.
 */
package com.zaltadex.iwc.notifications.license;

import com.zaltadex.iwc.notifications.Notification;
import com.zaltadex.iwc.notifications.NotificationSeverity;

import java.util.Date;

public class OverProvisionedNotification extends Notification {

    public OverProvisionedNotification(NotificationSeverity severity, int priority) {
        super(severity, priority);
    }

    @Override
    public String getMessage() {
        return msgs.getString("notification.over.provisioned");
    }

    @Override
    public boolean isDismissible() {
        return false;
    }

    @Override
    public void dismiss() {
        throw new UnsupportedOperationException("Can not dismiss notification");
    }

    /**
     * Snoozing is refused as well, so the banner cannot be hidden by setting a future date either.
     */
    @Override
    public void setSnoozeUntilDate(Date date) {
        throw new UnsupportedOperationException("Can not snooze notification");
    }

}
