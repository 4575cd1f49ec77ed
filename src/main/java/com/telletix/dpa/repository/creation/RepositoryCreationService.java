package com.telletix.dpa.repository.creation;

import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;

/**
 * Creates a repository after validating the given properties.
 *
 * @param <T> repository creation properties of the database type
 */
public interface RepositoryCreationService<T extends RepositoryCreationProperties> {

    /**
     * @return the validation result; the repository is created only when no mandatory requirement
     * is missing
     */
    RepositoryValidationResult createRepository(T properties);
}
