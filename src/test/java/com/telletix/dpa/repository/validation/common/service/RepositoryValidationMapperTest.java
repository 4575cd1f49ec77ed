/*
 * Checks how RepositoryValidationMapper maps a validation result to an optional user-facing
 * exception. Status and severity depend on whether any missing requirement is mandatory, and the
 * additional info joins the descriptions with mandatory ones first; an empty result gives no
 * exception. Each call passes null as the second argument.
 */
package com.telletix.dpa.repository.validation.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.repository.validation.common.domain.CommonConnectionRequirements;
import com.telletix.dpa.repository.validation.common.domain.RepositoryPropertiesRequirements;
import com.telletix.dpa.repository.validation.sqlserver.domain.AzureSqlDbDatabaseRequirements;
import com.telletix.dpa.rest.HttpStatus;

import org.junit.jupiter.api.Test;

class RepositoryValidationMapperTest {

    private final RepositoryValidationMapper mapper = new RepositoryValidationMapper();

    @Test
    void missingMandatoryRequirementFailsTheCreationWithMandatoryTextFirst() {
        RepositoryValidationResult result = new RepositoryValidationResult();
        // The optional requirement is added before the mandatory one, so the expected text below
        // proves the mapper reorders them.
        result.addMissingRequirement(AzureSqlDbDatabaseRequirements.HIGHER_THAN_BASIC_TIER);
        result.addMissingRequirement(CommonConnectionRequirements.CAN_CONNECT);

        assertTrue(result.isMissingMandatoryRequirements());
        // orElseThrow fails the test if the mapper returns no exception.
        DpaException exception = mapper.getUserException(result, null).orElseThrow();

        // Descriptions are joined by a single space, mandatory CAN_CONNECT first, then the
        // optional tier requirement.
        assertEquals(CommonConnectionRequirements.CAN_CONNECT.getDescription() + " "
                + AzureSqlDbDatabaseRequirements.HIGHER_THAN_BASIC_TIER.getDescription(), exception.getAdditionalInfo());
        // A missing optional requirement does not turn the failure into a warning.
        assertEquals(HttpStatus.BAD_REQUEST, exception.getHttpStatus());
        assertEquals(MessageSeverity.ERROR, exception.getMessageSeverity());
    }

    @Test
    void onlyOptionalRequirementsGiveAWarning() {
        RepositoryValidationResult result = new RepositoryValidationResult();
        result.addMissingRequirement(AzureSqlDbDatabaseRequirements.HIGHER_THAN_BASIC_TIER);

        // With only an optional requirement missing, an exception is still returned.
        DpaException exception = mapper.getUserException(result, null).orElseThrow();

        // It carries OK status with WARNING severity, so creation isn't rejected.
        assertEquals(HttpStatus.OK, exception.getHttpStatus());
        assertEquals(MessageSeverity.WARNING, exception.getMessageSeverity());
        // A result with nothing missing gives an empty Optional.
        assertTrue(mapper.getUserException(new RepositoryValidationResult(), null).isEmpty());
    }

    @Test
    void mandatoryRequirementAloneIsABadRequest() {
        RepositoryValidationResult result = new RepositoryValidationResult();
        result.addMissingRequirement(RepositoryPropertiesRequirements.EMAIL_REQUIRED);

        // One mandatory requirement on its own is enough for BAD_REQUEST.
        assertEquals(HttpStatus.BAD_REQUEST, mapper.getUserException(result, null).orElseThrow().getHttpStatus());
    }
}
