package com.telletix.dpa.repository.creation.common.service;

import com.telletix.dpa.database.domain.enums.DatabaseType;
import com.telletix.dpa.repository.creation.RepositoryCreationService;
import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;

import java.util.EnumMap;
import java.util.Map;

/**
 * This class delegates to the Repository Creation Service registered for the
 * database type of the given properties.
 *
 * @param <T>
 *            Repository creation properties type.
 */
public class RepositoryCreationDelegatingService<T extends RepositoryCreationProperties>
        implements RepositoryCreationService<T> {

    /**
     * Keys are stored as enum constants, so lookup by database type needs no string matching.
     */
    private final Map<DatabaseType, RepositoryCreationService<T>> repositoryCreationServiceTargetMap =
            new EnumMap<>(DatabaseType.class);

    /**
     * Each string key is converted with DatabaseType.fromKey. If two keys map to the same type,
     * the one put last wins, and existing entries are never cleared.
     */
    public void setRepositoryCreationServiceTargetMap(
            Map<String, RepositoryCreationService<T>> repositoryCreationServiceTargetMap) {
        repositoryCreationServiceTargetMap.forEach((key, service) -> this.repositoryCreationServiceTargetMap
                .put(DatabaseType.fromKey(key), service));
    }

    /**
     * This method is used to get the delegating RepositoryCreationService.
     *
     * @param dbType
     *            - Repository Database Type.
     * @return An instance of RepositoryCreationService.
     * @throws IllegalArgumentException when there is no such db type situated in targetMap repositoryCreationServiceTargetMap .
     */
    private RepositoryCreationService<T> getRepositoryCreationServiceFromTargetMap(DatabaseType dbType) {
        RepositoryCreationService<T> repositoryCreationService = this.repositoryCreationServiceTargetMap.get(dbType);
        if (repositoryCreationService != null) {
            return repositoryCreationService;
        } else {
            throw new IllegalArgumentException("No Repository Creation Service implementation provided for "
                    + "Database Type [" + dbType + "]");
        }
    }

    /**
     * This method is used to create a Repository using the service registered
     * for the database type of the given properties.
     *
     * @param repoProperties
     *            Container for the specified Repository
     *            connection-related properties.
     * @throws IllegalArgumentException
     *             when no service is registered for the database type.
     */
    @Override
    public RepositoryValidationResult createRepository(T repoProperties) {
        // The database type of the properties picks the target service. No pre-check is done here,
        // so an unregistered type fails in the lookup.
        return getRepositoryCreationServiceFromTargetMap(repoProperties.getDatabaseType())
                .createRepository(repoProperties);
    }
}
