package com.telletix.dpa.alert.notification.utils;

import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.domain.AlertStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The rules by which the acknowledge state of an alert on a database decides on notifications.
 * An acknowledge silences the alert until it gets back to NORMAL, which also ends the acknowledge.
 */
public final class AlertNotificationUtils {

    private AlertNotificationUtils() {
    }

    /**
     * Whether a run with the given new status ends the acknowledge of the alert: only an
     * acknowledged alert that is back to NORMAL is unacknowledged automatically.
     *
     * @param acknowledgeType the acknowledge state before the run, null when never acknowledged
     */
    public static boolean autoUnacknowledge(@Nullable AcknowledgeType acknowledgeType, @NotNull AlertStatus newStatus) {
        // Null or UNACKNOWLEDGED always gives false, so an alert that was never acknowledged is
        // never unacknowledged again.
        return acknowledgeType == AcknowledgeType.ACKNOWLEDGE && newStatus == AlertStatus.NORMAL;
    }

    /**
     * Whether notifications of a run with the given new status may be sent: always for an alert
     * that is not acknowledged, and for an acknowledged one only when the run ends the acknowledge,
     * so the return to NORMAL is still reported.
     *
     * @param acknowledgeType the acknowledge state before the run, null when never acknowledged
     */
    public static boolean sendNotificationAckEvaluate(@Nullable AcknowledgeType acknowledgeType, @NotNull AlertStatus newStatus) {
        // Null or UNACKNOWLEDGED sends for any status. ACKNOWLEDGE sends only with NORMAL, which
        // is the same run that ends the acknowledge.
        return acknowledgeType != AcknowledgeType.ACKNOWLEDGE || autoUnacknowledge(acknowledgeType, newStatus);
    }
}
