package com.telletix.dpa.alert.domain;

/**
 * Category of an alert template.
 */
public enum AlertCategoryType {
    /**
     * An alert definition holds exactly one of these categories.
     */
    WAIT,
    DBA,
    CUSTOM,
    RESOURCE
}
