package com.telletix.dpa.database.properties.domain.enums;

/**
 * Security model of a monitored database. The key is the value stored in the repository.
 */
public enum SecurityModel {

    DBA("DBA"),
    NON_DBA("NONDBA"),
    MIXED("MIXED"),
    OPERATING_SYSTEM("OS"),
    UNKNOWN("UNKNOWN");

    private final String key;

    SecurityModel(final String key) {
        this.key = key;
    }

    /**
     * Matches the stored key or the constant name, ignoring case; "WINDOWS" maps to
     * OPERATING_SYSTEM, and null or unmatched values give UNKNOWN.
     */
    public static SecurityModel fromString(final String value) {
        if (value == null) {
            return UNKNOWN;
        }
        final String trimmed = value.trim();
        // WINDOWS is tested before the loop because no constant has it as key or name.
        if ("WINDOWS".equalsIgnoreCase(trimmed)) {
            return OPERATING_SYSTEM;
        }
        // "OS" and "OPERATING_SYSTEM" both match, as do "NONDBA" and "NON_DBA"; "NON-DBA" gives
        // UNKNOWN.
        for (SecurityModel model : values()) {
            if (model.key.equalsIgnoreCase(trimmed) || model.name().equalsIgnoreCase(trimmed)) {
                return model;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return key;
    }
}
