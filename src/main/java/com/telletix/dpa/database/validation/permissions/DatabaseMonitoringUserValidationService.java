package com.telletix.dpa.database.validation.permissions;

import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;

/**
 * Checks that the monitoring user of one database type has what monitoring needs. The connection
 * to the database is the one bound to the current thread.
 *
 * @param <T> the properties type of the database type
 */
public interface DatabaseMonitoringUserValidationService<T extends DatabaseProperties> {

    /**
     * The result lists the missing requirements; its database status is left VALID.
     */
    DatabaseValidationResult validateMonitoringUser(T databaseProperties);
}
