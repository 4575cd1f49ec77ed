package com.telletix.dpa.alert.domain;

/**
 * Alarm level returned by alarm-level alerts, and the level an alert status maps to.
 */
public enum AlarmLevel {
    NORMAL,
    WARNING,
    CRITICAL,
    /**
     * UNKNOWN is declared last, so ordinal order is not a severity order here.
     */
    UNKNOWN
}
