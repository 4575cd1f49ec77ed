/*
 * JMX view of a database monitor: its identity, latest exception details, throttling timers,
 * lifecycle state flags, health, and whether metrics are enabled, all read-only.
 */
package com.zaltadex.idc.database;

import java.util.Date;

public interface DatabaseMonitorMBean {

    String getName();

    Integer getDatabaseId();

    String getDatabaseType();

    String getLastExceptionMessage();

    Date getLastExceptionTime();

    long getLastExceptionCount();

    boolean isThrottled();

    long getThrottledSeconds();

    long getThrottledSecondsUntilNextRetry();

    boolean isRunning();

    boolean isStarting();

    boolean isStopping();

    boolean isStopped();

    boolean isErrored();

    boolean isHealthy();

    boolean isMetricsEnabled();
}
