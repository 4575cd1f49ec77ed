package com.telletix.dpa.alert.domain;

/**
 * Whether an alert returns one result or one result per parameter.
 */
public enum AlertReturnCardinality {
    SINGLE,
    /**
     * MULTI alerts fill AlertResultContext.values with one entry per parameter.
     */
    MULTI
}
