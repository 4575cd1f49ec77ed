package com.telletix.dpa.database.validation.domain.enums;

/**
 * Kinds of detail a validation result can carry about its outcome.
 */
public enum ValidationContextCategory {
    /** Why the credentials could not be retrieved. */
    CREDENTIALS,
    /** Why the connection could not be established. */
    CONNECTION
}
