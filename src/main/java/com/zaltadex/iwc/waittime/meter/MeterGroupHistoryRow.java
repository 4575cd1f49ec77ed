/*
 * Immutable snapshot of one database's meter reading for a summarization run. At construction it
 * copies the current wait time and both thresholds from a DatabaseMeterGroup, reduces its end time
 * to a midnight value and keeps only the one-letter state of its effective meter group, alongside
 * the InstanceWaitTime and summarization start time passed in. Later changes to the
 * DatabaseMeterGroup do not reach the row.
 */
package com.zaltadex.iwc.waittime.meter;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.waittime.InstanceWaitTime;

public class MeterGroupHistoryRow {
    private final long summarizationStartTime;
    private final InstanceWaitTime instanceWaitTime;
    private final double currentWaitTime;
    private final double warningThreshold;
    private final double criticalThreshold;
    private final long timeAtMidnight;
    private final String state;

    public MeterGroupHistoryRow(long summarizationStartTime, InstanceWaitTime instanceWaitTime, DatabaseMeterGroup databaseMeterGroup) {
        this.summarizationStartTime = summarizationStartTime;
        this.instanceWaitTime = instanceWaitTime;
        this.currentWaitTime = databaseMeterGroup.getCurrentWaitTime();
        this.warningThreshold = databaseMeterGroup.getWarningThreshold();
        this.criticalThreshold = databaseMeterGroup.getCriticalThreshold();
        // Requires an end time: a DatabaseMeterGroup built without one returns null from
        // getEndTime and this line throws NullPointerException. The epoch milliseconds from
        // Date.getTime are what DateTimeUtils.getTimeAtMidnight receives.
        this.timeAtMidnight = DateTimeUtils.getTimeAtMidnight(databaseMeterGroup.getEndTime().getTime());
        // Goes through getMeterGroup, so a stopped database outside demo mode is recorded as "U",
        // the DOWN state, regardless of the stored group.
        this.state = databaseMeterGroup.getMeterGroup().getState();
    }

    public InstanceWaitTime getInstanceWaitTime() {
        return instanceWaitTime;
    }

    public double getCurrentWaitTime() {
        return currentWaitTime;
    }

    public double getWarningThreshold() {
        return warningThreshold;
    }

    public double getCriticalThreshold() {
        return criticalThreshold;
    }

    public long getTimeAtMidnight() {
        return timeAtMidnight;
    }

    public long getSummarizationStartTime() {
        return summarizationStartTime;
    }

    public String getState() {
        return state;
    }

    @Override
    public String toString() {
        return "MeterGroupHistoryRow{" +
                "summarizationStartTime=" + summarizationStartTime +
                ", instanceWaitTime=" + instanceWaitTime +
                ", currentWaitTime=" + currentWaitTime +
                ", warningThreshold=" + warningThreshold +
                ", criticalThreshold=" + criticalThreshold +
                ", timeAtMidnight=" + timeAtMidnight +
                ", state=" + state +
                '}';
    }

}
