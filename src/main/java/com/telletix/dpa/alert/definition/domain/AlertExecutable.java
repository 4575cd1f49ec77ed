/*
 * Wraps the description of what an alert returns in one final field; a definition's return
 * cardinality, type and unit are reached through it.
 */
package com.telletix.dpa.alert.definition.domain;

import org.jetbrains.annotations.NotNull;

/**
 * The executable part of an alert definition.
 */
public class AlertExecutable {

    @NotNull
    private final AlertReturnValue returnValue;

    public AlertExecutable(@NotNull AlertReturnValue returnValue) {
        this.returnValue = returnValue;
    }

    @NotNull
    public AlertReturnValue getReturnValue() {
        return returnValue;
    }
}
