package com.telletix.dpa.repository.validation.common.service;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.repository.creation.domain.RepositoryCreationProperties;
import com.telletix.dpa.repository.creation.domain.RepositoryRequirement;
import com.telletix.dpa.repository.creation.domain.RepositoryValidationResult;
import com.telletix.dpa.rest.HttpStatus;

import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Maps repository validation result into appropriate exception.
 */
public class RepositoryValidationMapper {

    /**
     * Create Dpa exception from repository validation result
     * @param validationResult repository validation result
     * @param repositoryCreationProperties repositoryCreationProperties
     * @return optional dpa exception
     */
    public Optional<DpaException> getUserException(RepositoryValidationResult validationResult, RepositoryCreationProperties repositoryCreationProperties) {
        DpaException.Builder dpaExceptionBuilder = new DpaException.Builder();

        if (!validationResult.getMissingRequirements().isEmpty()) {
            dpaExceptionBuilder.setAdditionalInfo(getMissingRequirementsText(validationResult));

            // These two checks are exclusive. When both mandatory and optional requirements
            // are missing, only the first block runs and the error values are kept.
            if (validationResult.isMissingMandatoryRequirements()) {
                dpaExceptionBuilder.setReason(ExceptionCode.INVALID_ARGUMENT);
                dpaExceptionBuilder.setMessageSeverity(MessageSeverity.ERROR);
                dpaExceptionBuilder.setHttpStatus(HttpStatus.BAD_REQUEST);
            }
            // We have only optional missing requirements.
            else if (validationResult.isMissingOptionalRequirements()) {
                dpaExceptionBuilder.setReason(ExceptionCode.WARNING_ONLY);
                dpaExceptionBuilder.setMessageSeverity(MessageSeverity.WARNING);
                dpaExceptionBuilder.setHttpStatus(HttpStatus.OK);
            }
            // If there are missing requirements, a builder result is always returned; an empty
            // Optional is returned only when nothing is missing.
            return dpaExceptionBuilder.build();
        }

        return Optional.empty();
    }

    private String getMissingRequirementsText(RepositoryValidationResult validationResult) {
        return validationResult.getMissingRequirements().stream()
                .sorted(Comparator.comparing(RepositoryRequirement::isMandatory).reversed())  // Sort them - mandatory first.
                .map(RepositoryRequirement::getDescription)
                .collect(Collectors.joining(" "));
    }
}
