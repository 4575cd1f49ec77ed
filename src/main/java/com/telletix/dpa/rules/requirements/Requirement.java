package com.telletix.dpa.rules.requirements;

/**
 * A condition a rule definition must meet to be stored.
 */
public interface Requirement {

    /**
     * Tells what is wrong when the requirement is not met.
     */
    String getFailureMessage();
}
