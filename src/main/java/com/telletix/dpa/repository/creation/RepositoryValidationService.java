package com.telletix.dpa.repository.creation;

import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;

/**
 * Checks that a repository can be created with the given properties.
 *
 * @param <T> repository creation properties of the database type
 */
public interface RepositoryValidationService<T extends RepositoryCreationProperties> {

    /**
     * The result lists what is missing; an empty list means every requirement is met.
     */
    RepositoryValidationResult validate(T properties);
}
