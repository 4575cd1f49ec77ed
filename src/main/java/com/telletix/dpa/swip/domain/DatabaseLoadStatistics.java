package com.telletix.dpa.swip.domain;

/**
 * Database load statistics information.
 *
 */
public class DatabaseLoadStatistics {
    /**
     * Both totals are plain longs, so they are never null; callers summing many databases add them
     * into long accumulators.
     */
    private final long wait;
    private final long execs;

    /**
     * Creates an instance of database load statistics information.
     *
     * @param wait  Total wait.
     * @param execs Total number of query executions.
     */
    public DatabaseLoadStatistics(long wait, long execs) {
        // Values are stored as given, with no check for negatives.
        this.wait = wait;
        this.execs = execs;
    }

    /**
     * Returns total wait in specific last period
     *
     * @return Value containing total wait.
     */
    public long getWait() {
        return wait;
    }

    /**
     * Returns total query executions in specific last period.
     *
     * @return Value containing total query execution.
     */
    public long getExecs() {
        return execs;
    }
}
