package com.telletix.dpa.repository.validation.common.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

/**
 * Requirements on getting the repository credentials from CyberArk. The validation adds the cause
 * of the failure to a copy of the description.
 */
public enum CyberArkRequirements implements RepositoryRequirement {

    CONNECTION_ESTABLISHED("CONNECTION ESTABLISHED", "Unable to connect to CyberArk.", true),
    CREDENTIALS_FETCHED("CREDENTIALS FETCHED", "Unable to fetch the repository credentials from CyberArk.", true);

    private final boolean mandatory;
    private final String name;
    private String description;

    CyberArkRequirements(String name, String description, boolean mandatory) {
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

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }
}
