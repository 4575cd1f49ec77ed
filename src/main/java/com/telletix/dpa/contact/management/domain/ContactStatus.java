package com.telletix.dpa.contact.management.domain;

/**
 * Whether a contact receives notifications; only ACTIVE contacts are notified.
 */
public enum ContactStatus {
    /**
     * The field holding this is final, so a contact's status never changes on an instance.
     */
    ACTIVE,
    INACTIVE
}
