package com.telletix.dpa.database.registration.domain;

/**
 * Registration operation recorded in the registration usage statistics.
 */
public enum RegistrationAction {
    /**
     * Registered and counted in the registration usage statistics.
     */
    REGISTRATION_NEW,
    REGISTRATION_OLD,
    /**
     * Removing a database from monitoring.
     */
    UNREGISTRATION
}
