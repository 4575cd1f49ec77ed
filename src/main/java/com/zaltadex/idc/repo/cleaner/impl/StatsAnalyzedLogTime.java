package com.zaltadex.idc.repo.cleaner.impl;

import java.util.concurrent.TimeUnit;

/**
 * StatsAnalyzedLogTime keeps track of the last time {@link CleanerHelper#doesTableNeedsAnalysis}
 * logged its stats message, so that the message is logged at most once a day and doesn't flood the logs.
 *
 */
public class StatsAnalyzedLogTime {

    private long lastTimeStatsAnalyzedMessageLogged = -1;

    /**
     * Callers store the time of the latest log here, in the same millisecond unit that shouldLog
     * compares against.
     */
    public void setLastTimeStatsAnalyzedMessageLogged(long lastTimeStatsAnalyzedMessageLogged) {
        this.lastTimeStatsAnalyzedMessageLogged = lastTimeStatsAnalyzedMessageLogged;
    }

    public boolean shouldLog(long currentTime) {
        // A negative value means nothing has been logged yet. After that, more than 24 hours, in
        // milliseconds, must have passed.
        return lastTimeStatsAnalyzedMessageLogged < 0 || (currentTime - lastTimeStatsAnalyzedMessageLogged) > TimeUnit.DAYS.toMillis(1);
    }
}
