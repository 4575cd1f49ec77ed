/*
 * Gives fixed failure messages for checks on a rule as a whole. Each constant stores its message,
 * and getFailureMessage returns it unchanged.
 */
package com.telletix.dpa.rules.requirements;

/**
 * Requirements on the rule as a whole.
 */
public enum RuleDefinitionRequirement implements Requirement {
    DATA_PROVIDED("The rule data are missing."),
    ID_EXISTS("The specified rule ID does not exist."),
    UNIQUE_NAME("The rule name is already in use.");

    private final String failureMessage;

    RuleDefinitionRequirement(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    @Override
    public String getFailureMessage() {
        return failureMessage;
    }
}
