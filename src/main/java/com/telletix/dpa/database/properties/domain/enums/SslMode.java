package com.telletix.dpa.database.properties.domain.enums;

import java.util.Optional;

/**
 * SSL mode of a database connection.
 */
public enum SslMode {

    DISABLE,
    REQUIRE,
    VERIFY_FULL;

    /**
     * Matches the constant name ignoring case, with '-' accepted for '_' ("verify-full"); empty
     * for null or unmatched values.
     */
    public static Optional<SslMode> fromString(final String value) {
        if (value == null) {
            return Optional.empty();
        }
        // Only '-' is replaced, after trimming, so "VERIFY-FULL" matches but "verify full" gives
        // empty.
        final String normalized = value.trim().replace('-', '_');
        for (SslMode mode : values()) {
            if (mode.name().equalsIgnoreCase(normalized)) {
                return Optional.of(mode);
            }
        }
        return Optional.empty();
    }
}
