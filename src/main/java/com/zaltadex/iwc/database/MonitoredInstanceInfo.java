/*
 * Declares one boolean lookup keyed by an integer monitor id, answered by implementations.
 */
package com.zaltadex.iwc.database;

public interface MonitoredInstanceInfo {
    boolean isMonitorRunning(int monId);
}
