/*
 * Holds one database's wait-time meter reading: current wait time, warning and critical
 * thresholds, historical average, running and demo flags, a meter group and an optional end time.
 * The constructor picks DOWN or IDLE from the two flags, and getMeterGroup reports DOWN whenever
 * the database is neither running nor in demo mode, whatever group is stored. Package-private
 * setters let code in the same package update wait time, group and end time after construction,
 * while thresholds and the average start at zero until their public setters are called.
 */
package com.zaltadex.iwc.waittime.meter;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseMeterGroup {

    private int databaseId;
    private double currentWaitTime;
    private double warningThreshold;
    private double criticalThreshold;
    private double historicalAvg;
    /**
     * Declared volatile so a change made through setIsRunning on one thread is seen by other
     * threads reading isRunning or getMeterGroup.
     */
    private volatile boolean isRunning;
    private boolean isDemoMode;

    /**
     * Every public constructor overwrites this with DOWN or IDLE, so the initializer only matters
     * for the private no-argument constructor.
     */
    private MeterGroup meterGroup = MeterGroup.DOWN;
    private Date endTime;

    /**
     * Leaves every field at its default, with the meter group DOWN; it can only be called from
     * inside this class.
     */
    private DatabaseMeterGroup() { }

    public DatabaseMeterGroup(int databaseId, boolean isRunning, boolean isDemoMode) {
        // Delegates with a wait time of zero and no end time, so getFormattedEndTime returns an
        // empty string until setEndTime is called.
        this(databaseId, 0, isRunning, isDemoMode, null);
    }

    public DatabaseMeterGroup(int databaseId, double currentWaitTime, boolean isRunning, boolean isDemoMode) {
        this(databaseId, currentWaitTime, isRunning, isDemoMode, null);
    }

    public DatabaseMeterGroup(int databaseId, double currentWaitTime, boolean isRunning, boolean isDemoMode, Date endTime) {
        this.databaseId = databaseId;
        this.currentWaitTime = currentWaitTime;
        this.endTime = endTime;
        this.isRunning = isRunning;
        this.isDemoMode = isDemoMode;

        // Example: running false and demo true gives IDLE; both false gives DOWN; running true
        // gives IDLE whatever the demo flag.
        if (!isRunning && !isDemoMode) {
            setMeterGroup(MeterGroup.DOWN);
        } else {
            setMeterGroup(MeterGroup.IDLE);
        }

        warningThreshold = 0;
        criticalThreshold = 0;
        historicalAvg = 0;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    void setCurrentWaitTime(double currentWaitTime) {
        this.currentWaitTime = currentWaitTime;
    }

    public double getCurrentWaitTime() {
        return currentWaitTime;
    }

    public String getFormattedWaitTime() {
        // Narrows the double to float before DateTimeUtils.formatTime builds the text.
        return DateTimeUtils.formatTime((float) currentWaitTime);
    }

    public String getFormattedEndTime() {
        if (endTime != null) {
            // Pattern "h:mm a" gives a 12-hour clock with no leading zero and an AM/PM marker in
            // the default locale and time zone, so 14:05 prints as "2:05 PM"; a new formatter per
            // call avoids sharing a SimpleDateFormat, which is not thread-safe.
            return new SimpleDateFormat("h:mm a").format(endTime);
        } else {
            // An empty string rather than null lets callers display the result directly.
            return "";
        }
    }

    public MeterGroup getMeterGroup() {
        // Computed on every call, so a stopped non-demo database reports DOWN even if
        // setMeterGroup stored another group, while demo mode keeps the stored group even when not
        // running.
        if (!isRunning && !isDemoMode) {
            return MeterGroup.DOWN;
        }
        return meterGroup;
    }

    void setMeterGroup(MeterGroup meterGroup) {
        this.meterGroup = meterGroup;
    }

    void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isDemoMode() {
        return isDemoMode;
    }

    /**
     * Takes effect on the next getMeterGroup call, since the DOWN override reads this flag each
     * time.
     */
    protected void setIsRunning(boolean isRunning) {
        this.isRunning = isRunning;
    }

    public double getHistoricalAvg() {
        return historicalAvg;
    }

    public void setHistoricalAvg(double historicalAvg) {
        this.historicalAvg = historicalAvg;
    }

    public double getWarningThreshold() {
        return warningThreshold;
    }

    public void setWarningThreshold(double warningThreshold) {
        this.warningThreshold = warningThreshold;
    }

    public double getCriticalThreshold() {
        return criticalThreshold;
    }

    public void setCriticalThreshold(double criticalThreshold) {
        this.criticalThreshold = criticalThreshold;
    }

    @Override
    public String toString() {
        // Uses getMeterGroup, so the printed group is the effective one, not necessarily the
        // stored field.
        return "databaseId=" + databaseId +
                ", currentWaitTime=" + currentWaitTime +
                ", warningThreshold=" + warningThreshold +
                ", criticalThreshold=" + criticalThreshold +
                ", historicalAvg=" + historicalAvg +
                ", isRunning=" + isRunning +
                ", isDemoMode=" + isDemoMode +
                ", meterGroup=" + getMeterGroup() +
                ", endTime=" + endTime;
    }

}
