/*
 * Holds a fixed zoned start and end time together with three time-slice granularities: an ideal
 * one given at construction, and database and return granularities that stay null until set. The
 * start and end cannot change after construction, while the granularity setters change this
 * instance in place and return it, so calls can be chained. Equality and hash code cover all five
 * fields, so two instances with the same span differ once any of their granularities differ.
 */
package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;

import java.io.Serializable;
import java.time.ZonedDateTime;

import org.jetbrains.annotations.NotNull;

public final class DataGranularityInterval implements Serializable
{
    private static final long    serialVersionUID = -3590503624042317645L;

    private final ZonedDateTime intervalStart;
    private final ZonedDateTime intervalEnd;
    private       TimeSliceInterval idealGranularity;
    private       TimeSliceInterval dbGranularity;
    private       TimeSliceInterval returnGranularity;

    @NotNull
    public DataGranularityInterval(ZonedDateTime intervalStart,
                                   ZonedDateTime intervalEnd,
                                   TimeSliceInterval idealGranularity)
    {
        this.intervalStart = intervalStart;
        this.intervalEnd = intervalEnd;
        this.idealGranularity = idealGranularity;
    }

    @NotNull
    public DataGranularityInterval(ZonedInterval zinvl, TimeSliceInterval idealGranularity)
    {
        // ZonedDateTime.from converts the interval's start and end into ZonedDateTime values, and
        // throws a DateTimeException if they lack the zone or time fields it needs.
        this.intervalStart = ZonedDateTime.from(zinvl.getStartTime());
        this.intervalEnd = ZonedDateTime.from(zinvl.getEndTime());
        this.idealGranularity = idealGranularity;
    }

    /**
     * Unlike the other constructors, this copies the database and return granularities as well, so
     * a copy of a fully set instance is equal to it.
     */
    public DataGranularityInterval(@NotNull DataGranularityInterval other)
    {
        this.intervalStart = ZonedDateTime.from(other.getIntervalStart());
        this.intervalEnd = ZonedDateTime.from(other.getIntervalEnd());
        this.idealGranularity = other.idealGranularity;
        this.dbGranularity = other.dbGranularity;
        this.returnGranularity = other.returnGranularity;
    }

    public ZonedDateTime getIntervalStart()
    {
        return intervalStart;
    }

    public ZonedDateTime getIntervalEnd()
    {
        return intervalEnd;
    }

    /**
     * A new ZonedInterval is built from the stored start and end on every call.
     */
    public ZonedInterval getInterval()
    {
        return new ZonedInterval(intervalStart, intervalEnd);
    }

    public TimeSliceInterval getIdealGranularity()
    {
        return idealGranularity;
    }

    public TimeSliceInterval getDbGranularity()
    {
        return dbGranularity;
    }

    public TimeSliceInterval getReturnGranularity()
    {
        return returnGranularity;
    }

    /**
     * Each setter returns this, so a caller can write, for example, new
     * DataGranularityInterval(start, end, ideal).setDbGranularity(db).setReturnGranularity(ret).
     */
    public DataGranularityInterval setIdealGranularity(TimeSliceInterval idealGranularity)
    {
        this.idealGranularity = idealGranularity;
        return this;
    }

    public DataGranularityInterval setDbGranularity(TimeSliceInterval dbGranularity)
    {
        this.dbGranularity = dbGranularity;
        return this;
    }

    public DataGranularityInterval setReturnGranularity(TimeSliceInterval returnGranularity)
    {
        this.returnGranularity = returnGranularity;
        return this;
    }

    @Override
    public String toString()
    {
        return "DataGranularityInterval{" +
                "intervalStart=" + intervalStart +
                ", intervalEnd=" + intervalEnd +
                ", idealGranularity=" + idealGranularity +
                ", dbGranularity=" + dbGranularity +
                ", returnGranularity=" + returnGranularity +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if(this==o) return true;
        if(o==null||getClass()!=o.getClass()) return false;

        DataGranularityInterval that=(DataGranularityInterval)o;

        if(intervalStart!=null?!intervalStart.equals(that.intervalStart):that.intervalStart!=null) return false;
        if(intervalEnd!=null?!intervalEnd.equals(that.intervalEnd):that.intervalEnd!=null) return false;
        // The granularities are compared by reference, while the start and end use equals with
        // null checks on either side.
        if(idealGranularity!=that.idealGranularity) return false;
        if(dbGranularity!=that.dbGranularity) return false;
        return returnGranularity==that.returnGranularity;
    }

    @Override
    public int hashCode()
    {
        // Field hashes are combined with the multiplier 31, using 0 for any null field, so it
        // agrees with equals; a granularity setter changes the result.
        int result=intervalStart!=null?intervalStart.hashCode():0;
        result=31*result+(intervalEnd!=null?intervalEnd.hashCode():0);
        result=31*result+(idealGranularity!=null?idealGranularity.hashCode():0);
        result=31*result+(dbGranularity!=null?dbGranularity.hashCode():0);
        result=31*result+(returnGranularity!=null?returnGranularity.hashCode():0);
        return result;
    }
}
