package com.telletix.dpa.alert.domain;

/**
 * Status of an alert on a database. The constants are declared from least to most severe, so the
 * ordinal (and compareTo) ranks them: BROKEN is the highest, UNKNOWN the lowest.
 */
public enum AlertStatus {
    /**
     * Keep this order. Inserting a constant shifts the ordinals and changes every severity
     * comparison.
     */
    UNKNOWN,
    NOTRUN,
    STALE,
    INACTIVE,
    NORMAL,
    INFO,
    LOW,
    MEDIUM,
    HIGH,
    BROKEN
}
