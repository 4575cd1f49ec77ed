package com.zaltadex.iwc.core;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.database.timeslice.AbstractTimeSlice;
import com.zaltadex.iwc.database.timeslice.AggregateTimeSlice;
import com.zaltadex.iwc.database.timeslice.BaseTimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSlice;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.database.timeslice.VirtualTimeSlice;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one day's time slices by interval, lists ordered most recent first. TEN_MINUTES, ONE_HOUR
 * and ONE_DAY lists always exist; other intervals are built on demand and cached.
 */
public class TimeSliceCollection
{
    private static final Logger LOGGER = LoggerFactory.getLogger( TimeSliceCollection.class );
    private Map<TimeSliceInterval, List<TimeSlice>> timeSlicesByInterval = new HashMap<>();

    private long timeAtMidnight;
    private String ownerName;
    private long lastAccessTime;

    TimeSliceCollection( long timeAtMidnight, String ownerName )
    {
        this.timeAtMidnight = timeAtMidnight;
        this.ownerName = ownerName;
        this.lastAccessTime = System.currentTimeMillis();

        initializeSlices();
    }

    private void initializeSlices()
    {
        timeSlicesByInterval.put( TimeSliceInterval.TEN_MINUTES, new ArrayList<>() );
        timeSlicesByInterval.put( TimeSliceInterval.ONE_HOUR, new ArrayList<>() );

        // Only aggregate time slice added upon initialization is one day logical time slice
        List<TimeSlice> logicalSlices = new ArrayList<>();
        // ONE_DAY always holds exactly one slice, which getTimeSlices reads as element zero.
        logicalSlices.add( new AggregateTimeSlice( TimeSliceInterval.ONE_DAY, timeAtMidnight, timeAtMidnight ) );
        timeSlicesByInterval.put( TimeSliceInterval.ONE_DAY, logicalSlices );
    }

    /**
     * Clear metric data for the collection.
     */
    void reset()
    {
        // Clearing alone would drop the fixed lists that other methods read without null checks,
        // so they are rebuilt.
        timeSlicesByInterval.clear();
        initializeSlices();
    }

    String getOwnerName()
    {
        return ownerName;
    }

    long getTimeAtMidnight()
    {
        return timeAtMidnight;
    }

    /**
     * Linear search on exact start time; returns null when nothing matches.
     */
    TimeSlice getTimeSlice( TimeSliceInterval interval, long startTime )
    {
        TimeSlice timeSlice = null;
        TimeSlice[] slicesForInterval = getTimeSlices( interval );
        if ( slicesForInterval != null )
        {
            for ( int i = 0; i < slicesForInterval.length; i++ )
            {
                if ( slicesForInterval[i].getStartTime() == startTime )
                {
                    timeSlice = slicesForInterval[i];
                    break;
                }
            }
        }

        return timeSlice;
    }

    long getLastAccessedTime()
    {
        return lastAccessTime;
    }

    /**
     * Every read updates the last-access time. Returns null, not an empty array, when an interval
     * has no slices.
     */
    TimeSlice[] getTimeSlices( TimeSliceInterval interval )
    {
        lastAccessTime = System.currentTimeMillis();

        TimeSlice[] timeSlices = null;

        if ( interval == TimeSliceInterval.ONE_DAY )
        {
            timeSlices = new TimeSlice[1];
            timeSlices[0] = timeSlicesByInterval.get( interval ).get( 0 );
        }
        else
        {
            List<TimeSlice> listOfTimeSlices = timeSlicesByInterval.get( interval );
            if ( listOfTimeSlices == null )
            {
                listOfTimeSlices = buildAggregateSlices( interval );
            }
            if ( listOfTimeSlices != null && !listOfTimeSlices.isEmpty() )
            {
                timeSlices = listOfTimeSlices.toArray( new TimeSlice[listOfTimeSlices.size()] );
            }
        }

        return timeSlices;
    }

    TimeSlice[] getAllPossibleTimeSlices( TimeSliceInterval interval, long startTime, long endTime )
    {
        // Intervals require their startTimes to be less than endTimes, otherwise
        // they can represent no time slots.
        if ( startTime >= endTime )
        {
            throw new IllegalArgumentException( "Start time [" + new Date( startTime )
                    + "] must be less than end time [" + new Date( endTime ) + "]" );
        }
        else if ( startTime < timeAtMidnight || endTime > DateTimeUtils.addDays( timeAtMidnight, 1 ) )
            return new TimeSlice[0];

        long currentStartTime = interval.getTimeSliceStart( startTime );
        long currentEndTime;
        long timeSliceWidth = interval.getIntervalInMillis();

        TimeSlice[] existingTimeSlices = getTimeSlices( TimeSliceInterval.TEN_MINUTES );

        if ( existingTimeSlices == null )
        {
            existingTimeSlices = new TimeSlice[] {};
        }

        // Create a virtual time slice for each step of the interval width,
        // flagging whether existing base time slices start within it
        List<TimeSlice> retrievedTimeSlices = new ArrayList<>();
        // Slots are aligned to the interval start, so a 10:05 to 10:35 request at 30 minutes gives
        // slots 10:00 and 10:30.
        while ( currentStartTime < endTime )
        {
            currentEndTime = currentStartTime + timeSliceWidth;
            boolean pollsAreInTimeSlice = false;

            // Step through the existing time slices and see if any of them starts within the current slot
            for ( int i = 0; i < existingTimeSlices.length; i++ )
            {
                TimeSlice existingTimeSlice = existingTimeSlices[i];

                // Start by comparing the current end time to the start time of the existing time slice
                if ( existingTimeSlice.getStartTime() < currentEndTime )
                {
                    // The existing time slice ends before the current slot starts, so stop searching
                    if ( existingTimeSlice.getEndTime() <= currentStartTime )
                    {
                        // Source slices run newest first, so once one ends before this slot no
                        // later one can start inside it.
                        break;
                    }

                    // The existing time slice starts within the current slot
                    if ( existingTimeSlice.getStartTime() >= currentStartTime )
                    {
                        pollsAreInTimeSlice = true;
                        break;
                    }
                }
            }

            // Inserting at index zero keeps the result newest first, matching the stored lists.
            retrievedTimeSlices.add( 0, new VirtualTimeSlice( interval, currentStartTime, timeAtMidnight,
                    pollsAreInTimeSlice ) );
            currentStartTime += timeSliceWidth;
        }

        return retrievedTimeSlices.toArray( new TimeSlice[retrievedTimeSlices.size()] );
    }

    /**
     * Builds and stores the aggregate time slices for the given interval from the ten minute
     * (or, for intervals of an hour or more, the one hour) time slices, working back from the
     * end of the day. The source slices are expected in order with the most recent first.
     *
     * @param interval the interval to build aggregate slices for
     * @return the aggregate slices, or null if there are no source slices
     */
    private List<TimeSlice> buildAggregateSlices( TimeSliceInterval interval )
    {
        List<TimeSlice> baseTimeSlices;
        List<TimeSlice> aggregateTimeSlices;
        // Sub-hour intervals build from ten-minute slices, longer ones from hourly slices.
        if ( interval.getIntervalInMillis() < TimeSliceInterval.ONE_HOUR.getIntervalInMillis() )
            baseTimeSlices = timeSlicesByInterval.get( TimeSliceInterval.TEN_MINUTES );
        else
            baseTimeSlices = timeSlicesByInterval.get( TimeSliceInterval.ONE_HOUR );

        if ( baseTimeSlices.isEmpty() )
            return null;

        aggregateTimeSlices = new ArrayList<>();
        // Cached before filling, so later calls and added base slices reuse this list.
        timeSlicesByInterval.put( interval, aggregateTimeSlices );

        long timeSliceIntervalMillis = interval.getIntervalInMillis();
        AggregateTimeSlice aggregateTimeSlice = null;

        long timeSliceStart;
        long timeSliceEnd;
        boolean withinTimeSlice = false;

        // Start with the last interval of the day (ending at midnight of the next day)
        timeSliceEnd = DateTimeUtils.addDays( timeAtMidnight, 1 );
        timeSliceStart = timeSliceEnd - timeSliceIntervalMillis;

        // Step through all of the source time slices and copy the raw data into custom time slices
        AbstractTimeSlice baseTimeSlice;
        int currentBaseTimeSlice = 0;
        int numberOfBaseTimeSlices = baseTimeSlices.size();

        // Cover the day interval by interval, working backwards from the end of the day
        int numberOfIntervalsInDay = interval.getNumberOfIntervalsInDay();
        // Walks day slots backwards from midnight, consuming newest-first sources in order; stops
        // when sources run out.
        for ( int i = 0; i < numberOfIntervalsInDay && currentBaseTimeSlice < numberOfBaseTimeSlices; i++ )
        {
            aggregateTimeSlice = null;
            baseTimeSlice = (AbstractTimeSlice) baseTimeSlices.get( currentBaseTimeSlice );
            withinTimeSlice = ( baseTimeSlice.getStartTime() >= timeSliceStart && baseTimeSlice.getStartTime() < timeSliceEnd );

            while ( withinTimeSlice )
            {
                if ( aggregateTimeSlice == null )
                {
                    aggregateTimeSlice = new AggregateTimeSlice( interval, timeSliceStart, timeAtMidnight );
                }
                aggregateTimeSlice.appendTimeSlice( baseTimeSlice );

                // Get the next base time slice and determine if it's
                // still in this aggregate time slice
                currentBaseTimeSlice++;
                if ( currentBaseTimeSlice < numberOfBaseTimeSlices )
                {
                    baseTimeSlice = (AbstractTimeSlice) baseTimeSlices.get( currentBaseTimeSlice );
                    withinTimeSlice = ( baseTimeSlice.getStartTime() >= timeSliceStart && baseTimeSlice.getStartTime() < timeSliceEnd );
                }
                else
                    withinTimeSlice = false;
            }

            // Slots with no summary polls are left out of the result.
            if ( aggregateTimeSlice != null && aggregateTimeSlice.getNumberOfSummaryPolls() > 0 )
                aggregateTimeSlices.add( aggregateTimeSlice );
            timeSliceEnd = timeSliceStart;
            timeSliceStart = timeSliceEnd - timeSliceIntervalMillis;
        }
        return aggregateTimeSlices;
    }

    BaseTimeSlice getFirstBaseTimeSlice()
    {
        List<TimeSlice> baseTimeSlices = timeSlicesByInterval.get( TimeSliceInterval.TEN_MINUTES );
        if ( baseTimeSlices != null && !baseTimeSlices.isEmpty() )
        {
            return (BaseTimeSlice) baseTimeSlices.get( 0 );
        }
        else
        {
            return null;
        }
    }

    boolean hasBaseTimeSlices()
    {
        List<TimeSlice> baseTimeSlices = timeSlicesByInterval.get( TimeSliceInterval.TEN_MINUTES );
        return ( baseTimeSlices != null && !baseTimeSlices.isEmpty() );
    }

    void addBaseTimeSlices( List<BaseTimeSlice> newTimeSlices )
    {
        List<TimeSlice> baseTimeSlices = timeSlicesByInterval.get( TimeSliceInterval.TEN_MINUTES );
        // An empty start appends in given order; otherwise new slices go to the front as newer
        // data.
        boolean hadNoData = baseTimeSlices.isEmpty();

        for ( BaseTimeSlice timeSliceBeingAdded : newTimeSlices )
        {
            // Don't allow duplicate instances of the same time slice to be
            // added to the collection. We'll assume that anything before or
            // after it is therefore also a duplicate (and not add that also).
            if ( hadNoData || !baseTimeSlices.contains( timeSliceBeingAdded ) )
            {
                if ( hadNoData )
                {
                    baseTimeSlices.add( timeSliceBeingAdded );
                }
                else
                {
                    baseTimeSlices.add( 0, timeSliceBeingAdded );
                }

                // When adding time slices to custom collections,
                // the assumption is that the first item is the most recent
                // and the last is therefore the first time slice.
                addToAggregateSlice( timeSliceBeingAdded, TimeSliceInterval.ONE_HOUR, hadNoData );
                AggregateTimeSlice logicalSlice = (AggregateTimeSlice) timeSlicesByInterval.get( TimeSliceInterval.ONE_DAY ).get( 0 );
                logicalSlice.appendTimeSlice( timeSliceBeingAdded );

                if ( !hadNoData )
                {
                    // Non-standard intervals are touched only once they have lists, since
                    // addToAggregateSlice skips intervals without one.
                    TimeSliceInterval[] timeSliceIntervals = TimeSliceInterval.getNonStandardIntervals();
                    for ( int i = 0; i < timeSliceIntervals.length; i++ )
                    {
                        addToAggregateSlice( timeSliceBeingAdded, timeSliceIntervals[i], hadNoData );
                    }
                }
            }
            else
            {
                // The first duplicate ends the loop; later items are treated as duplicates too.
                break;
            }
        }
    }

    // Pass hadNoData == true when adding the first time slice to a collection.
    // This allows the aggregate time slice to be appended to the end instead of
    // being inserted in the beginning
    private void addToAggregateSlice( BaseTimeSlice baseTimeSlice, TimeSliceInterval interval, boolean hadNoData )
    {
        List<TimeSlice> timeSlices = timeSlicesByInterval.get( interval );
        if ( timeSlices == null )
            return; // Not supported interval

        // Find or create the aggregate time slice that corresponds to the base time slice
        AggregateTimeSlice aggregateSlice = findAggregateSlice( baseTimeSlice, interval );
        // Relies on equality of aggregate slices so a fresh candidate finds the stored slice for
        // the same slot.
        int index = timeSlices.indexOf( aggregateSlice );
        if ( index == -1 )
        {
            if ( hadNoData )
            {
                timeSlices.add( aggregateSlice );
            }
            else
            {
                timeSlices.add( 0, aggregateSlice );
            }
        }
        else
        {
            // Use existing time slice
            aggregateSlice = (AggregateTimeSlice) timeSlices.get( index );
        }
        aggregateSlice.appendTimeSlice( baseTimeSlice );
    }

    private AggregateTimeSlice findAggregateSlice( BaseTimeSlice baseTimeSlice, TimeSliceInterval interval )
    {
        long timeSliceStart, timeSliceEnd, timeSliceWidth;
        long midnightOfNextDay;

        long baseTimeSliceStart = baseTimeSlice.getStartTime();

        timeSliceWidth = interval.getIntervalInMillis();
        timeSliceStart = timeAtMidnight;
        timeSliceEnd = timeSliceStart + timeSliceWidth;
        midnightOfNextDay = DateTimeUtils.addDays( timeAtMidnight, 1 );

        // Picks the first slot whose end passes the base start; a start past next midnight logs
        // details and returns null.
        while ( timeSliceStart < midnightOfNextDay )
        {
            if ( baseTimeSliceStart < timeSliceEnd )
                return new AggregateTimeSlice( interval, timeSliceStart, this.timeAtMidnight );
            else
            {
                timeSliceStart = timeSliceEnd;
                timeSliceEnd = timeSliceStart + timeSliceWidth;
            }
        }

        LOGGER.error( "Could not find logical time slice (Thread={})", Thread.currentThread().getName() );
        LOGGER.error( "  Base Time Slice: {}", baseTimeSlice.getFormattedString() );
        LOGGER.error( "  Base Time Slice Start: {}", DateFormatFactory.getOracleLongDateFormat().format( new Date( baseTimeSlice.getStartTime() ) ) );
        LOGGER.error( "  Base Time Slice End: {}", DateFormatFactory.getOracleLongDateFormat().format( new Date( baseTimeSlice.getEndTime() ) ) );
        LOGGER.error( "  Interval: {}", interval.toString() );
        LOGGER.error( "  Time at Midnight On Object: {}", DateFormatFactory.getOracleLongDateFormat().format( new Date( this.timeAtMidnight ) ) );
        LOGGER.error( "  Time at Midnight On BaseTs: {}", DateFormatFactory.getOracleLongDateFormat().format( new Date( baseTimeSlice.getTimeAtMidnight() ) ) );
        return null;
    }
}
