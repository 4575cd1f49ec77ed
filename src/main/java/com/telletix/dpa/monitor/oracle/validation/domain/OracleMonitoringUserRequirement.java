/*
 * Lists the system privileges checked for an Oracle monitoring user, each with whether it is
 * mandatory and the message reported when it is missing.
 */
package com.telletix.dpa.monitor.oracle.validation.domain;

import com.telletix.dpa.database.validation.domain.MonitorRequirement;

/**
 * System privileges the monitoring user of an Oracle database needs; each name is the privilege
 * name Oracle reports.
 */
public enum OracleMonitoringUserRequirement implements MonitorRequirement {

    /**
     * The validation service compares these privilege strings exactly with the granted names the
     * DAO returns, so their spacing and case must stay as written.
     */
    CREATE_SESSION("CREATE SESSION", true,
            "Missing mandatory privilege 'CREATE SESSION'. Required to connect to the database."),
    /**
     * Both constants are mandatory, so either one missing makes the user fail the mandatory
     * checks.
     */
    SELECT_ANY_DICTIONARY("SELECT ANY DICTIONARY", true,
            "Missing mandatory privilege 'SELECT ANY DICTIONARY'. Required to read the performance views of the"
                    + " sys schema.");

    private final String privilege;
    private final boolean mandatory;
    private final String description;

    OracleMonitoringUserRequirement(final String privilege, final boolean mandatory, final String description) {
        this.privilege = privilege;
        this.mandatory = mandatory;
        this.description = description;
    }

    public String getPrivilege() {
        return privilege;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }
}
