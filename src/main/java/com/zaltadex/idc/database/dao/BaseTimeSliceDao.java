package com.zaltadex.idc.database.dao;

import java.util.Date;

/**
 * Tracks the base time slice that polling intervals are measured from.
 */
public interface BaseTimeSliceDao {

    void updateBaseTimeSlice(Date baseTimeSlice, Integer count);
    /**
     * This overload returns a boolean, unlike the one that takes a count.
     */
    boolean updateBaseTimeSlice(Date baseTimeSlice, boolean publish);
    Date getPreviousBaseTimeSlice(Date baseTimeSlice);
    int getQuickPollIntervalMillis(Date baseTimeSlice);

}
