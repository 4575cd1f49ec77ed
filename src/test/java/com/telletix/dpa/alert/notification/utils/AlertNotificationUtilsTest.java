/*
 * Checks the two rules of AlertNotificationUtils that depend on the acknowledge type. With
 * ACKNOWLEDGE, no notification is sent and no auto-unacknowledge happens for HIGH, BROKEN or
 * MEDIUM, but both happen at NORMAL. With null or UNACKNOWLEDGED, notifications are sent and
 * auto-unacknowledge never applies.
 */
package com.telletix.dpa.alert.notification.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.domain.AlertStatus;

import org.junit.jupiter.api.Test;

class AlertNotificationUtilsTest {

    @Test
    void acknowledgeSilencesAlertUntilItIsBackToNormal() {
        assertFalse(AlertNotificationUtils.sendNotificationAckEvaluate(AcknowledgeType.ACKNOWLEDGE, AlertStatus.HIGH));
        assertFalse(AlertNotificationUtils.sendNotificationAckEvaluate(AcknowledgeType.ACKNOWLEDGE, AlertStatus.BROKEN));
        assertFalse(AlertNotificationUtils.autoUnacknowledge(AcknowledgeType.ACKNOWLEDGE, AlertStatus.MEDIUM));

        // Once the status is back to NORMAL, the acknowledgement is lifted and notifications go
        // out again.
        assertTrue(AlertNotificationUtils.autoUnacknowledge(AcknowledgeType.ACKNOWLEDGE, AlertStatus.NORMAL));
        assertTrue(AlertNotificationUtils.sendNotificationAckEvaluate(AcknowledgeType.ACKNOWLEDGE, AlertStatus.NORMAL));
    }

    @Test
    void alertNotAcknowledgedAlwaysNotifiesAndIsNeverUnacknowledged() {
        // A null acknowledge type gives the same results here as UNACKNOWLEDGED.
        assertTrue(AlertNotificationUtils.sendNotificationAckEvaluate(null, AlertStatus.HIGH));
        assertTrue(AlertNotificationUtils.sendNotificationAckEvaluate(AcknowledgeType.UNACKNOWLEDGED, AlertStatus.LOW));
        assertFalse(AlertNotificationUtils.autoUnacknowledge(null, AlertStatus.NORMAL));
        assertFalse(AlertNotificationUtils.autoUnacknowledge(AcknowledgeType.UNACKNOWLEDGED, AlertStatus.NORMAL));
    }
}
