/*
 * Read-only view of an alarm level with its minimum and maximum bounds.
 */
package com.zaltadex.iwc.alarms;

public interface Threshold {
    
    public AlarmLevel getAlarmLevel();
    
    public Long getMinValue();
    
    public Long getMaxValue();
}
