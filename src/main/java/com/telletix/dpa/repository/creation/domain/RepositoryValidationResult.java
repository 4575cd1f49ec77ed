/*
 * Collects the requirements a validation finds missing, in the order it adds them. Callers read
 * them through a read-only view and ask whether any mandatory or any optional one is among them;
 * that answer decides between stopping a creation and only warning.
 */
package com.telletix.dpa.repository.creation.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The requirements found missing by a repository validation, in the order they were found.
 */
public class RepositoryValidationResult {

    private final List<RepositoryRequirement> missingRequirements = new ArrayList<>();

    public void addMissingRequirement(RepositoryRequirement requirement) {
        missingRequirements.add(requirement);
    }

    public void addMissingRequirements(Collection<? extends RepositoryRequirement> requirements) {
        missingRequirements.addAll(requirements);
    }

    public List<RepositoryRequirement> getMissingRequirements() {
        // A view, not a copy: requirements added later show through it, and any attempt to modify
        // it throws UnsupportedOperationException.
        return Collections.unmodifiableList(missingRequirements);
    }

    public boolean isMissingMandatoryRequirements() {
        // An empty result gives false for both checks. A result holding one mandatory and one
        // optional requirement gives true for both.
        return missingRequirements.stream().anyMatch(RepositoryRequirement::isMandatory);
    }

    public boolean isMissingOptionalRequirements() {
        return missingRequirements.stream().anyMatch(requirement -> !requirement.isMandatory());
    }

    @Override
    public String toString() {
        return "RepositoryValidationResult{missingRequirements=" + missingRequirements + '}';
    }
}
