package com.telletix.dpa.alert.domain;

/**
 * Acknowledge state of an alert as the external REST API reports it.
 */
public enum AcknowledgeStatus {
    /**
     * The external API form. AcknowledgeType is the stored form, with different constant names.
     */
    ACKNOWLEDGED,
    UNACKNOWLEDGED
}
