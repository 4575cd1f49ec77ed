/*
 * Mutable pair of settings: which AlertNotificationTrigger applies, and a keepDays count. Both
 * values can be replaced through setters after construction, and neither the constructor nor the
 * setters validate them.
 */
package com.zaltadex.iwc.rest.internal.alerts.domain;

import com.zaltadex.iwc.alerts.AlertNotificationTrigger;

public class AlertStatusConfigurationDto {

    private AlertNotificationTrigger alertNotificationTrigger;
    /**
     * Any int is accepted, including zero and negative values; this class enforces no range.
     */
    private int keepDays;

    public AlertStatusConfigurationDto(AlertNotificationTrigger alertNotificationTrigger, int keepDays) {
        this.alertNotificationTrigger = alertNotificationTrigger;
        this.keepDays = keepDays;
    }

    public AlertNotificationTrigger getAlertNotificationTrigger() {
        return alertNotificationTrigger;
    }

    public void setAlertNotificationTrigger(AlertNotificationTrigger alertNotificationTrigger) {
        this.alertNotificationTrigger = alertNotificationTrigger;
    }

    public int getKeepDays() {
        return keepDays;
    }

    public void setKeepDays(int keepDays) {
        this.keepDays = keepDays;
    }

    @Override
    public String toString() {
        return "AlertStatusConfigurationDto{" +
                "alertNotificationTrigger=" + alertNotificationTrigger +
                ", keepDays=" + keepDays +
                '}';
    }
}
