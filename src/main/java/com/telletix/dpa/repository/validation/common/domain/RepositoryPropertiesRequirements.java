/*
 * Lists the contact-email checks used in repository properties validation. Each constant holds a
 * short name, a user-facing description and a mandatory flag.
 */
package com.telletix.dpa.repository.validation.common.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

/**
 * Common repository properties validation requirements.
 */
public enum RepositoryPropertiesRequirements implements RepositoryRequirement {

    EMAIL_REQUIRED("EMAIL REQUIRED", "Enter your name and email address so that DPA can send you database performance reports.", true),
    EMAIL_INVALID("EMAIL INVALID", "Invalid Email format.", true),
    ;

    /**
     * Both constants pass true, so an empty email and a badly formed email are each reported as
     * mandatory.
     */
    private final boolean mandatory;
    private final String name;
    private final String description;

    RepositoryPropertiesRequirements(String name, String description, boolean mandatory) {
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
