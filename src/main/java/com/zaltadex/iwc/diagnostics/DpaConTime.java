/*
 * Holds one row of connection timing figures: an activity, the database it ran against, execution
 * and row counts, and total and average times. The times are treated as seconds, rounded to
 * milliseconds (1.2345 becomes 1235) and formatted through DateTimeUtils for display.
 */
package com.zaltadex.iwc.diagnostics;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Optional;

/**
 * DpaConTime data transfer object.
 *
 */
public class DpaConTime {

    private String activity;
    private int dbId;
    private String dbName;
    private int execs;
    private int rows;
    private double totalTime;
    private double avgTime;

    public DpaConTime(String activity, int dbId, String dbName, int execs, int rows,
                      double totalTime, double avgTime) {
        this.activity = activity;
        this.dbId = dbId;
        this.dbName = dbName;
        this.execs = execs;
        this.rows = rows;
        this.totalTime = totalTime;
        this.avgTime = avgTime;
    }

    public String getActivity() {
        return activity;
    }

    public int getDbId() {
        return dbId;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * JsonIgnore keeps this Optional view out of the JSON, so only the plain dbName is written.
     */
    @JsonIgnore
    public Optional<String> getDbNameOptional() {
        return Optional.ofNullable(dbName);
    }

    public int getExecs() {
        return execs;
    }

    public int getRows() {
        return rows;
    }

    public double getTotalTime() {
        return totalTime;
    }

    public String getTotalTimeStr() {
        return getFormattedTime(Math.round(totalTime * 1000));
    }

    public double getAvgTime() {
        return avgTime;
    }

    public String getAvgTimeStr() {
        return getFormattedTime(Math.round(avgTime * 1000));
    }

    public void clearRowCount() {
        this.rows = 0;
    }

    /**
     * Removes another record's total time from this one; a null argument changes nothing. The
     * average is recomputed as total over execs only while rows is positive, so after
     * clearRowCount the earlier average stays.
     */
    public void subtractTime(DpaConTime conTime) {
        if (conTime == null) {
            return;
        }
        // subtract its totalTime from this.totalTime
        totalTime = totalTime - conTime.getTotalTime();

        // recalculate the avgTime
        if (rows > 0) {
            avgTime = totalTime / execs;
        }
    }

    private String getFormattedTime(long ms) {
        return DateTimeUtils.dateDifferenceInTime(0, ms, false, true, true, true, true, null);
    }
}
