package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.ManagedDatabase;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.timeslice.BaseTimeSlice;

import java.util.List;
import java.util.Set;

/**
 * Reads the per-database time slice tables of the repository.
 */
public interface TimeSliceDao
        extends RepositoryAccessingDao
{
    /**
     * Returns one entry per day with at least one slice, newest first.
     */
    List<MonitoredDay> getMonitoringDays( ManagedDatabase database );

    List<BaseTimeSlice> getTimeSlicesForDay( Integer databaseId, long time );

    /**
     * Returns 1 when no published slice falls in the range.
     */
    float getAverageQuickPollFrequency( String databaseId, long startTime, long endTime );

    boolean getMonitoringOccurredInInterval( Integer databaseId, long startTime, long endTime, boolean includeAllTimeSlices );

    /**
     * Returns slice start times from the ten-minute boundary at or before startTime onwards,
     * published or not.
     */
    Set<Long> getMonitoringTimeSlicesFromTime( String databaseId, long startTime );

    int getNumberOfTimeSlices(Integer databaseId, boolean nonEmptyOnly);

    /**
     * Returns 0 when CONSW has no rows.
     */
    long getMaxConswTime(Integer databaseId);

    /**
     * Return the last time slice of the database or null if the database has
     * no time slices.
     * 
     * @param databaseId the database id
     * @return the last time slice, or null
     */
    BaseTimeSlice getLastTimeSlice(Integer databaseId);
    
    /**
     * Return the first time slice of the database or null if the database has
     * no time slices.
     * 
     * @param databaseId the database id
     * @return the first time slice, or null
     */
    BaseTimeSlice getFirstTimeSlice(Integer databaseId);
}
