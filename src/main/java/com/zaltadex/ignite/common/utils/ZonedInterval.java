package com.zaltadex.ignite.common.utils;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class for holding ZonedDateTime start time and end time combination and providing methods to
 * operate on that time interval.
 * <p>
 * Start time is inclusive, end time is exclusive (half-open interval)
 */
public class ZonedInterval implements Serializable, Comparable<ZonedInterval>
{
    private static final long serialVersionUID = -1340151881862304746L;
    private final ZonedDateTime startTime;
    private final ZonedDateTime endTime;


    /**
     * Creates new ZonedInterval instance
     * If AT LEAST one of parameters (startTime, endTime) is null, then that parameter is initialised with current time
     *
     * @param startTime start time, Pass in null will set start time to be current time
     * @param endTime   end time, Pass in null will set end time to be current time
     * @throws IllegalArgumentException if the endTime is NOT greater or equal to the startTime.
     */
    public ZonedInterval(@Nullable ZonedDateTime startTime, @Nullable ZonedDateTime endTime)
    {
        // Both nulls share a single now() reading, so (null, null) yields an empty interval rather
        // than two slightly different instants.
        if ((startTime == null) || (endTime == null))
        {
            ZonedDateTime now = ZonedDateTime.now();
            if (startTime == null)
            {
                startTime = now;
            }
            if (endTime == null)
            {
                endTime = now;
            }
        }

        // Equal start and end is allowed and gives an empty interval; only an end strictly before
        // the start is rejected.
        if (endTime.isBefore(startTime))
        {
            throw new IllegalArgumentException(String.format("End Time (%s) is before Start Time (%s). ", endTime.toString(), startTime.toString()));
        }
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Checks if two intervals overlap
     * <p>
     * NOTE: edge-cases like:
     * - interval.startTime = interval2.endTime
     * - interval.endTime = interval2.startTime
     * are NOT handled as intervals overlapping
     *
     * @param interval interval to check with
     * @return true if intervals overlap, otherwise false
     */
    public boolean overlaps(ZonedInterval interval)
    {
        // Comparison is on epoch millis, so intervals in different zones are compared by instant,
        // and touching endpoints do not count as overlap because both tests are strict.
        return (interval != null) && //
            (DateTimeUtils.zdtToMillis(interval.endTime) > DateTimeUtils.zdtToMillis(this.startTime)) && //
            (DateTimeUtils.zdtToMillis(interval.startTime) < DateTimeUtils.zdtToMillis(this.endTime));
    }

    /**
     * Checks whether two intervals are adjacent: that is, that they have a common endpoint.
     *
     * @param interval the interval to check adjacency with.
     * @return true if the intervals have a common endpoint, otherwise false
     */
    public boolean isAdjacent(ZonedInterval interval)
    {
        // This uses equals, which also compares zone, so the same instant expressed in two
        // different zones is not treated as adjacent.
        return (interval != null) &&
            ((this.startTime.equals(interval.endTime)) || (this.endTime.equals(interval.startTime)));
    }

    /**
     * Checks if specified time is present in interval
     *
     * @param time time to check
     * @return true if time is present in interval (including start time, excluding end time), otherwise false
     */
    public boolean contains(ZonedDateTime time)
    {
        // The start is inclusive and the end exclusive, so an empty interval contains its own
        // start time. A null time throws NullPointerException.
        return (time.isEqual(this.startTime)) || (time.isAfter(this.startTime) && time.isBefore(this.endTime));
    }

    /**
     * Checks whether another interval is fully enclosed in here - this.startTime <= interval.startTime && this.endTime >=interval.endTime
     *
     * @param interval the interval to check
     * @return true if the given interval is fully enclosed in us
     */
    public boolean isSuperintervalTo(ZonedInterval interval)
    {
        return (interval != null) && DateTimeUtils.isAfterOrEqual(interval.startTime, this.startTime)
            && DateTimeUtils.isBeforeOrEqual(interval.endTime, this.endTime);
    }

    /**
     * Checks whether another interval is enclosing us in - interval.startTime <= this.startTime && interval.endTime >=this.endTime
     *
     * @param interval the interval to check
     * @return true if the given interval is enclosing us
     */
    public boolean isSubintervalOf(ZonedInterval interval)
    {
        return (interval != null) && DateTimeUtils.isBeforeOrEqual(interval.startTime, this.startTime)
            && DateTimeUtils.isAfterOrEqual(interval.endTime, this.endTime);
    }

    /**
     * Calculates intersection of this interval and the given interval. If the intervals do not overlap, then the result is empty optional.
     *
     * @param interval Interval to intersect with
     * @return intersection interval of this interval and the given interval if the two overlap, otherwise empty optional
     */
    public Optional<ZonedInterval> intersection(ZonedInterval interval)
    {
        if (overlaps(interval))
        {
            // The start is the later of the two starts and the end the earlier of the two ends.
            // Because overlaps() held, newStart is before newEnd and the constructor cannot throw.
            ZonedDateTime newStart = this.startTime.isAfter(interval.getStartTime()) ? this.startTime : interval.startTime;
            ZonedDateTime newEnd = this.endTime.isBefore(interval.getEndTime()) ? this.endTime : interval.endTime;
            return Optional.of(new ZonedInterval(newStart, newEnd));
        }
        return Optional.empty();

    }

    /**
     * This methods subtracts given interval (subintervalToSubtract) from this interval. Result is list of new intervals, which represent SET DIFFERENCE between this interval and subintervalToSubtract
     * <p>
     * Empty list is returned when this interval is subinterval of subintervalToSubtract.
     * <p>
     * A list containing only this interval is returned when:
     * <ul>
     * <li>subintervalToSubtract is null</li>
     * <li>this interval doesn't overlap with subintervalToSubtract</li>
     * </ul>
     *
     * This method always returns at most 2 intervals.
     *
     * @param subintervalToSubtract interval which is subtracted
     * @return list of intervals representing SET DIFFERENCE between this interval and subintervalToSubtract
     */
    public List<ZonedInterval> minusIntersection(@Nullable ZonedInterval subintervalToSubtract)
    {
        if ((subintervalToSubtract != null) &&
            overlaps(subintervalToSubtract))
        {
            // The subinterval check must run before the superinterval check: when both intervals
            // are identical, both hold and the result has to be empty.
            if (this.isSubintervalOf(subintervalToSubtract))
            {
                // 1. is subinterval of subintervalToSubtract -> return empty list
                return Collections.emptyList();
            }
            else if (this.isSuperintervalTo(subintervalToSubtract))
            {
                // Case 2 uses equals, so a matching instant in a different zone falls through to
                // 2c, which then yields an empty piece at that end.
                if (this.startTime.equals(subintervalToSubtract.startTime))
                {
                    // 2a. is superinterval for subintervalToSubtract with same start time -> returns one interval
                    //            [subintervalToSubtract.endTime, this.endTime)
                    return Collections.singletonList(new ZonedInterval(subintervalToSubtract.endTime, this.endTime));
                }
                else if (this.endTime.equals(subintervalToSubtract.endTime))
                {
                    // 2b. is superinterval for subintervalToSubtract with same end time -> returns one interval
                    //          [this.startTime, subintervalToSubtract.startTime)
                    return Collections.singletonList(new ZonedInterval(this.startTime, subintervalToSubtract.startTime));
                }
                else
                {
                    // 2c. is superinterval for subintervalToSubtract with different start and end time -> returns two intervals
                    //     [this.startTime, subintervalToSubtract.startTime) and [subintervalToSubtract.endTime, this.endTime)
                    return Arrays.asList(
                        new ZonedInterval(this.startTime, subintervalToSubtract.startTime),
                        new ZonedInterval(subintervalToSubtract.endTime, this.endTime));
                }
            }
            else if (subintervalToSubtract.endTime.isBefore(this.endTime))
            {
                // 3. overlaps with subintervalToSubtract on left side -> returns one interval
                //        [subintervalToSubtract.endTime, this.endTime)
                return Collections.singletonList(new ZonedInterval(subintervalToSubtract.endTime, this.endTime));
            }
            else
            {
                // 4. overlaps with subintervalToSubtract on right side -> returns one interval
                //      [this.startTime, subintervalToSubtract.startTime)
                return Collections.singletonList(new ZonedInterval(this.startTime, subintervalToSubtract.startTime));
            }
        }
        // 5. there is no overlap with subintervalToSubtract -> 'this' is returned (no difference, result is 'this')
        return Collections.singletonList(this);
    }


    /**
     * Moves time interval by specified duration
     *
     * @param amountToMove amount of time to add to both start time and end time
     * @return new moved interval
     */
    public ZonedInterval move(TemporalAmount amountToMove)
    {
        // With a Period across a DST change, the local-time arithmetic can change the duration,
        // and the constructor throws if the end lands before the start.
        return new ZonedInterval(this.startTime.plus(amountToMove), this.endTime.plus(amountToMove));
    }

    public boolean isEmpty()
    {
        // Uses equals, so the same instant in two different zones is not reported as empty.
        return this.startTime.equals(this.endTime);
    }

    public Duration getDuration()
    {
        return Duration.between(this.startTime, this.endTime);
    }

    /**
     * Splits this Interval by <code>fixedDurationLength</code> length.
     * Breaks are aligned from the start time of this interval; the last sub-interval ends at the end time and may be shorter.
     * <p>
     * For example this method invoked on ZoneInterval <code>[2017-04-11T14:33:40:562Z, 2017-04-11T14:34:55:341Z]</code> with <code>fixedDurationLength</code> of 20 seconds will result
     * with list of intervals:
     * <ul>
     *     <li><code>[2017-04-11T14:33:40:562Z, 2017-04-11T14:34:00:562Z]</code></li>
     *     <li><code>[2017-04-11T14:34:00:562Z, 2017-04-11T14:34:20:562Z]</code></li>
     *     <li><code>[2017-04-11T14:34:20:562Z, 2017-04-11T14:34:40:562Z]</code></li>
     *     <li><code>[2017-04-11T14:34:40:562Z, 2017-04-11T14:34:55:341Z]</code></li>
     * </ul>
     *
     * @param fixedDurationLength duration of one sub-interval
     * @return list of sub-intervals
     */
    public List<ZonedInterval> splitByFixedLength(Duration fixedDurationLength)
    {
        if (fixedDurationLength == null)
        {
            throw new IllegalArgumentException("Duration cannot be null!");
        }
        if (Duration.ZERO.equals(fixedDurationLength))
        {
            throw new IllegalArgumentException("Duration of zero would produce infinite number of sub-intervals!");
        }
        // The upper bound is the estimated year duration (365.2425 days). A negative duration is
        // not rejected, and the loop would then never end.
        if (ChronoUnit.YEARS.getDuration().compareTo(fixedDurationLength) < 0)
        {
            throw new IllegalArgumentException("Duration has to be in range of MILLIS ... YEARS (both included). Other durations are not supported!");
        }

        List<ZonedInterval> result = new ArrayList<>();

        // Each boundary is the previous one plus the duration, so segments stay aligned to the
        // start. An empty interval yields a single empty segment.
        ZonedDateTime segmentEndTime = this.startTime.plus(fixedDurationLength);
        while (segmentEndTime.isBefore(this.endTime))
        {
            ZonedInterval segment = new ZonedInterval(segmentEndTime.minus(fixedDurationLength), segmentEndTime);
            result.add(segment);
            segmentEndTime = segmentEndTime.plus(fixedDurationLength);
        }
        // The final segment is always added and ends exactly at endTime, so it may be shorter than
        // the duration, e.g. a 75 s interval with a 20 s step ends in a 15 s piece.
        result.add(new ZonedInterval(segmentEndTime.minus(fixedDurationLength), this.endTime));

        return result;
    }

    /**
     * Creates timeseries from this interval with specified step
     *
     * @param step amount of time in which timeseries increases (increment)
     * @return stream starting with start time and repeatedly adding step, containing only times before end time
     */
    public Stream<ZonedDateTime> timeseries(TemporalAmount step)
    {
        // The stream is lazy and ends at the first time not before endTime. A zero or negative
        // step never ends.
        return Stream.iterate(this.startTime, (time) -> time.isBefore(this.endTime), time -> time.plus(step));
    }

    /**
     * @return list of all zone transitions withing this interval.
     * If there are no zone transition, then empty list is returned.
     */
    public List<ZoneOffsetTransition> getZoneTransitions()
    {
        List<ZoneOffsetTransition> transitions = new ArrayList<>();

        // Every transition is evaluated in the start time's zone, including the ones found for
        // endTime.
        ZoneId zone = startTime.getZone();

        ZonedDateTime before = startTime;
        ZoneOffsetTransition transition;
        while ((transition = getNextZoneTransition(before)) != null)
        {
            transitions.add(transition);
            // The next search starts from the previous transition's local time, mapped back into
            // the zone, so that search moves past the transition just added.
            before = transition.getDateTimeBefore().atZone(zone);
        }

        return transitions;
    }

    private ZoneOffsetTransition getNextZoneTransition(ZonedDateTime before)
    {
        ZoneRules zoneRules = before.getZone().getRules();
        ZoneOffsetTransition transition = zoneRules.nextTransition(before.toInstant());

        if (transition == null)
        {
            return null;
        }
        else
        {
            LocalDateTime transitionTime = transition.getDateTimeBefore();
            ZonedDateTime transitionZoneTime = ZonedDateTime.ofInstant(transitionTime, transition.getOffsetBefore(), before.getZone());

            // The comparison is inclusive of endTime: a transition exactly at the end is still
            // returned, and so are ones earlier than the start is never reached.
            return transitionZoneTime.isAfter(endTime) ? null : transition;
        }
    }

    public long getDurationMillis()
    {
        return getDuration().toMillis();
    }

    @NotNull
    public ZonedDateTime getStartTime()
    {
        return startTime;
    }

    @NotNull
    public ZonedDateTime getEndTime()
    {
        return endTime;
    }

    public long getStartTimeMillis()
    {
        return DateTimeUtils.zdtToMillis(this.startTime);
    }

    public long getEndTimeMillis()
    {
        return DateTimeUtils.zdtToMillis(this.endTime);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        ZonedInterval that = (ZonedInterval)o;
        return startTime.equals(that.startTime) &&
            endTime.equals(that.endTime);
    }

    @Override
    public int hashCode()
    {
        int result = startTime.hashCode();
        result = 31 * result + endTime.hashCode();
        return result;
    }

    @Override
    public String toString()
    {
        return "ZonedInterval{" +
            "startTime=" + startTime +
            ", endTime=" + endTime +
            '}';
    }

    @Override
    public int compareTo(@NotNull ZonedInterval other)
    {
        // Intervals are compared by the starting time, then by ending time
        int diff = this.startTime.compareTo(other.getStartTime());
        // Order agrees with equals only for same-zone values, because ZonedDateTime.compareTo
        // orders by instant first, then local time, then zone.
        return (diff == 0) ? this.endTime.compareTo(other.getEndTime()) : diff;
    }
}
