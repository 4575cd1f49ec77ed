package com.telletix.dpa.database.properties.domain.enums;

/**
 * How the monitoring user authenticates. The key is the value stored with the connection
 * properties.
 */
public enum AuthenticationSchema {

    PASSWORD("PASSWORD"),
    SSO("SSO"),
    AD("AD"),
    ADSP("ADSP"),
    GSSAPI("GSSAPI"),
    /**
     * Three constants have keys unlike their names, and fromString accepts both, so "WIN_AUTH" and
     * "windows_authentication" give WINDOWS_AUTHENTICATION.
     */
    WINDOWS_AUTHENTICATION("WIN_AUTH"),
    TNS_DESCRIPTOR("TNS_DESC"),
    TNS_NAME("TNS_NAME");

    private final String key;

    AuthenticationSchema(final String key) {
        this.key = key;
    }

    /**
     * Matches the key or the constant name, ignoring case; null or unmatched values give PASSWORD.
     */
    public static AuthenticationSchema fromString(final String value) {
        // equalsIgnoreCase(null) is false, so null falls through to PASSWORD.
        for (AuthenticationSchema schema : values()) {
            if (schema.key.equalsIgnoreCase(value) || schema.name().equalsIgnoreCase(value)) {
                return schema;
            }
        }
        return PASSWORD;
    }

    @Override
    public String toString() {
        return key;
    }
}
