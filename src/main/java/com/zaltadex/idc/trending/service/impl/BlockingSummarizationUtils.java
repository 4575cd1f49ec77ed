package com.zaltadex.idc.trending.service.impl;

import com.zaltadex.idc.database.blocking.domain.RootBlockerDimensionTime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers for summarizing root blockers in sub-intervals, so that the blocking rows read for one
 * query stay bounded.
 */
public final class BlockingSummarizationUtils {

    /** Blocking rows read per query at most, as far as the estimate goes. */
    static final long MAX_BLOCKING_ROWS_PER_SUBINTERVAL = 50000L;

    private static final long MINUTE_MILLIS = 60000L;

    private BlockingSummarizationUtils() {
    }

    /**
     * Length of the sub-intervals a summary interval is split into, so that each holds about
     * {@link #MAX_BLOCKING_ROWS_PER_SUBINTERVAL} rows of the estimated total; whole minutes, at
     * least one. For example 120000 rows in an hour give three 20-minute sub-intervals. An estimate
     * of zero or less keeps the whole interval.
     */
    public static long getSubIntervalTimeInMillis(long estimatedBlockingRows, SummaryType summaryType) {
        long intervalMillis = summaryType.getTimeInMillis();
        // This also catches zero and negative estimates, which keep the whole interval.
        if (estimatedBlockingRows <= MAX_BLOCKING_ROWS_PER_SUBINTERVAL) {
            return intervalMillis;
        }
        // Ceiling division: 120000 rows give (120000 + 49999) / 50000 = 3 sub-intervals rather
        // than 2.
        long subIntervals = (estimatedBlockingRows + MAX_BLOCKING_ROWS_PER_SUBINTERVAL - 1) / MAX_BLOCKING_ROWS_PER_SUBINTERVAL;
        // Rounded down to whole minutes. A day (86400000 ms) split 7 ways gives 12342857 ms, cut
        // to 12300000 (205 minutes), so a shorter eighth sub-interval follows.
        long subIntervalMillis = (intervalMillis / subIntervals) / MINUTE_MILLIS * MINUTE_MILLIS;
        // One minute is the floor, so a ten-minute interval never splits into more than ten parts,
        // whatever the estimate.
        return Math.max(subIntervalMillis, MINUTE_MILLIS);
    }

    /**
     * Splits [start, end) into consecutive [start, end) pairs of the given length; the last one
     * ends at {@code end}. A length of zero or less gives the whole range as one pair.
     */
    public static List<Timestamp[]> getSubIntervalStartEndTimeList(long startTime, long endTime, long subIntervalTime) {
        List<Timestamp[]> result = new ArrayList<>();
        if (subIntervalTime <= 0) {
            result.add(new Timestamp[] {new Timestamp(startTime), new Timestamp(endTime)});
            return result;
        }
        // An empty or reversed range (endTime <= startTime) gives an empty list, unlike a
        // non-positive length.
        for (long start = startTime; start < endTime; start += subIntervalTime) {
            long end = Math.min(start + subIntervalTime, endTime);
            result.add(new Timestamp[] {new Timestamp(start), new Timestamp(end)});
        }
        return result;
    }

    /**
     * Adds up the root blocker times of the sub-intervals per dimension type and value. The result
     * is a new, modifiable list in the order the values first appear.
     */
    public static List<RootBlockerDimensionTime> combineRootBlockerDimTimeList(List<List<RootBlockerDimensionTime>> rootBlockerLists) {
        Map<String, RootBlockerDimensionTime> combined = new LinkedHashMap<>();
        for (List<RootBlockerDimensionTime> rootBlockerList : rootBlockerLists) {
            for (RootBlockerDimensionTime time : rootBlockerList) {
                // Keyed by type key and id together, so equal ids of different dimensions stay
                // apart.
                String key = time.getType().getKey() + ":" + time.getId();
                RootBlockerDimensionTime previous = combined.get(key);
                if (previous == null) {
                    // The first entry is stored as it is. Later matches replace it with a new
                    // object rather than changing it, so the input objects are left unchanged.
                    combined.put(key, time);
                } else {
                    combined.put(key, new RootBlockerDimensionTime(time.getType(), time.getId(),
                            previous.getImpactTime() + time.getImpactTime(),
                            previous.getBlockingTime() + time.getBlockingTime()));
                }
            }
        }
        return new ArrayList<>(combined.values());
    }
}
