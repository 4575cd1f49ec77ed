/*
 * Checks how the base repository validation service turns a credentials failure into a missing
 * requirement. The service under test is an anonymous subclass whose two abstract hooks return an
 * empty result and null, since neither is reached here. Two calls with different messages confirm
 * that each description is a fixed prefix plus only that exception's message, with nothing carried
 * over from the earlier call.
 */
package com.telletix.dpa.repository.validation.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;

import org.junit.jupiter.api.Test;

class AbstractRepositoryValidationServiceTest {

    /**
     * Only translateCredentialsExceptionToMissingRequirement is exercised, so the hooks need no
     * real behaviour.
     */
    private final AbstractRepositoryValidationService<RepositoryCreationProperties> service =
            new AbstractRepositoryValidationService<>() {
                @Override
                protected RepositoryValidationResult customValidations(RepositoryCreationProperties properties) {
                    return new RepositoryValidationResult();
                }

                @Override
                protected ConnectionProperties getObsoleteConnectionProperties(RepositoryCreationProperties properties) {
                    return null;
                }
            };

    @Test
    void eachCredentialsFailureIsDescribedByItsOwnMessageOnly() {
        RepositoryRequirement first = service.translateCredentialsExceptionToMissingRequirement(new CredentialsException("Host not found."));
        RepositoryRequirement second = service.translateCredentialsExceptionToMissingRequirement(new CredentialsException("Timed out."));

        assertEquals("Unable to connect to CyberArk. Host not found.", first.getDescription());
        // Had the second call kept text from the first, this description would also contain "Host
        // not found.".
        assertEquals("Unable to connect to CyberArk. Timed out.", second.getDescription());
        // A credentials failure must come back as a mandatory requirement.
        assertTrue(second.isMandatory());
    }
}
