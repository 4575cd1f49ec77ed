package com.telletix.dpa.database.validation;

import com.telletix.dpa.database.properties.domain.DatabaseProperties;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Validates a database for monitoring: the connection, the database itself and the permissions of
 * its monitoring user.
 */
public interface DatabaseMonitorValidationService {

    /**
     * @return the validation result, and the properties completed with what the validation read
     * from the database (instance and cluster details)
     */
    Pair<DatabaseValidationResult, DatabaseProperties> validateDatabaseForMonitoring(DatabaseProperties databaseProperties);
}
