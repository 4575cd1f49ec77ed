/*
 * Immutable pairing of a single-result alert's return type with its list of runs, each a
 * SingleResultValue, kept in the order given.
 */
package com.telletix.dpa.alert.status.result.domain;

import com.telletix.dpa.alert.domain.AlertReturnType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The runs of a single-result alert on a database, oldest first.
 */
public class SingleResultHistory {

    @NotNull
    private final AlertReturnType returnType;
    /**
     * Stored by reference, not copied; an empty list means no runs.
     */
    @NotNull
    private final List<SingleResultValue> results;

    public SingleResultHistory(@NotNull AlertReturnType returnType, @NotNull List<SingleResultValue> results) {
        this.returnType = returnType;
        this.results = results;
    }

    @NotNull
    public AlertReturnType getReturnType() {
        return returnType;
    }

    @NotNull
    public List<SingleResultValue> getResults() {
        return results;
    }
}
