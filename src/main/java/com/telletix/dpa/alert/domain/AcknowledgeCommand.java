package com.telletix.dpa.alert.domain;

/**
 * What a REST caller asks for when it changes the acknowledge state of an alert.
 */
public enum AcknowledgeCommand {
    /**
     * The request side. AcknowledgeStatus is the state reported back.
     */
    ACKNOWLEDGE,
    UNACKNOWLEDGE
}
