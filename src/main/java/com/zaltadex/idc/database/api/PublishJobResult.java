/*
 * Immutable result holding a poll interval in milliseconds and an Instant; both are set once by
 * the constructor and only read back through getters.
 */
package com.zaltadex.idc.database.api;

import java.time.Instant;

public class PublishJobResult {
    private final int quickPollIntervalMillis;
    private final Instant publishedTimeSlice;

    public PublishJobResult(int quickPollIntervalMillis, Instant publishedTimeSlice) {
        this.quickPollIntervalMillis = quickPollIntervalMillis;
        this.publishedTimeSlice = publishedTimeSlice;
    }

    public int getQuickPollIntervalMillis() {
        return quickPollIntervalMillis;
    }

    public Instant getPublishedTimeSlice() {
        return publishedTimeSlice;
    }

}
