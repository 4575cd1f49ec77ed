/*
 * Describes one alarm range: an alarm level with optional lower and upper bounds, where a missing
 * bound leaves that side open. contains tests a value against the range, and
 * getTextualRepresentation renders it as text. compareTo sorts thresholds by severity, which is
 * how MetricInstance orders its list.
 */
package com.zaltadex.iwc.metrics.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alarms.Threshold;

import java.io.Serializable;
import java.util.Objects;

public class MetricThreshold implements Threshold, Serializable, Comparable<MetricThreshold> {

    private static final long serialVersionUID = -4986839027436946254L;

    private AlarmLevel alarmLevel;
    /**
     * The bounds are whole numbers, while contains tests double values against them.
     */
    private Long minValue;
    private Long maxValue;

    public MetricThreshold(AlarmLevel alarmLevel, Long minValue, Long maxValue) {
        super();
        this.alarmLevel = alarmLevel;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    
    public MetricThreshold(AlarmLevel alarmLevel) {
        this(alarmLevel,null,null);
    }

    @Override
    public AlarmLevel getAlarmLevel() {
        return alarmLevel;
    }

    public void setAlarmLevel(AlarmLevel alarmLevel) {
        this.alarmLevel = alarmLevel;
    }
    
    @Override
    public Long getMinValue() {
        return minValue;
    }

    public void setMinValue(Long minValue) {
        this.minValue = minValue;
    }

    @Override
    public Long getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Long maxValue) {
        this.maxValue = maxValue;
    }

    /**
     * True when at least one bound is set; a threshold with neither bound never contains any
     * value.
     */
    public boolean getHasValues() {
    	return minValue != null || maxValue != null;
    }
    
    public boolean isCritical() {
        return this.alarmLevel == AlarmLevel.CRITICAL;
    }

    public boolean isWarning(){
        return this.alarmLevel == AlarmLevel.WARNING;
    }

    /**
     * Chooses the text according to which bounds are set: min 80 with max 90 gives "80 to 90", and
     * max 90 alone gives "90 and below".
     */
    public String getTextualRepresentation() {
    	
    	if(minValue != null && maxValue != null) {
    		return minValue + " to " + maxValue;
    	} else if(minValue == null && maxValue != null) {
    		return maxValue + " and below";
    	} else if(minValue != null && maxValue == null) {
    		return minValue + " and above";
    	} else {
    		return "Not set";
    	}
    }
    
    public boolean contains(double value) {
    	// If both values are null then by default return false. This is because the object represents a blank threshold range
    	if(maxValue == null && minValue == null) return false;
    	
    	boolean max = true;
    	boolean min = true;
    	// Both bounds are inclusive: with min 80 and max 90, 90 is contained but 90.5 and 79.9 are
    	// not. A null bound never rejects a value.
    	if(maxValue != null && value > maxValue.doubleValue()) max = false;
    	if(minValue != null && value < minValue.doubleValue()) min = false;
    	return (min && max) ? true : false;
    }

    /**
     * Orders thresholds by alarm severity only; the min and max values are ignored.
     */
    @Override
    public int compareTo(MetricThreshold metricThreshold) {
        // Two thresholds with the same level but different bounds compare as 0, even though equals
        // reports them as different.
        return this.alarmLevel.compareSeverityOrderTo(metricThreshold.getAlarmLevel());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MetricThreshold that = (MetricThreshold) o;
        // All three fields decide equality, matching the fields used by hashCode.
        return alarmLevel == that.alarmLevel &&
                Objects.equals(minValue, that.minValue) &&
                Objects.equals(maxValue, that.maxValue);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alarmLevel, minValue, maxValue);
    }

    @Override
    public String toString() {
        return "Metric Threshold ["+alarmLevel +",min="+minValue+",max="+maxValue+  "]";
    }
}
