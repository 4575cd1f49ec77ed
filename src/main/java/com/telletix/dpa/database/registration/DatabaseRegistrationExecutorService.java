package com.telletix.dpa.database.registration;

import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;

/**
 * Writes a validated database into the repository and answers the repository-side questions of
 * registration validation.
 */
public interface DatabaseRegistrationExecutorService {

    /**
     * @return the id given to the database
     */
    int registerDatabase(DatabaseRegistrationProperties registrationProperties);

    /**
     * During registration this is asked with the properties completed by the monitor validation,
     * after the display-name checks.
     */
    boolean isDatabaseRegistered(DatabaseRegistrationProperties registrationProperties);

    /**
     * This is only asked for a non-blank display name that is already unique.
     */
    boolean isDatabasePartiallyUnregistered(String displayName);

    boolean isDatabaseDisplayNameUnique(String displayName);

    /**
     * True when the database holds the repository itself.
     */
    boolean isDatabaseRepository(DatabaseProperties databaseProperties);

    /**
     * Tells the rest of the product that the database has been registered.
     */
    void notifyListeners(int databaseId, DatabaseProperties databaseProperties);
}
