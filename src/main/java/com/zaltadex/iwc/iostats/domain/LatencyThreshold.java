/*
 * Is one alarm band for read or write latency: a minimum value and an optional maximum, at a given
 * alarm level. Sorting by compareTo orders bands only by AlarmLevel.compareSeverityOrderTo on
 * their levels, and ignores the values.
 */
package com.zaltadex.iwc.iostats.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alarms.Threshold;

public class LatencyThreshold implements Threshold, Comparable<LatencyThreshold> {

    private IOProcess process;
    private AlarmLevel alarmLevel;
    private Long lowerValue;
    private Long upperValue;

    public LatencyThreshold(IOProcess process, AlarmLevel alarmLevel, Long lowerValue, Long upperValue) {
        this.process = process;
        this.alarmLevel = alarmLevel;
        this.lowerValue = lowerValue;
        this.upperValue = upperValue;
    }

    public IOProcess getProcess() {
        return this.process;
    }

    @Override
    public AlarmLevel getAlarmLevel() {
        return this.alarmLevel;
    }

    @Override
    public Long getMinValue() {
        return this.lowerValue;
    }

    @Override
    public Long getMaxValue() {
        // The maximum is null for critical bands and for warning bands with no critical value.
        return this.upperValue; // this may be null
    }

    @Override
    public int compareTo(LatencyThreshold threshold) {
        return this.getAlarmLevel().compareSeverityOrderTo(threshold.getAlarmLevel());
    }
}
