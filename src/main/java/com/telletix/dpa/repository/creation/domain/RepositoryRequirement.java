package com.telletix.dpa.repository.creation.domain;

/**
 * A condition a repository has to meet. A missing mandatory requirement stops the creation, a
 * missing optional one is only a warning.
 */
public interface RepositoryRequirement {

    String getDescription();

    /**
     * RepositoryValidationResult reads this to split missing requirements into mandatory and
     * optional ones.
     */
    boolean isMandatory();
}
