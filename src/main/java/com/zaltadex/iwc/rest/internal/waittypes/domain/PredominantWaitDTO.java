/*
 * Holds a wait type name together with the list of metric names for it; both are set once through
 * the constructor, and the getters return the same references.
 */
package com.zaltadex.iwc.rest.internal.waittypes.domain;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Metrics representing a category of waits.
 */
public class PredominantWaitDTO {

    @NotNull
    private final String waitType;

    @NotNull
    private final List<String> metrics;

    public PredominantWaitDTO(@NotNull String waitType, @NotNull List<String> metrics) {
        this.waitType = waitType;
        this.metrics = metrics;
    }

    @NotNull
    public String getWaitType() {
        return waitType;
    }

    @NotNull
    public List<String> getMetrics() {
        return metrics;
    }
}
