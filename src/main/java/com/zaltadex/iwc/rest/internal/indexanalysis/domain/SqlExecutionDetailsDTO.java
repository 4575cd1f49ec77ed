/*
 * Immutable set of four long counters for a SQL statement: executions, reads, rows processed and
 * wait time. Each getter returns its constructor argument unchanged.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

public class SqlExecutionDetailsDTO {
    private final long executions;
    private final long reads;
    private final long rowsProcessed;
    private final long waitTime;

    public SqlExecutionDetailsDTO(long executions, long reads, long rowsProcessed, long waitTime) {
        this.executions = executions;
        this.reads = reads;
        this.rowsProcessed = rowsProcessed;
        this.waitTime = waitTime;
    }

    public long getExecutions() {
        return executions;
    }

    public long getReads() {
        return reads;
    }

    public long getRowsProcessed() {
        return rowsProcessed;
    }

    public long getWaitTime() {
        return waitTime;
    }
}
