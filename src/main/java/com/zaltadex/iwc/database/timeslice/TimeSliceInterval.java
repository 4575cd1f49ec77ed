package com.zaltadex.iwc.database.timeslice;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.util.Collection;
import java.util.Comparator;

/**
 * Interval lengths in ascending order. The duration lookups below rely on this order, because they
 * return the first interval long enough.
 */
public enum TimeSliceInterval {
    // @formatter:off
    ONE_SECOND          (1, "1 second", null, null),
    /**
     * Each constant lists the shorter intervals it can be split into, plus the default one used
     * for data points.
     */
    FIVE_SECONDS        (5, "5 seconds", new TimeSliceInterval[] {ONE_SECOND}, ONE_SECOND),
    TEN_SECONDS         (10, "10 seconds", new TimeSliceInterval[] {ONE_SECOND, FIVE_SECONDS}, ONE_SECOND),
    FIFTEEN_SECONDS     (15, "15 seconds", new TimeSliceInterval[] {ONE_SECOND, FIVE_SECONDS}, ONE_SECOND),
    TWENTY_SECONDS      (20, "20 seconds", new TimeSliceInterval[] {ONE_SECOND, FIVE_SECONDS, TEN_SECONDS}, FIVE_SECONDS),
    THIRTY_SECONDS      (30, "30 seconds", new TimeSliceInterval[] {ONE_SECOND, FIVE_SECONDS, TEN_SECONDS, FIFTEEN_SECONDS}, FIVE_SECONDS),
    ONE_MINUTE          (60, "1 minute", new TimeSliceInterval[] {ONE_SECOND, FIVE_SECONDS, TEN_SECONDS, FIFTEEN_SECONDS, TWENTY_SECONDS, THIRTY_SECONDS}, TEN_SECONDS),
    TWO_MINUTES         (120, "2 minutes", new TimeSliceInterval[] {FIVE_SECONDS, TEN_SECONDS, FIFTEEN_SECONDS, TWENTY_SECONDS, THIRTY_SECONDS, ONE_MINUTE}, TEN_SECONDS),        
    FIVE_MINUTES        (300, "5 minutes", new TimeSliceInterval[] {FIVE_SECONDS, TEN_SECONDS, FIFTEEN_SECONDS, TWENTY_SECONDS, THIRTY_SECONDS, ONE_MINUTE}, ONE_MINUTE),
    TEN_MINUTES         (600, "10 minutes",         new TimeSliceInterval[] {TEN_SECONDS, FIFTEEN_SECONDS, TWENTY_SECONDS, THIRTY_SECONDS, ONE_MINUTE, TWO_MINUTES, FIVE_MINUTES}, ONE_MINUTE),
    TWENTY_MINUTES      (1200, "20 minutes", new TimeSliceInterval[] {ONE_MINUTE, TWO_MINUTES, FIVE_MINUTES, TEN_MINUTES}, ONE_MINUTE),
    THIRTY_MINUTES      (1800, "30 minutes", new TimeSliceInterval[] {ONE_MINUTE, TWO_MINUTES, FIVE_MINUTES, TEN_MINUTES}, ONE_MINUTE),
    ONE_HOUR            (3600, "1 hour", new TimeSliceInterval[] {ONE_MINUTE, TWO_MINUTES, FIVE_MINUTES, TEN_MINUTES, TWENTY_MINUTES, THIRTY_MINUTES}, TEN_MINUTES),
    TWO_HOURS           (7200, "2 hours", new TimeSliceInterval[] {FIVE_MINUTES, TEN_MINUTES, TWENTY_MINUTES, THIRTY_MINUTES, ONE_HOUR}, TEN_MINUTES),
    THREE_HOURS         (10800, "3 hours", new TimeSliceInterval[] {FIVE_MINUTES, TEN_MINUTES, TWENTY_MINUTES, THIRTY_MINUTES, ONE_HOUR}, TWENTY_MINUTES),
    FOUR_HOURS          (14400, "4 hours", new TimeSliceInterval[] {FIVE_MINUTES, TEN_MINUTES, TWENTY_MINUTES, THIRTY_MINUTES, ONE_HOUR, TWO_HOURS}, THIRTY_MINUTES),
    SIX_HOURS           (21600, "6 hours", new TimeSliceInterval[] {TEN_MINUTES, TWENTY_MINUTES, THIRTY_MINUTES, ONE_HOUR, TWO_HOURS, THREE_HOURS}, ONE_HOUR),
    EIGHT_HOURS         (28800, "8 hours", new TimeSliceInterval[] {TEN_MINUTES, TWENTY_MINUTES, THIRTY_MINUTES, ONE_HOUR, TWO_HOURS, FOUR_HOURS}, ONE_HOUR),
    TWELVE_HOURS        (43200, "12 hours", new TimeSliceInterval[] {TEN_MINUTES, TWENTY_MINUTES, THIRTY_MINUTES, ONE_HOUR, TWO_HOURS, THREE_HOURS, FOUR_HOURS, SIX_HOURS}, ONE_HOUR),
    ONE_DAY             (86400, "1 day", new TimeSliceInterval[] {ONE_HOUR, TWO_HOURS, THREE_HOURS, FOUR_HOURS, SIX_HOURS, EIGHT_HOURS, TWELVE_HOURS}, ONE_HOUR),
    TWO_DAYS            (172800, "2 days", new TimeSliceInterval[] {ONE_HOUR, TWO_HOURS, THREE_HOURS, FOUR_HOURS, SIX_HOURS, EIGHT_HOURS, TWELVE_HOURS}, TWO_HOURS),
    THREE_DAYS          (259200, "3 days", new TimeSliceInterval[] {FOUR_HOURS, SIX_HOURS, EIGHT_HOURS, TWELVE_HOURS, ONE_DAY}, FOUR_HOURS);
    // @formatter:on

    private static final int SECONDS_IN_MINUTE = 60;
    /**
     * This array is shared and returned directly, so callers must not modify it.
     */
    private static final TimeSliceInterval[] NON_STANDARD_INTERVALS = new TimeSliceInterval[] { TWENTY_MINUTES, THIRTY_MINUTES, TWO_HOURS, THREE_HOURS,
            FOUR_HOURS, SIX_HOURS, EIGHT_HOURS, TWELVE_HOURS };

    private final long numMillis;
    private final int intervalsPerDay;
    private final String displayName;
    private final TimeSliceInterval[] subIntervals;
    private final TimeSliceInterval defaultSubInterval;

    private TimeSliceInterval(int numSeconds, String displayName, TimeSliceInterval[] subIntervals, TimeSliceInterval defaultSubInterval) {
        this.numMillis = numSeconds * 1000L;
        // Milliseconds in a day divided by the interval length.
        this.intervalsPerDay = (int) (86400000L / numMillis);
        this.displayName = displayName;
        this.subIntervals = subIntervals != null ? subIntervals : new TimeSliceInterval[0];
        this.defaultSubInterval = defaultSubInterval;
    }

    /**
     * Only exact lengths match. Any other value throws IllegalArgumentException.
     */
    public static TimeSliceInterval getIntervalFromDurationInSeconds(int secondsInInterval) {
        for (TimeSliceInterval interval : values()) {
            if (interval.getIntervalInSeconds() == secondsInInterval) {
                return interval;
            }
        }
        throw new IllegalArgumentException("Invalid timeslice interval [" + secondsInInterval + " seconds]");
    }

    public int getSubIntervalCount() {
        return subIntervals.length;
    }

    public TimeSliceInterval[] getSubIntervals() {
        return subIntervals;
    }

    public TimeSliceInterval getDefaultSubInterval() {
        return defaultSubInterval;
    }

    /**
     * Get the interval in minutes.
     *
     * @return the number of minutes in this interval
     */
    public int getMinutesInInterval() {
        // This is truncated: ONE_SECOND through THIRTY_SECONDS all return 0.
        return (int) (numMillis / 60000L);
    }

    /**
     * Get the interval in seconds.
     *
     * @return the number of seconds in this interval
     */
    public long getIntervalInSeconds() {
        return numMillis / 1000L;
    }

    /**
     * Get the interval in milliseconds.
     *
     * @return the number of milliseconds in this interval
     */
    public long getIntervalInMillis() {
        return numMillis;
    }

    /**
     * @return true if this interval is at least 10 minutes
     */
    public boolean isIntervalAtLeastTenMinutes() {
        return getIntervalInMillis() >= TEN_MINUTES.getIntervalInMillis();
    }

    /**
     * @return true if this interval is exactly one hour
     */
    public boolean isIntervalOneHour() {
        return getIntervalInMillis() == ONE_HOUR.getIntervalInMillis();
    }

    /**
     * @return true if this interval is at least one hour
     */
    public boolean isIntervalAtLeastOneHour() {
        return getIntervalInMillis() >= ONE_HOUR.getIntervalInMillis();
    }

    /**
     * @return true if this interval is less than one minute
     */
    public boolean isIntervalUnderOneMinute() {
        return getIntervalInSeconds() < SECONDS_IN_MINUTE;
    }

    public static TimeSliceInterval[] getNonStandardIntervals() {
        return NON_STANDARD_INTERVALS;
    }

    /**
     * @return the number of intervals of this length in one day
     */
    public int getNumberOfIntervalsInDay() {
        return intervalsPerDay;
    }

    /**
     * @return whether the interval supports SQL statistics (ten minutes or longer)
     */
    public boolean getIntervalSupportsSQLStatistics() {
        return getIntervalInSeconds() >= TEN_MINUTES.getIntervalInSeconds();
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public long getTimeSliceStart(long time) {
        long timeAtMidnight = DateTimeUtils.getTimeAtMidnight(time);
        long millisFromMidnight = time - timeAtMidnight;
        // Slices are aligned to midnight. With FIVE_MINUTES, 00:07 falls in slice 1 and starts at
        // 00:05. For intervals longer than a day the loop never runs, so midnight is returned.
        for (int i = 0; i < getNumberOfIntervalsInDay(); i++) {
            long timeSliceStartFromMidnight = this.numMillis * i;
            long timeSliceEndFromMidnight = timeSliceStartFromMidnight + numMillis;
            if (millisFromMidnight >= timeSliceStartFromMidnight && millisFromMidnight < timeSliceEndFromMidnight) {
                return timeAtMidnight + timeSliceStartFromMidnight;
            }
        }
        return timeAtMidnight;
    }

    public long getTimeSliceEnd(long time) {
        return getTimeSliceStart(time) + getIntervalInMillis();
    }

    /**
     * Get the time slice interval for this duration. The returned value will specify the interval used for the time slices within the chosen parent interval.
     *
     * @param durationInSeconds The number of seconds the requested range in a view covers. Used to choose the interval at which the data will be aggregated.
     * @return The time slice interval to use.
     */
    public static TimeSliceInterval getTimeSliceIntervalForDuration(long durationInSeconds) {
        for (TimeSliceInterval tsInterval : TimeSliceInterval.values()) {
            // This returns the sub-interval of the shortest interval that covers the duration. For
            // example, 90 seconds picks TWO_MINUTES, so the result is TEN_SECONDS. Anything over
            // three days uses FOUR_HOURS.
            if (durationInSeconds <= tsInterval.getIntervalInSeconds()) {
                return tsInterval.getDefaultSubInterval();
            }
        }
        return TimeSliceInterval.THREE_DAYS.getDefaultSubInterval();
    }

    /**
     * Get the time slice interval that includes this duration in its data set interval. This is the parent interval to the sub-interval used to display in each
     * data point.
     *
     * @param durationInSeconds The number of seconds the requested range in a view covers. Used to choose the interval at which the data will be aggregated.
     * @return The timeslice interval that includes the requested duration.
     */
    public static TimeSliceInterval getTimeSliceParentIntervalForDuration(long durationInSeconds) {
        for (TimeSliceInterval tsInterval : TimeSliceInterval.values()) {
            // This returns the shortest interval at least as long as the duration, and THREE_DAYS
            // beyond that.
            if (durationInSeconds <= tsInterval.getIntervalInSeconds()) {
                return tsInterval;
            }
        }
        return TimeSliceInterval.THREE_DAYS;
    }

    public boolean isLongerThan(TimeSliceInterval interval) {
        // A null argument gives false.
        return interval != null && this.getIntervalInMillis() > interval.getIntervalInMillis();
    }

    public static TimeSliceInterval getLongestTimeSlice(Collection<TimeSliceInterval> timeSlices) {
        // An empty collection throws NoSuchElementException.
        return timeSlices.stream().max(Comparator.comparingLong(TimeSliceInterval::getIntervalInMillis)).get();
    }
}
