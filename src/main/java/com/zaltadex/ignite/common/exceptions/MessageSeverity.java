package com.zaltadex.ignite.common.exceptions;

/**
 * Severity for message.
 */
public enum MessageSeverity {
    /**
     * Declared in order of rising severity, so ordinal comparisons rank INFO below ERROR.
     */
    INFO,
    WARNING,
    ERROR
}
