/*
 * Single-constant enum for the connection check shared by all repository types. The constant
 * carries a spaced display label, a failure description and a mandatory flag, read through
 * getName, getDescription and isMandatory.
 */
package com.telletix.dpa.repository.validation.common.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

/**
 * Connection requirements common to all repository types.
 */
public enum CommonConnectionRequirements implements RepositoryRequirement {

    CAN_CONNECT("CAN CONNECT", "Unable to connect to the database with the provided connection properties.", true);

    private final boolean mandatory;
    /**
     * Display label, distinct from Enum.name(): CAN_CONNECT.name() is "CAN_CONNECT" while
     * getName() returns "CAN CONNECT".
     */
    private final String name;
    private final String description;

    CommonConnectionRequirements(String name, String description, boolean mandatory) {
        this.mandatory = mandatory;
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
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
