/*
 * Rules on the choice of login itself, not on its permissions, reported through the same
 * MonitorRequirement contract of a description and a mandatory flag.
 */
package com.telletix.dpa.database.sqlserver.validation.permissions.domain;

import com.telletix.dpa.database.validation.domain.MonitorRequirement;

/**
 * Rules about which login may monitor a SQL Server instance.
 */
public enum SqlServerUserConstraintsRequirement implements MonitorRequirement {

    /**
     * The flag is false, so using sa is reported as an optional requirement, not a mandatory one.
     */
    SHOULD_NOT_BE_SA(false, "The 'sa' login should not be used as the monitoring user. Use a dedicated login.");

    private final boolean mandatory;
    private final String description;

    SqlServerUserConstraintsRequirement(final boolean mandatory, final String description) {
        this.mandatory = mandatory;
        this.description = description;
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
