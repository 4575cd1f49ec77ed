/*
 * Oracle-only mandatory requirement rejecting the SYS account. Its description is worded as the
 * message for a failed check and asks for another user.
 */
package com.telletix.dpa.repository.validation.oracle.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

/**
 * Requirements on the user of an Oracle repository.
 */
public enum OracleRepositoryUserRequirements implements RepositoryRequirement {

    NOT_SYS_USER("NOT SYS USER", "The SYS user cannot be used. Enter a different user.", true);

    /**
     * All three fields are final and fixed per constant.
     */
    private final boolean mandatory;
    private final String name;
    private final String description;

    OracleRepositoryUserRequirements(String name, String description, boolean mandatory) {
        this.mandatory = mandatory;
        this.name = name;
        this.description = description;
    }

    /**
     * Returns "NOT SYS USER" with spaces, while name() gives NOT_SYS_USER.
     */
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
