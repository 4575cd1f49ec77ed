/*
 * Requirements about DPA's own state rather than the target database: no repository may exist yet,
 * and the repository properties file must be valid. Both are mandatory. Each description states
 * the failed condition, not the requirement.
 */
package com.telletix.dpa.repository.validation.common.domain;

import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;

/**
 * Requirements on the state of DPA itself, common to all repository types.
 */
public enum CommonDatabaseRequirements implements RepositoryRequirement {

    REPOSITORY_NOT_EXISTS("REPOSITORY NOT EXISTS", "A repository has already been created for this DPA server.", true),
    REPO_PROPERTIES_FILE_VALID("REPO PROPERTIES FILE VALID", "The repository properties file is missing or not valid.", true);

    private final boolean mandatory;
    private final String name;
    private final String description;

    /**
     * Parameters come in the order name, description, mandatory, which differs from the field
     * order above.
     */
    CommonDatabaseRequirements(String name, String description, boolean mandatory) {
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
