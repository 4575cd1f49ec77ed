package com.telletix.dpa.rules.domain;

/**
 * The current user may not change rules.
 */
public class RuleAuthorizationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so methods need not declare it.
     */
    public RuleAuthorizationException(String message) {
        super(message);
    }
}
