package com.telletix.dpa.alert.domain;

/**
 * Acknowledge state of an alert on a database; stored in CON_ALERT_ACK.ACK as 'A' or 'U'.
 */
public enum AcknowledgeType {
    ACKNOWLEDGE,
    /**
     * The names are not parallel: ACKNOWLEDGE, but UNACKNOWLEDGED.
     */
    UNACKNOWLEDGED
}
