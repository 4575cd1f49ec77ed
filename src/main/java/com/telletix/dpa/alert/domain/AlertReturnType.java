package com.telletix.dpa.alert.domain;

/**
 * Type of the value an alert returns.
 */
public enum AlertReturnType {
    /**
     * Chooses the AlertValueContext subclass: Boolean, Numeric, Status or AlarmLevel.
     */
    BOOLEAN,
    NUMERIC,
    STATUS,
    ALARM_LEVEL
}
