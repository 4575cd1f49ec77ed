/*
 * Immutable pairing of a multi-result alert's return type with its list of runs, each a
 * MultiResultValue, kept in the order given.
 */
package com.telletix.dpa.alert.status.result.domain;

import com.telletix.dpa.alert.domain.AlertReturnType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The runs of a multi-result alert on a database, oldest first.
 */
public class MultiResultHistory {

    @NotNull
    private final AlertReturnType returnType;
    /**
     * Stored by reference, not copied; an empty list means no runs.
     */
    @NotNull
    private final List<MultiResultValue> results;

    public MultiResultHistory(@NotNull AlertReturnType returnType, @NotNull List<MultiResultValue> results) {
        this.returnType = returnType;
        this.results = results;
    }

    @NotNull
    public AlertReturnType getReturnType() {
        return returnType;
    }

    @NotNull
    public List<MultiResultValue> getResults() {
        return results;
    }
}
