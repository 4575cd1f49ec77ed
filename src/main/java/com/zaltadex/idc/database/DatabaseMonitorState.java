/*
 * Lifecycle states of a database monitor. Each carries a numeric code from 0 to 5, returned by
 * toInt, and a log-ready message that toString returns instead of the constant name.
 */
package com.zaltadex.idc.database;

public enum DatabaseMonitorState {

    STARTING(0, "DatabaseMonitor starting..."),
    STARTED(1, "DatabaseMonitor started."),
    STOPPING(2, "DatabaseMonitor stopping..."),
    STOPPED(3, "DatabaseMonitor stopped."),
    DESTROYED(4, "DatabaseMonitor destroyed."),
    ERRORED(5, "DatabaseMonitor errored.");

    private final int id;
    private final String description;

    private DatabaseMonitorState(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public int toInt() {
        return id;
    }

    public String toString() {
        return description;
    }
}
