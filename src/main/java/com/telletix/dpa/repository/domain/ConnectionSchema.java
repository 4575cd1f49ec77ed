package com.telletix.dpa.repository.domain;

import java.util.Locale;

/**
 * How the repository database is reached: host and port, or a TNS descriptor (Oracle).
 */
public enum ConnectionSchema {
    DIRECT_CONNECT,
    TNS_DESCRIPTOR;

    /**
     * Matches the constant name ignoring case and surrounding blanks.
     *
     * @throws IllegalArgumentException for an unknown or null value
     */
    public static ConnectionSchema fromString(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Connection schema cannot be null");
        }
        // Upper-casing uses Locale.ROOT so that a default locale such as Turkish cannot change the
        // letter i. For example, " tns_descriptor" matches TNS_DESCRIPTOR.
        return valueOf(value.trim().toUpperCase(Locale.ROOT));
    }
}
