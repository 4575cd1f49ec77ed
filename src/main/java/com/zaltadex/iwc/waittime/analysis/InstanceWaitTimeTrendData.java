/*
 * Computes, for one database, how each day's wait time compares with a baseline average. The
 * constructor first picks a reference day. It then averages the wait times of every day up to and
 * including that day into the baseline. Each later day with a positive wait time is expressed as a
 * percent change from that baseline, and the mean of those changes is kept. If any step finds
 * nothing to work with, the result fields stay unset and containsData reports false.
 */
package com.zaltadex.iwc.waittime.analysis;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

public class InstanceWaitTimeTrendData implements Comparable<InstanceWaitTimeTrendData> {

    private Integer databaseId;
    private String databaseName;

    private double baselineWaitTime;
    /**
     * Start and end of the baseline span in epoch millis. The end is the last baseline day plus
     * one day (86400000 ms), so it lies past that day. Null unless at least one percent change was
     * produced.
     */
    private Long[] historicalRange;

    private Long referenceTime;
    /**
     * Keyed by the days after the reference day; days with zero or negative wait time have no
     * entry.
     */
    private Map<Long, Double> percentChangeFromBaseline;

    private double averagePercentChange;

    public InstanceWaitTimeTrendData(Integer databaseId, String databaseName, SortedMap<Long, Double> waitTimesByDay,
                                     long defaultReferenceTime) {

        this.databaseId = databaseId;
        this.databaseName = databaseName;

        final Long referenceDayTime = getReferenceDayTime(waitTimesByDay, defaultReferenceTime);
        if (referenceDayTime != null) {
            referenceTime = referenceDayTime;

            // headMap excludes its bound, so adding one millisecond puts the reference day itself
            // into the baseline and keeps it out of the tailMap below.
            final long firstDayAfterReference = referenceDayTime + 1L;
            final SortedMap<Long, Double> baseWaitTimes = waitTimesByDay.headMap(firstDayAfterReference);
            baselineWaitTime = calculateHistoricalAverageWaitTime(baseWaitTimes);

            // A zero baseline means all baseline days were zero, or no day lies at or before a
            // default reference. Dividing by it would fail, so nothing further is computed.
            if (baselineWaitTime > 0) {
                final Map<Long, Double> referenceTimes = waitTimesByDay.tailMap(firstDayAfterReference);
                if (!referenceTimes.isEmpty()) {
                    final Map<Long, Double> referenceTimePercentDifference = new HashMap<>();
                    for (Map.Entry<Long, Double> waitTimeForDay : referenceTimes.entrySet()) {

                        final double dayWaitTime = waitTimeForDay.getValue();
                        if (dayWaitTime > 0) {
                            // For example, a baseline of 200 and a day of 250 give 100 * 50 / 200
                            // = 25, while a day of 150 gives -25.
                            final double percentDiff = 100 * (dayWaitTime - baselineWaitTime) / baselineWaitTime;
                            referenceTimePercentDifference.put(waitTimeForDay.getKey(), percentDiff);
                        }
                    }

                    if (!referenceTimePercentDifference.isEmpty()) {
                        percentChangeFromBaseline = referenceTimePercentDifference;
                        historicalRange = new Long[]{ baseWaitTimes.firstKey(), baseWaitTimes.lastKey() + 86400000L };


                        int count = 0;
                        double sum = 0;
                        for (Double percentDiff : referenceTimePercentDifference.values()) {
                            count++;
                            sum += percentDiff;
                        }

                        // count is at least one here because the map was checked to be non-empty.
                        averagePercentChange = sum / count;
                    }
                }
            }
        }
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public boolean containsData() {
        return percentChangeFromBaseline != null;
    }

    public Long getReferenceTime() {
        return referenceTime;
    }

    public double getAveragePercentChange() {
        return averagePercentChange;
    }

    /**
     * Maps a zero baseline, which marks "no baseline computed", to null.
     */
    public Double getBaselineWaitTime() {
        return baselineWaitTime > 0 ? baselineWaitTime : null;
    }

    public Long[] getBaselineTimeRange() {
        return historicalRange;
    }

    public Map<Long, Double> getPercentChangeFromBaselineMap() {
        return (percentChangeFromBaseline != null ? percentChangeFromBaseline : Collections.emptyMap());
    }

    /**
     * With fewer than 19 days, the reference day is chosen by position: 2–3 days use the 1st key,
     * 4–6 the 2nd, 7–10 the 3rd and 11–18 the 4th. For example, 8 days give the 3rd day, leaving 5
     * days to compare. From 19 days on, the given default is returned even when it is not a key of
     * the map.
     */
    private Long getReferenceDayTime(SortedMap<Long, Double> waitTimesByDay, long defaultReferenceTime) {
        final int numberOfDays = waitTimesByDay.size();
        if (numberOfDays < 2) {
            // Must have at least 2 days of data - one for base and one for compare.
            return null;
        }

        int targetIndex;
        if (numberOfDays < 19) {
            if (numberOfDays < 4) {
                targetIndex = 1;
            } else if (numberOfDays < 7) {
                targetIndex = 2;
            } else if (numberOfDays < 11) {
                targetIndex = 3;
            } else {
                targetIndex = 4;
            }

            int curIndex = 0;
            for (Long day : waitTimesByDay.keySet()) {
                curIndex++;
                if (curIndex == targetIndex) {
                    return day;
                }
            }
            // We should never get here
            return null;
        } else {
            return defaultReferenceTime;
        }
    }

    /**
     * Returns 0 for an empty map, which the constructor treats as having no baseline.
     */
    private double calculateHistoricalAverageWaitTime(Map<Long, Double> waitTimesByDay) {
        int count = 0;
        double sum = 0;
        for (double waitTime : waitTimesByDay.values()) {
            sum += waitTime;
            count++;
        }

        return (count > 0 ? sum / count : 0);
    }

    @Override
    public int compareTo(InstanceWaitTimeTrendData other) {
        // Reverse sort order so that larger average change comes first
        return -Double.compare(averagePercentChange, other.averagePercentChange);
    }
}
