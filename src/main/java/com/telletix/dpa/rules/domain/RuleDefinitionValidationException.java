/*
 * Carries the failed requirements of a rule definition, with a message built from their failure
 * messages.
 */
package com.telletix.dpa.rules.domain;

import com.telletix.dpa.rules.requirements.Requirement;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * A rule definition that misses requirements, such as a unique name or an existing id.
 */
public class RuleDefinitionValidationException extends RuleValidationException {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final List<Requirement> missingRequirements;

    public RuleDefinitionValidationException(@NotNull List<Requirement> missingRequirements) {
        // Failure messages are joined with a single space, so two requirements with messages "A."
        // and "B." give "A. B.".
        super(missingRequirements.stream().map(Requirement::getFailureMessage).collect(Collectors.joining(" ")));
        // Copied so that later changes to the caller's list do not reach the exception.
        this.missingRequirements = List.copyOf(missingRequirements);
    }

    @NotNull
    public List<Requirement> getMissingRequirements() {
        return missingRequirements;
    }
}
