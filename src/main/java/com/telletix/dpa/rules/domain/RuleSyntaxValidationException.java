/*
 * Carries the error texts for an expression that does not parse, shown both in the message and
 * through getErrors.
 */
package com.telletix.dpa.rules.domain;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A rule expression that does not parse.
 */
public class RuleSyntaxValidationException extends RuleValidationException {

    private static final long serialVersionUID = 1L;

    @NotNull
    private final List<String> errors;

    public RuleSyntaxValidationException(@NotNull List<String> errors) {
        super("Rule expression contains syntactic errors: " + errors);
        // Kept as an unmodifiable copy of the given list.
        this.errors = List.copyOf(errors);
    }

    @NotNull
    public List<String> getErrors() {
        return errors;
    }
}
