package com.telletix.dpa.rules.domain;

/**
 * A rule that cannot be stored or evaluated as given.
 */
public class RuleValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Checked, so the service methods that validate must declare it.
     */
    public RuleValidationException(String message) {
        super(message);
    }
}
