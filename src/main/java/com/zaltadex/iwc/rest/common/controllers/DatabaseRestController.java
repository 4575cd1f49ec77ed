package com.zaltadex.iwc.rest.common.controllers;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Adds database lookups on top of the current user's repository. Each call fetches the repository
 * again through getRepository().
 */
public abstract class DatabaseRestController extends RepositoryRestController {

    /**
     * Gets the {@link MonitoredDatabase} corresponding to the provided ID.
     *
     * @return The requested database if it exists.
     *
     * @throws RepositoryNotAccessibleException If indicated by the repository.
     * @throws RepositoryAccessException        If indicated by the repository.
     */
    protected MonitoredDatabase getDatabase(int databaseId)
        throws RepositoryNotAccessibleException, RepositoryAccessException {
        return getRepository().getDatabaseById(databaseId);
    }

    /**
     * Checks if a database with a particular ID exists.
     *
     * @return {@code true} if a database with the provided ID exists.
     *
     * @throws RepositoryNotAccessibleException If indicated by the repository.
     * @throws RepositoryAccessException        If indicated by the repository.
     */
    protected boolean databaseExists(int databaseId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        return getRepository().databaseExists(databaseId);
    }

    /**
     * Convenience wrapper to get a set of all databases.
     */
    protected Set<MonitoredDatabase> getDatabases() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The array is collected into a hash set, so the order is lost and any duplicates by
        // equals are merged.
        return Arrays.stream(getRepository().getDatabases()).collect(Collectors.toSet());
    }

}
