package com.zaltadex.idc.util;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.time.ZonedDateTime;

/**
 * Provides minute of week.
 */
public class MowProvider {

    private int minuteOfWeek;
    
    /**
     * Constructs object and initializes minuteOfWeek to be the current Minute of Week
     */
    public MowProvider() {
        this.setMinuteOfWeek();
    }
    
    /**
     * Gets minuteOfWeek.
     * @return minuteOfWeek
     */
    public int getMinuteOfWeek() {
        return this.minuteOfWeek;
    }
    
    /**
     * Sets minuteOfWeek to be the current Minute of Week
     */
    public void setMinuteOfWeek() {
        // The value is captured at construction and on each call to this method only; reading it
        // later does not advance it.
        this.minuteOfWeek = getMow(System.currentTimeMillis());
    }
    
    /**
     * Time is expected to be in UTC format and returns minute-of-week from specified milliseconds value
     * @param time
     * @return
     */
    public static int getMinuteOfWeek(final long time) {
        return getMow(time);
    }
    
    /**
     * Time is expected to be in UTC format and returns minute-of-week from specified milliseconds value
     * @param millis Milliseconds value
     * @return minute-of-week
     */
    private static int getMow(final long millis) {
        int minute = 0;      
        ZonedDateTime dt = DateTimeUtils.zdtFromMillis(millis);
        // Sunday is day 0, so values run 0 to 10079; Monday 01:30 is 1*1440 + 90 = 1530.
        minute = ((getDayOfWeek(dt)*1440)) + (dt.getHour()*60) + dt.getMinute();
        return minute;
    }
    
    /**
     * Returns day of the week value.
     * @param dt
     * @return day of week value
     */
    private static int getDayOfWeek(final ZonedDateTime dt) {
        int day = dt.getDayOfWeek().getValue();
        // Sunday is 7 in java.time; map it to 0.
        if (day == 7) {
            day = 0;
        }
        return day;
    }
}
