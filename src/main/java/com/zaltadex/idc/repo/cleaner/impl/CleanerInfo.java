package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Describes the state of the cleaner
 */
class CleanerInfo {

    private Calendar nowCalendar;
    private Date lastCleanedDate;
    private int cleanInterval;
    private int cleanStartHour;
    private int cleanEndHour;

    CleanerInfo(Date lastCleanedDate, int cleanInterval, int cleanStartHour, int cleanEndHour) {
        this.lastCleanedDate = lastCleanedDate;
        this.cleanInterval = cleanInterval;
        this.cleanStartHour = cleanStartHour;
        this.cleanEndHour = cleanEndHour;

        resetNow();
    }

    /**
     * Captures the current time truncated to seconds; call again before each check, or the time
     * from construction is reused.
     */
    void resetNow() {
        nowCalendar = new GregorianCalendar();
        long noTime = DateTimeUtils.truncateSeconds(nowCalendar.getTimeInMillis());
        nowCalendar.setTimeInMillis(noTime);
    }

    Calendar getNowCalendar() {
        return nowCalendar;
    }

    void setNowCalendar(Calendar nowCalendar) {
        this.nowCalendar = nowCalendar;
    }

    Date getLastCleanedDate() {
        return lastCleanedDate;
    }

    /**
     * The window covers start hour up to but not including end hour. With start 22 and end 4,
     * hours 22 through 3 qualify; with equal hours only that single hour qualifies.
     */
    boolean okToClean() {
        if (alreadyCleanedThisInterval()) {
            return false;
        }

        int hour = nowCalendar.get(Calendar.HOUR_OF_DAY);

        // If the start hour is greater than the end hour, the cleaning time
        // spans midnight
        if (cleanStartHour > cleanEndHour) {
            return (hour >= cleanStartHour || hour < cleanEndHour);
        } else if (cleanStartHour < cleanEndHour) {
            return (cleanStartHour <= hour && cleanEndHour > hour);
        }

        return cleanStartHour == hour;
    }

    /**
     * A clean earlier on the same day and month blocks another run. Otherwise the run waits until
     * lastCleaned plus cleanInterval days has been reached.
     */
    private boolean alreadyCleanedThisInterval() {
        // Never cleaned before
        if (lastCleanedDate == null) {
            return false;
        }

        // Create a calendar to keep track of last cleaned date
        GregorianCalendar lastCleanedCalendar = new GregorianCalendar();
        lastCleanedCalendar.setTime(lastCleanedDate);

        int cleanedDay = lastCleanedCalendar.get(Calendar.DAY_OF_MONTH);
        int cleanedMonth = lastCleanedCalendar.get(Calendar.MONTH);
        int currentMonth = nowCalendar.get(Calendar.MONTH);
        int currentDay = nowCalendar.get(Calendar.DAY_OF_MONTH);

        // Check if cleaned day is same as current date
        if (currentDay == cleanedDay && currentMonth == cleanedMonth) {
            return true;
        }
        // Add cleanInterval to cleanedDate and compare
        
        lastCleanedCalendar.add(Calendar.DAY_OF_MONTH, cleanInterval);

        return nowCalendar.compareTo(lastCleanedCalendar) < 0;
    }
}
