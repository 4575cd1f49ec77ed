/*
 * Running tally of inserts plus the time of the last reset or explicit set, kept as epoch
 * milliseconds.
 */
package com.zaltadex.idc.database.domain;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

public class MySQLDigestInsertStats {
    private int runningInsertCount;
    private long lastInsertTime ;

    /**
     * Adds n with plain int arithmetic, so a negative n lowers the count.
     */
    public void incrementInsertCount(int n) {
        this.runningInsertCount = this.runningInsertCount + n;
    }

    public int getRunningInsertCount() {
        return runningInsertCount;
    }

    public void setRunningInsertCount(int runningInsertCount) {
        this.runningInsertCount = runningInsertCount;
    }

    public long getLastInsertTime() {
        return lastInsertTime;
    }

    public void setLastInsertTime(long lastInsertTime) {
        this.lastInsertTime = lastInsertTime;
    }

    /**
     * Zeroes the count and stamps lastInsertTime with the current wall-clock time; before any
     * reset or set, lastInsertTime is 0.
     */
    public void reset() {
        runningInsertCount = 0;
        lastInsertTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "MySQLDigestInsertStats [runningInsertCount=" + runningInsertCount + ", lastInsertTime="
                + DateTimeUtils.zdtToString(DateTimeUtils.zdtFromMillis(lastInsertTime)) + "]";
    }
}
