package com.telletix.dpa.database.validation.domain.enums;

/**
 * Outcome of the validation of a monitoring user's permissions.
 */
public enum UserStatus {
    VALID,
    /** Only optional requirements are missing. */
    MISSING_OPTIONAL_MONITOR_REQUIREMENTS,
    /** At least one mandatory requirement is missing. */
    MISSING_MANDATORY_MONITOR_REQUIREMENTS
}
