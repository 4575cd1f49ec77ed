/*
 * Represents one day of a managed database's monitoring, keyed by the day's start in epoch
 * milliseconds, with a record count that decides whether the day is idle. The long, medium and
 * short display strings are formatted once in the constructor and are not recomputed later.
 * Time-slice requests are handed back to the owning database with this day as an argument. The
 * range variant first checks that the requested window lies inside the day.
 */
package com.zaltadex.iwc.database;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.util.Date;

public class MonitoredDay {

    private ManagedDatabase db;
    private long dayTime;
    private String longDisplay;
    private String mediumDisplay;
    private String shortDisplay;
    private int numRecords = 0;
    /**
     * Defaults to true, so a day is marked as having no published slices only by an explicit
     * setter call.
     */
    private boolean hasPublishedTimeSlices = true;

    public MonitoredDay(ManagedDatabase db, long dayTime, int numRecords){
        this.db = db;
        this.dayTime = dayTime;
        this.numRecords = numRecords;
        formatDates();
    }

    private void formatDates(){
        Date dayDate = new Date(dayTime);
        longDisplay = DateFormatFactory.getLongDayFormat().format(dayDate);
        mediumDisplay = DateFormatFactory.getMediumDayMonthFormat().format(dayDate);
        shortDisplay = DateFormatFactory.getShortDayFormat().format(dayDate);
    }

    public long getTime(){
        return dayTime;
    }

    public String getFormattedString(){
        return longDisplay;
    }
    public String getMediumFormattedString(){
        return mediumDisplay;
    }
    public String getShortFormattedString(){
        return shortDisplay;
    }

    public TimeSlice[] getTimeSlices(TimeSliceInterval interval){
        return db.getTimeSlices(this, interval);
    }

    public TimeSlice[] getAllPossibleTimeSlices(TimeSliceInterval interval, long startTime, long endTime){
        // Both bounds are inclusive. A window from dayTime to dayTime plus one day, as computed by
        // DateTimeUtils.addDays, is accepted, while a window ending one millisecond later throws.
        if((startTime >= this.getTime())&&(endTime <= DateTimeUtils.addDays(this.getTime(),1))){
            return db.getAllPossibleTimeSlices(this, startTime, endTime, interval);
        } else {
            Date d1 = new Date(startTime);
            Date d2 = new Date(endTime);
            throw new IllegalArgumentException("Time period does not fall within day [day=" + this.getFormattedString()+", startTime="+d1 + ",endTime="+d2+"]");
        }
    }

    public boolean isIdle(){
        // Only a count of exactly zero makes the day idle.
        return (numRecords ==0);
    }

    public void setNumberOfRecords(int numRecords){
        this.numRecords = numRecords;
    }

    public int getNumberOfRecords(){
        return numRecords;
    }

    public void setHasPublishedTimeSlices(boolean b) {
        hasPublishedTimeSlices = b;
    }

    public boolean getHasPublishedTimeSlices(){
        return hasPublishedTimeSlices;
    }
}
