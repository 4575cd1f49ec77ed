package com.telletix.dpa.database.validation.domain;

/**
 * Something the monitoring user of a database needs (a privilege, a role, access to an object).
 */
public interface MonitorRequirement {

    /**
     * Text telling the user what is missing and why it is needed.
     */
    String getDescription();

    /**
     * True when monitoring cannot work without it; false when only some features are lost.
     */
    boolean isMandatory();
}
