package com.telletix.dpa.rules.domain;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A rule expression that parses but refers to properties that do not exist.
 */
public class RuleSemanticsValidationException extends RuleValidationException {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final List<SemanticError> errors;

    public RuleSemanticsValidationException(@NotNull Collection<SemanticError> errors) {
        super("Rule expression contains semantic errors: " + errors);
        // Keeps the collection's iteration order. From a HashSet that order is unspecified.
        this.errors = List.copyOf(errors);
    }

    @NotNull
    public List<SemanticError> getErrors() {
        return errors;
    }
}
