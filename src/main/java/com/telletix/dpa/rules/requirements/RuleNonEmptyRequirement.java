/*
 * Gives failure messages for the two rule fields that must not be empty. Each constant stores its
 * text, and getFailureMessage returns it as given.
 */
package com.telletix.dpa.rules.requirements;

/**
 * Fields of a rule that must not be empty.
 */
public enum RuleNonEmptyRequirement implements Requirement {
    NAME_NOT_EMPTY("The rule name is empty."),
    RULE_EXPRESSION_NOT_EMPTY("The rule expression is empty.");

    private final String failureMessage;

    RuleNonEmptyRequirement(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    @Override
    public String getFailureMessage() {
        return failureMessage;
    }
}
