package com.telletix.dpa.database.registration.domain;

/**
 * Way a registration operation was started, recorded in the registration usage statistics.
 */
public enum RegistrationFlow {
    WIZARD_NEW,
    WIZARD_OLD,
    MASS_REG,
    /**
     * Started through the API, not through a wizard or mass registration.
     */
    API
}
