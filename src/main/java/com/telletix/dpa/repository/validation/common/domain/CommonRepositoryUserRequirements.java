/*
 * One mandatory requirement that the supplied user name and password are accepted. It stores a
 * label, a failure description and a mandatory flag, each set once in the constructor.
 */
package com.telletix.dpa.repository.validation.common.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

/**
 * Requirements on the repository user common to all repository types.
 */
public enum CommonRepositoryUserRequirements implements RepositoryRequirement {

    VALID_USER("VALID USER", "The repository user name or password is not valid.", true);

    private final boolean mandatory;
    private final String name;
    private final String description;

    CommonRepositoryUserRequirements(String name, String description, boolean mandatory) {
        this.mandatory = mandatory;
        this.name = name;
        this.description = description;
    }

    /**
     * Returns the spaced label "VALID USER", not the constant name VALID_USER.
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
