package com.telletix.dpa.database.registration;

import com.telletix.dpa.database.registration.domain.DatabaseRegistrationProperties;
import com.telletix.dpa.database.registration.domain.RegistrationAction;
import com.telletix.dpa.database.registration.domain.RegistrationFlow;
import com.telletix.dpa.database.validation.domain.DatabaseValidationResult;

/**
 * Registers databases for monitoring.
 */
public interface DatabaseRegistrationService {

    /**
     * Checks what registration needs beyond a database valid for monitoring: a unique display
     * name, a database not registered yet and not holding the repository.
     */
    DatabaseValidationResult validateDatabaseForRegistration(DatabaseRegistrationProperties registrationProperties);

    /**
     * Validates the database for monitoring and registration and, when both pass, registers it.
     * The result carries the id of the registered database.
     */
    DatabaseValidationResult registerDatabase(DatabaseRegistrationProperties registrationProperties);

    /**
     * True when the result lets registration go on.
     */
    boolean isValidRegistrationStatus(DatabaseValidationResult validationResult);

    /**
     * Counts the operation in the usage statistics.
     */
    void saveRegistrationInfo(RegistrationAction action, RegistrationFlow flow);
}
