package com.telletix.dpa.contact.management.domain;

/**
 * The delivery channel of a contact. SNS contacts are channels of the platform-connect
 * notification service (CNS).
 */
public enum ContactType {
    /**
     * Subclass constructors set the type; their callers never choose it.
     */
    EMAIL,
    SNMP,
    WEBHOOK,
    SNS
}
