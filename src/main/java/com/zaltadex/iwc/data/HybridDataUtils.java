/*
 * Plans which stored granularity of time-series data should serve each part of a requested time
 * interval: one-second detail, or ten-minute, hourly or daily summaries. It works from a DataRange
 * that gives the period each store holds and from a cap, in milliseconds, on how much detail data
 * may be read. The main path runs determineBestGranularity → determineGranularity →
 * processAlignedIntervals → processInterval. From there coverWithDetailedData walks toward finer
 * stores and coverWithSummarizedData toward coarser ones, both through coverRemainingIntervals and
 * the Rules callback, until each piece has a db granularity or is left with null. Results are
 * DataGranularityInterval lists sorted by start, with touching pieces of equal db granularity
 * merged. Other helpers pick ideal and return granularities from duration limits, widen a request
 * to slice boundaries, split an interval into nested slices, and filter or group plans.
 */
package com.zaltadex.iwc.data;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.timeseries.DataGranularityLimit;
import com.zaltadex.iwc.database.DataRange;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.telletix.data.NotImplementedException;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.zaltadex.ignite.common.utils.DateTimeUtils.isInSameTimeSlice;
import static com.zaltadex.ignite.common.utils.DateTimeUtils.roundTime;
import static com.zaltadex.ignite.common.utils.DateTimeUtils.zdtToMillis;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_DAY;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_HOUR;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.ONE_SECOND;
import static com.zaltadex.iwc.database.timeslice.TimeSliceInterval.TEN_MINUTES;

/**
 * Utility class that determines best possible data granularity for given time interval. Usually, {@link TimeSliceInterval#ONE_SECOND}
 * granularity is too much data to return, and summarized data is necessary.
 * <p>
 * The task of this utility class is to provide optimal combination of data granularities in terms of size of returned data and query execution time.
 *
 * <p><b>Editing and adding new data granularities must be done very carefully!</b>
 */

@SuppressWarnings({"UtilityClass"})
public final class HybridDataUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(HybridDataUtils.class);

    // Orders pieces by start only; List.sort is stable, so pieces with equal starts keep their
    // relative order.
    private static final Comparator<DataGranularityInterval> timeOrdering = Comparator.comparing(DataGranularityInterval::getIntervalStart);

    private HybridDataUtils() {
        // utility class
    }

    // Plans one interval and re-plans while the plan reads coarser data than the interval's ideal
    // granularity. Each round runs determineGranularity and takes the coarsest db granularity
    // used. If isLongerThan ranks it above the interval's ideal granularity, it is written back as
    // the new ideal granularity and the interval is planned again. Example: ideal TEN_MINUTES with
    // a plan that reads hourly data means the next round plans with ONE_HOUR.
    // getDatabaseDataIntervals reaches the planner through this method.
    public static List<DataGranularityInterval> determineBestGranularity(final DataGranularityInterval dataGranularityInterval,
                                                                         final DataRange dataRange, final long detailDataLimit) {
        LOGGER.trace("determineBestGranularity(dataGranularityInterval = [{}], dataRange = [{}], detailDataLimit = [{}])",
                dataGranularityInterval, dataRange, detailDataLimit);

        // A missing interval has nothing to plan. A missing data range leaves availability
        // unknown, so the request comes back in a singleton list without this method setting any
        // db granularity.
        if (dataGranularityInterval == null) {
            return Collections.emptyList();
        }
        if (dataRange == null) {
            return Collections.singletonList(dataGranularityInterval);
        }

        List<DataGranularityInterval> plan = new ArrayList<>();
        boolean repeat = true;
        while (repeat) {
            // Every round plans the single original interval again, not the previous plan; only
            // its ideal granularity differs between rounds.
            plan = determineGranularity(Collections.singletonList(dataGranularityInterval), dataRange, detailDataLimit);
            // maxDBGranularity returns ONE_SECOND rather than null when no piece of the plan has a
            // db granularity.
            final TimeSliceInterval timeUnit = maxDBGranularity(plan);
            repeat = (timeUnit != null) && timeUnit.isLongerThan(dataGranularityInterval.getIdealGranularity());
            if (repeat) {
                // The setter is called on the caller's object, and the next determineGranularity
                // call reads the ideal granularity back from it.
                dataGranularityInterval.setIdealGranularity(timeUnit);
            }
        }

        LOGGER.trace("Determined best granularity: {}", plan);
        return plan;
    }

    /**
     * Updates idealGranularity and dbGranularity in each dataGranularityInterval by maximum value available for that interval from combination of caches.
     *
     * @param dataGranularityIntervals List of {@link DataGranularityInterval} that need granularity update
     * @param dataRange                Data range to use
     * @param detailDataLimit          Limit for detail data
     * @return List containing an updated {@link DataGranularityInterval}
     */
    public static List<DataGranularityInterval> determineGranularity(final List<DataGranularityInterval> dataGranularityIntervals,
                                                                     final DataRange dataRange, final long detailDataLimit) {

        LOGGER.trace("determineGranularity(dataGranularityIntervals = [{}], dataRange = [{}], detailDataLimit = [{}])",
                dataGranularityIntervals, dataRange, detailDataLimit);
        // Null or empty input gives an immutable empty list. A null data range returns the input
        // list itself, unplanned.
        if (dataGranularityIntervals == null || dataGranularityIntervals.isEmpty()) {
            return Collections.emptyList();
        }

        if (dataRange == null) {
            return dataGranularityIntervals;
        }

        // Widened once per call, before any lookup, so every store check in the loop below uses
        // the same widened ranges.
        final DataRange updatedDataRange = updateDateRangesByTheirDuration(dataRange);
        final List<DataGranularityInterval> result = new ArrayList<>();

        for (final DataGranularityInterval dataGranularityInterval : dataGranularityIntervals) {
            // Rounds the request inward to whole slices of its ideal granularity; ONE_SECOND
            // requests are used unchanged. If no whole slice fits, the entire call returns an
            // empty list, including for input intervals that were already planned earlier in the
            // loop.
            final DataGranularityInterval alignedInterval = getMainGranularityInterval(dataGranularityInterval.getInterval(), dataGranularityInterval.getIdealGranularity());
            if (alignedInterval == null) {
                return Collections.emptyList();
            }

            // Covers the aligned core in one of two ways: the store of the ideal granularity takes
            // it if it holds the core whole, otherwise processInterval runs its multi-pass search.
            List<DataGranularityInterval> allData = processAlignedIntervals(updatedDataRange, Collections.singletonList(alignedInterval), detailDataLimit);
            // Sorting is needed first because mergeAdjacentWithSameGranularity only joins
            // neighbours whose end and start meet exactly. After the merge, pieces without a db
            // granularity are dropped, so only pieces backed by stored data remain.
            allData.sort(timeOrdering);

            allData = filterEmptyDbIntervals(mergeAdjacentWithSameGranularity(allData));

            // The parts of the original request outside the covered span, before the first covered
            // piece and after the last one, are searched again with coverCuttings. This search is
            // partial and starts one step finer than the ideal granularity.
            if (!allData.isEmpty()) {
                final ZonedDateTime start = allData.get(0).getIntervalStart();
                final ZonedDateTime end = allData.get(allData.size() - 1).getIntervalEnd();
                if (start != null && end != null) {
                    // Example: request 09:40–12:15 at ONE_HOUR with 10:00–12:00 served hourly
                    // leaves 09:40–10:00 and 12:00–12:15. Each of these is tried on ten-minute
                    // data first and then on detail data.
                    final List<DataGranularityInterval> cuttings = coverCuttings(dataGranularityInterval.getIntervalStart(), start,
                            dataGranularityInterval.getIdealGranularity(), updatedDataRange, detailDataLimit);
                    allData.addAll(cuttings);
                    final List<DataGranularityInterval> cuttings2 = coverCuttings(end, dataGranularityInterval.getIntervalEnd(), dataGranularityInterval.getIdealGranularity(), updatedDataRange, detailDataLimit);
                    allData.addAll(cuttings2);
                }
            } else {
                // Empty list was returned, that means cuttings are the same as the original interval
                final List<DataGranularityInterval> cutting3 = coverCuttings(dataGranularityInterval.getIntervalStart(), dataGranularityInterval.getIntervalEnd(), dataGranularityInterval.getIdealGranularity(), updatedDataRange, detailDataLimit);
                allData.addAll(cutting3);
            }

            //Check if maybe nothing was found, if yes, return as is
            if (allData.stream().map(DataGranularityInterval::getDbGranularity).allMatch(Objects::isNull)) {
                // The original object is returned when no store served any part, so a request with
                // no stored data comes back as one piece with null db granularity rather than as
                // fragments.
                result.add(dataGranularityInterval);
            } else {
                result.addAll(allData);
            }
        }

        // Pieces from all input intervals are interleaved at this point, so they are sorted before
        // the final merge of touching pieces with the same granularity.
        result.sort(timeOrdering);
        LOGGER.trace("Determined granularity: {}", result);
        return mergeAdjacentWithSameGranularity(result);
    }

    // Searches a leftover edge of a request for stored data, starting one step finer than its
    // ideal granularity. Partial overlaps are accepted: store slices are shrunk to the store's own
    // unit and detail data is capped at detailDataLimit. An edge whose start equals its end yields
    // an empty list.
    private static List<DataGranularityInterval> coverCuttings(final ZonedDateTime start, final ZonedDateTime end, final TimeSliceInterval idealGranularity,
                                                               final DataRange updatedDataRange, final long detailDataLimit) {
        final DataGranularityInterval cuttingInterval = new DataGranularityInterval(start, end, idealGranularity);
        return coverWithDetailedDataPartially(cuttingInterval, getHigherGranularity(cuttingInterval.getIdealGranularity()), updatedDataRange, detailDataLimit);
    }

    // Tiles startTime..endTime with the coarsest whole slices possible. The largest unit takes the
    // widest aligned middle, and the head and tail left over are split recursively with the next
    // finer units. Example with ONE_SECOND, TEN_MINUTES and ONE_HOUR on 00:05–02:20, with slices
    // on clock hours and tens of minutes: 00:05–00:10 ONE_SECOND, 00:10–01:00 TEN_MINUTES,
    // 01:00–02:00 ONE_HOUR, 02:00–02:20 TEN_MINUTES. A remainder that the finest unit cannot tile
    // is left out unless that unit is ONE_SECOND. The result is unmodifiable.
    public static List<DataGranularityInterval> splitInterval(final ZonedDateTime startTime, final ZonedDateTime endTime,
                                                              final TimeSliceInterval... timeUnits) {
        // Sorts the caller's array in place, finest first, so the last element is the coarsest
        // unit, where the recursion starts. An empty array fails at the index on the next line.
        Arrays.sort(timeUnits, (intervalOne, intervalTwo) -> intervalOne.getIntervalInMillis() < intervalTwo.getIntervalInMillis() ? -1 : 1);

        // Since the array is sorted, only its coarsest unit needs checking; ONE_DAY itself is
        // accepted.
        if (timeUnits[timeUnits.length - 1].getIntervalInMillis() > TimeSliceInterval.ONE_DAY.getIntervalInMillis()) {
            throw new IllegalArgumentException("Granularities longer than one day are not supported!");
        }
        // The start is passed twice so that parseGranularity can tell the request's own start
        // apart from inner split points.
        final List<DataGranularityInterval> list = parseGranularity(startTime, startTime, endTime, timeUnits, timeUnits.length - 1);

        list.sort(timeOrdering);
        return Collections.unmodifiableList(list);
    }

    // Rounds the interval inward to whole slices of timeUnit and wraps it with timeUnit as ideal
    // granularity. Returns null when the rounded interval would be empty or inverted; for example,
    // 10:20–10:50 with ONE_HOUR rounds to 11:00–10:00. ONE_SECOND intervals pass through
    // unchanged, even when empty.
    public static DataGranularityInterval getMainGranularityInterval(final ZonedInterval zonedInterval, final TimeSliceInterval timeUnit) {
        final ZonedInterval interval;
        if (timeUnit == TimeSliceInterval.ONE_SECOND) {
            interval = zonedInterval;
        } else {
            if (timeIntervalIsEmptyOrNegative(roundTime(zonedInterval.getStartTime(), timeUnit.getIntervalInMillis(), true),
                    roundTime(zonedInterval.getEndTime(), timeUnit.getIntervalInMillis(), false))) {
                return null;
            }
            interval = new ZonedInterval(roundTime(zonedInterval.getStartTime(), timeUnit.getIntervalInMillis(), true),
                    roundTime(zonedInterval.getEndTime(), timeUnit.getIntervalInMillis(), false));
        }
        return new DataGranularityInterval(interval, timeUnit);
    }

    /**
     * Determines ideal time granularity from given interval.
     *
     * @param startTime Start of requested time interval
     * @param endTime   End of requested time interval
     * @throws IllegalArgumentException when startTime is after endTime
     */
    public static TimeSliceInterval getIdealGranularity(final ZonedDateTime startTime, final ZonedDateTime endTime,
                                                        final Map<TimeSliceInterval, Long> dataLimits) {

        LOGGER.trace("getIdealGranularity(startTime={}, endTime={}, limits={})", startTime, endTime, dataLimits);

        if (startTime.isAfter(endTime)) {
            throw new IllegalArgumentException("Start time is before end time!");
        }

        final long duration = Duration.between(startTime, endTime).toMillis();
        // Missing limits default to -1, which no duration can meet because the start is not after
        // the end, so a granularity without a limit is never chosen. Checks run finest first in
        // fixed order, so the finest granularity whose limit covers the duration wins. A duration
        // within the ONE_MINUTE limit still yields ONE_SECOND. Example: limits ONE_SECOND 1 h,
        // TEN_MINUTES 1 d and ONE_HOUR 30 d give TEN_MINUTES for a 2 h request, and a 40-day
        // request throws.
        final long allowedDetailedDataDuration = dataLimits.getOrDefault(TimeSliceInterval.ONE_SECOND, -1L);
        final long allowedMinuteDataDuration = dataLimits.getOrDefault(TimeSliceInterval.ONE_MINUTE, -1L);

        if (duration <= allowedDetailedDataDuration || duration <= allowedMinuteDataDuration) {
            return TimeSliceInterval.ONE_SECOND;
        }
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.TEN_MINUTES, -1L)) {
            return TimeSliceInterval.TEN_MINUTES;
        }
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.ONE_HOUR, -1L)) {
            return TimeSliceInterval.ONE_HOUR;
        }
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.ONE_DAY, -1L)) {
            return TimeSliceInterval.ONE_DAY;
        }

        throw new UnsupportedOperationException(String.format("Granularity is not supported for %d millis interval value.", duration));
    }

    /**
     * Sets the return granularity of each interval that has a db granularity. The requested return granularity is used,
     * unless the db granularity is coarser than requested, in which case the db granularity is used.
     *
     * @param dataGranularityIntervals All possible intervals with data
     * @param returnGranularity        Requested output granularity
     */
    public static List<DataGranularityInterval> updateReturnGranularity(final List<DataGranularityInterval> dataGranularityIntervals, final TimeSliceInterval returnGranularity) {

        if (dataGranularityIntervals == null || dataGranularityIntervals.isEmpty()) {
            return Collections.emptyList();
        }

        // Sets the return granularity on each element of the given list and returns that same
        // list; pieces without a db granularity are skipped. Example: requested TEN_MINUTES gives
        // ONE_HOUR for a piece with db ONE_HOUR and TEN_MINUTES for one with db ONE_SECOND.
        // returnGranularity must be non-null once any piece has a db granularity.
        dataGranularityIntervals.forEach(granularityInterval -> {
            final TimeSliceInterval dbGranularity = granularityInterval.getDbGranularity();
            if (dbGranularity == null) {
                return;
            }
            // Database data is coarser than requested, so it is returned in its own granularity
            if (dbGranularity.getIntervalInMillis() > returnGranularity.getIntervalInMillis()) {
                granularityInterval.setReturnGranularity(granularityInterval.getDbGranularity());
            } else {
                granularityInterval.setReturnGranularity(returnGranularity);
            }
        });

        return dataGranularityIntervals;
    }

    /**
     * Determines time granularity for returning data from the duration of given interval and the data limits.
     *
     * @param startTime   Start of requested time interval
     * @param endTime     End of requested time interval
     * @param dataLimits  Map of data limits per granularity
     * @throws IllegalArgumentException when startTime is after endTime
     */
    public static TimeSliceInterval getReturnGranularity(final ZonedDateTime startTime, final ZonedDateTime endTime,
                                                         final Map<TimeSliceInterval, Long> dataLimits) {

        LOGGER.trace("getIdealGranularity(startTime={}, endTime={}, limits={})", startTime, endTime, dataLimits);

        if (startTime.isAfter(endTime)) {
            throw new IllegalArgumentException("Start time is before end time!");
        }

        // Uses the same ladder as getIdealGranularity, except that a duration within the
        // ONE_MINUTE limit yields ONE_MINUTE here. Missing limits default to -1 and never match,
        // and a duration over every limit throws UnsupportedOperationException.
        final long duration = Duration.between(startTime, endTime).toMillis();
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.ONE_SECOND, -1L)) {
            return TimeSliceInterval.ONE_SECOND;
        }
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.ONE_MINUTE, -1L)) {
            return TimeSliceInterval.ONE_MINUTE;
        }
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.TEN_MINUTES, -1L)) {
            return TimeSliceInterval.TEN_MINUTES;
        }
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.ONE_HOUR, -1L)) {
            return TimeSliceInterval.ONE_HOUR;
        }
        if (duration <= dataLimits.getOrDefault(TimeSliceInterval.ONE_DAY, -1L)) {
            return TimeSliceInterval.ONE_DAY;
        }

        throw new UnsupportedOperationException(String.format("Granularity is not supported for %d millis interval value.", duration));
    }

    /**
     * Determines optimal time granularity for returning data based on database intervals and requested granularity.
     *
     * <p>The coarser of the return granularity (see {@link #getReturnGranularity(ZonedDateTime, ZonedDateTime, Map)}) and the coarsest
     * granularity of the database data intervals is used.
     *
     * @param startTime             Start of requested time interval
     * @param endTime               End of requested time interval
     * @param dataRange             Ranges of returned database data
     * @param dataGranularityLimit  Limitations for data granularity
     * @param databaseId            Database identifier
     * @param supportedGranularities Requested granularities that are supported for given data
     * @throws IllegalArgumentException when startTime is after endTime
     */
    public static TimeSliceInterval getResultingReturnGranularity(final ZonedDateTime startTime, final ZonedDateTime endTime,
                                                                  final DataRange dataRange, final DataGranularityLimit dataGranularityLimit,
                                                                  final String databaseId, final TimeSliceInterval... supportedGranularities) {

        LOGGER.trace("getEffectiveReturnGranularity(startTime={}, endTime={}, dataRanges={}, limit={}, dbId={}, supportedGranularities={})",
                startTime, endTime, dataRange, dataGranularityLimit, databaseId, supportedGranularities);

        if (startTime.isAfter(endTime)) {
            throw new IllegalArgumentException("Start time is before end time!");
        }

        // Plans the database reads first, then compares the duration-based return granularity with
        // the coarsest db granularity in that plan, which is ONE_SECOND if there is none. Example:
        // a return granularity of TEN_MINUTES with a plan that reads hourly data gives ONE_HOUR.
        // Both steps throw UnsupportedOperationException when the duration exceeds every relevant
        // limit.
        final List<DataGranularityInterval> allData = getDatabaseDataIntervals(startTime, endTime, dataRange, dataGranularityLimit, databaseId, supportedGranularities);
        final TimeSliceInterval returnGranularity = getReturnGranularity(startTime, endTime, dataGranularityLimit.getLimits(databaseId));
        final TimeSliceInterval timeUnit = maxDBGranularity(allData);
        if (returnGranularity.getIntervalInMillis() > timeUnit.getIntervalInMillis()) {
            return returnGranularity;
        }
        return timeUnit;
    }

    /**
     * List filter. Filters List to contain only objects with DbGranularity set (it's not null)
     *
     * @param enteredList Input list
     * @return Filtered list
     */
    public static List<DataGranularityInterval> filterEmptyDbIntervals(final List<DataGranularityInterval> enteredList) {
        if (enteredList == null || enteredList.isEmpty()) {
            return Collections.emptyList();
        }
        // Null elements are dropped as well. Empty or null input returns an immutable empty list;
        // otherwise a new list is built in input order.
        return enteredList.stream().filter(dgi -> dgi != null && dgi.getDbGranularity() != null).collect(Collectors.toList());
    }

    /**
     * List filter. Filters List to contain only objects with specified DbGranularity
     *
     * @param enteredList Input list
     * @param timeSliceInterval Required db granularity
     * @return Filtered list
     */
    public static List<DataGranularityInterval> filterDBGranularity(final List<DataGranularityInterval> enteredList,
                                                                    final TimeSliceInterval timeSliceInterval) {
        if (enteredList == null || enteredList.isEmpty()) {
            return Collections.emptyList();
        }
        if (timeSliceInterval == null) {
            throw new IllegalArgumentException("TimeUnit cannot be null!");
        }

        // Compares by identity, which is exact for enum constants.
        return enteredList.stream().filter(dgi -> dgi.getDbGranularity() == timeSliceInterval).collect(Collectors.toList());
    }

    // Groups pieces by db granularity and skips pieces that have none. The EnumMap iterates its
    // keys in the enum's declaration order, and each list keeps the input order. Null or empty
    // input gives an immutable empty map.
    public static Map<TimeSliceInterval, List<DataGranularityInterval>> mapByDBGranularity(final List<DataGranularityInterval> dgis) {
        if (dgis == null || dgis.isEmpty()) {
            return Collections.emptyMap();
        }

        final Map<TimeSliceInterval, List<DataGranularityInterval>> map = new EnumMap<>(TimeSliceInterval.class);
        dgis.stream().filter(dgi -> Objects.nonNull(dgi.getDbGranularity())).forEach(dgi -> {
            map.computeIfAbsent(dgi.getDbGranularity(), k -> new ArrayList<>()).add(dgi);
        });
        return map;
    }

    /**
     * Obtains all data intervals for provided start and end time from data source based on hints provided by map and by requested granularities.
     *
     * <p>This is actually prediction where database will get all data from.
     *
     * @param startTime             Start of requested time interval
     * @param endTime               End of requested time interval
     * @param dataRange             Ranges of returned database data
     * @param dataGranularityLimit  Limitations for data granularity
     * @param databaseId            Database identifier
     * @param requestedGranularities Requested granularities that are supported for given data
     */
    public static List<DataGranularityInterval> getDatabaseDataIntervals(final ZonedDateTime startTime, final ZonedDateTime endTime,
                                                                         final DataRange dataRange, final DataGranularityLimit dataGranularityLimit,
                                                                         final String databaseId, final TimeSliceInterval... requestedGranularities) {
        LOGGER.trace("getDatabaseDataIntervals(startTime={}, endTime={}, limit={}", startTime, endTime, dataGranularityLimit);

        // Only limits for granularities at least as long as some requested granularity are passed
        // on, which means those no finer than the finest one requested. Example: requesting
        // TEN_MINUTES and ONE_HOUR drops the ONE_SECOND and ONE_MINUTE limits. An empty
        // requestedGranularities leaves no limits, so getIdealGranularity throws
        // UnsupportedOperationException.
        final TimeSliceInterval idealGranularity =
                getIdealGranularity(startTime, endTime, dataGranularityLimit.getLimits(databaseId).entrySet().stream()
                        .filter(value -> Arrays.stream(requestedGranularities).anyMatch(granularity -> value.getKey().getIntervalInMillis() >= granularity.getIntervalInMillis()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

        // Planning starts from the coarsest requested granularity that is not longer than the
        // ideal one. Example: with ideal ONE_HOUR and ONE_SECOND, TEN_MINUTES and ONE_DAY
        // requested, it starts from TEN_MINUTES.
        Set<TimeSliceInterval> finerGranularities = Arrays.stream(requestedGranularities).filter(x -> x.getIntervalInMillis() <= idealGranularity.getIntervalInMillis())
                .collect(Collectors.toSet());

        if (finerGranularities.isEmpty()) {
            // If no granularities were found, use idealGranularity instead.
            return Collections.singletonList(new DataGranularityInterval(startTime, endTime, idealGranularity));
        }

        // The per-database detail-data-for-rollup limit caps how many milliseconds of one-second
        // data the plan may read.
        return determineBestGranularity(
                new DataGranularityInterval(startTime, endTime, TimeSliceInterval.getLongestTimeSlice(finerGranularities)),
                dataRange, dataGranularityLimit.getDetailDataForRollupLimit(databaseId));
    }

    /**
     * Calculate ideal return data intervals based on database availability.
     *
     * @param interval               Requested interval. This interval is expected to be adjusted
     * @param dataRanges             DataRanges that are available for return
     * @see #getAdjustedInterval(ZonedDateTime, ZonedDateTime, Map)
     */
    public static List<DataGranularityInterval> getIdealDatabaseIntervals(final ZonedInterval interval, final DataRange dataRanges) {

        LOGGER.trace("getIdealDatabaseIntervals(interval={}, dataRanges={})", interval, dataRanges);

        final List<DataGranularityInterval> result = new ArrayList<>();
        // A shared work list: each coverIntervalsByIdealDbData call takes what its store holds and
        // replaces the list's contents with what is still uncovered. Calling the stores coarsest
        // first means finer stores only see what the coarser ones could not serve.
        final List<ZonedInterval> remainingIntervals = new ArrayList<>();

        // Start with the whole requested interval as not yet covered
        remainingIntervals.add(interval);

        // Each range's end is extended by the duration of its granularity
        final DataRange rangesWithUpdatedDurations = updateDateRangesByTheirDuration(dataRanges);

        // Combine all data from different granularities
        result.addAll(coverIntervalsByIdealDbData(remainingIntervals, rangesWithUpdatedDurations.getDailyDataRange(), TimeSliceInterval.ONE_DAY));
        result.addAll(coverIntervalsByIdealDbData(remainingIntervals, rangesWithUpdatedDurations.getHourlyDataRange(), TimeSliceInterval.ONE_HOUR));
        result.addAll(coverIntervalsByIdealDbData(remainingIntervals, rangesWithUpdatedDurations.getTenMinuteDataRange(), TimeSliceInterval.TEN_MINUTES));
        result.addAll(coverIntervalsByIdealDbData(remainingIntervals, rangesWithUpdatedDurations.getDetailDataRange(), TimeSliceInterval.ONE_SECOND));

        // Anything left here is held by no store; it is only logged, not returned, so the result
        // does not always span the whole request.
        if (!remainingIntervals.isEmpty()) {
            LOGGER.debug("Following intervals cannot be covered by database data: {}", remainingIntervals);
        }

        // Pieces arrive grouped by store rather than by time, so they are sorted before touching
        // pieces with the same db granularity are merged.
        result.sort(timeOrdering);
        return mergeAdjacentWithSameGranularity(result);
    }

    /**
     * This method adjusts an interval, so it only covers an ideal amount of data according to the given limits.
     */
    public static ZonedInterval getAdjustedInterval(final ZonedDateTime start, final ZonedDateTime end, final Map<TimeSliceInterval, Long> limits) {
        // With no time unit there is no same-slice rounding and no minimum-length widening.
        return getAdjustedInterval(start, end, limits, null);
    }

    /**
     * This method adjusts an interval, so it only covers an ideal amount of data according to the given limits.
     */
    public static ZonedInterval getAdjustedInterval(final ZonedDateTime start, final ZonedDateTime end,
                                                    final Map<TimeSliceInterval, Long> limits, final TimeSliceInterval timeUnit) {
        final ZonedDateTime adjustedStart, adjustedEnd;
        // Start and end lie in the same time slice, so round them out to that slice
        if (timeUnit != null && isInSameTimeSlice(start, end, timeUnit)) {
            // Example: timeUnit ONE_HOUR with 10:05–10:40 becomes 10:00–11:00, whatever the limits
            // are.
            final long timeUnitMillis = timeUnit.getIntervalInMillis();
            adjustedStart = roundTime(start, timeUnitMillis, false);
            adjustedEnd = roundTime(end, timeUnitMillis, true);
        } else if (limits == null || limits.isEmpty()) {
            // Without limits the interval is kept as given, apart from the UTC conversion at the
            // end.
            adjustedStart = start;
            adjustedEnd = end;
        } else {
            // The request length in milliseconds, compared directly with the limit values, which
            // are used here as millisecond durations.
            final long requestIntervalInMillis = ChronoUnit.MILLIS.between(start, end);

            // 1. Firstly need to determine the best time period.
            final Optional<Map.Entry<TimeSliceInterval, Long>> idealIntervalOptional = getIdealAdjustedInterval(requestIntervalInMillis, limits);

            // Example: limits TEN_MINUTES→6 h and ONE_HOUR→48 h with a request of 10:07–13:52 (3 h
            // 45 min). The smallest limit not below that length is 6 h, so both ends are rounded
            // outward to ten minutes, giving 10:00–14:00. That is within 6 h, so it is returned.
            if (idealIntervalOptional.isPresent()) {
                final Map.Entry<TimeSliceInterval, Long> targetTSInterval = idealIntervalOptional.get();
                final long targetTSIntervalInMillis = targetTSInterval.getKey().getIntervalInMillis();
                // 2. Adjust according to determined interval
                long adjustedStartMillis = zdtToMillis(DateTimeUtils.roundTime(start, targetTSIntervalInMillis, false));
                long adjustedEndMillis = zdtToMillis(DateTimeUtils.roundTime(end, targetTSIntervalInMillis, true));
                long adjustedRequestInterval = adjustedEndMillis - adjustedStartMillis;
                if (timeUnit != null) {
                    // Broaden the interval until it is at least one time unit long
                    final long timeUnitMillis = timeUnit.getIntervalInMillis();
                    // Read once, so every round of the loop compares against the same instant.
                    final long zdtNow = System.currentTimeMillis();
                    // Each round moves the start back by one target slice. If the interval is
                    // still shorter than timeUnit, the end also moves forward one slice, but only
                    // while it stays before the current time. The start moves every round, so the
                    // loop ends even when the end is held back. Example: target TEN_MINUTES,
                    // timeUnit ONE_HOUR and a past 10:00–10:20 grow to 09:50–10:30, then
                    // 09:40–10:30.
                    while (adjustedRequestInterval < timeUnitMillis) {
                        adjustedStartMillis -= targetTSIntervalInMillis;
                        adjustedRequestInterval = adjustedEndMillis - adjustedStartMillis;
                        // We don't need to expand the interval if we've already reached current time. We'll just return the interval, as tight as it is
                        if (adjustedRequestInterval < timeUnitMillis && adjustedEndMillis + targetTSIntervalInMillis < zdtNow) {
                            adjustedEndMillis += targetTSIntervalInMillis;
                            adjustedRequestInterval = adjustedEndMillis - adjustedStartMillis;
                        }
                    }
                }

                // Turned back into date-times in the original zones; UTC is applied only on the
                // final return, after any recursion.
                adjustedStart = DateTimeUtils.zdtFromMillis(adjustedStartMillis, start.getZone());
                adjustedEnd = DateTimeUtils.zdtFromMillis(adjustedEndMillis, end.getZone());

                // The adjusted interval exceeds the limit of the selected granularity, so adjust it again.
                if (adjustedRequestInterval > targetTSInterval.getValue()) {
                    // The recursive call sees a longer duration, so it picks an entry whose limit
                    // covers the new length, which is larger than the current one. If there is
                    // none, it rounds to whole days.
                    return getAdjustedInterval(adjustedStart, adjustedEnd, limits, timeUnit);
                }
            } else {
                // No limit is long enough, so both ends are rounded outward to whole days
                // (86400000 ms is 24 hours).
                adjustedStart = roundTime(start, 86400000L, false);
                adjustedEnd = roundTime(end, 86400000L, true);
            }
        }

        // Just in case, let's return UTC instances
        return new ZonedInterval(adjustedStart.withZoneSameInstant(ZoneOffset.UTC), adjustedEnd.withZoneSameInstant(ZoneOffset.UTC));
    }

    // Sorts a copy by ZonedInterval's natural order, then folds neighbours. Overlapping or
    // touching pieces with the same db granularity become one piece from the earliest start to the
    // latest end. It keeps the ideal, return and db granularity of the run built so far. Unlike
    // mergeAdjacentWithSameGranularity, it sorts by itself and also merges overlaps. Null or empty
    // input gives an immutable empty list, and a single element comes back in a new list.
    public static List<DataGranularityInterval> mergeIntervalsWithSameDbGranularity(final List<DataGranularityInterval> intervals) {
        if (intervals == null || intervals.isEmpty()) {
            return List.of();
        }

        // Working on a copy leaves the caller's list neither sorted nor changed.
        final List<DataGranularityInterval> sortedIntervals = new ArrayList<>(intervals);
        if (intervals.size() == 1) {
            return sortedIntervals;
        }

        final List<DataGranularityInterval> merged = new ArrayList<>();

        final int intervalsSize = sortedIntervals.size();
        DataGranularityInterval interim = null;
        sortedIntervals.sort(Comparator.comparing(DataGranularityInterval::getInterval));

        // interim holds the run being built. It is added when a neighbour cannot join it or when
        // the last element is reached, so each run is added once.
        for (int i = 0; i < intervalsSize; i++) {
            final DataGranularityInterval next = sortedIntervals.get(i);
            if (i == 0) {
                interim = next;
            } else {
                final Optional<DataGranularityInterval> mergeResultOptional = mergeIntervalsWithSameDbGranularity(interim, next);
                if (mergeResultOptional.isPresent()) {
                    interim = mergeResultOptional.get();
                    if (i == intervalsSize - 1) {
                        merged.add(interim);
                    }
                } else {
                    merged.add(interim);
                    interim = next;
                    if (i == intervalsSize - 1) {
                        merged.add(interim);
                    }
                }
            }
        }
        return merged;
    }

    /**
     * Tries to merge 2 intervals.
     *
     * @param one Interval number one
     * @param two Interval number two
     * @return Optional with an interval result, if it's possible to merge both intervals. If not, an empty optional.
     */
    private static Optional<DataGranularityInterval> mergeIntervalsWithSameDbGranularity(final DataGranularityInterval one, final DataGranularityInterval two) {
        if (one == null || two == null) {
            return Optional.empty();
        }
        // Pieces merge only when their db granularities are the same constant, with two nulls
        // counting as the same.
        if (one.getDbGranularity() != two.getDbGranularity()) {
            return Optional.empty();
        }
        final ZonedInterval oneInterval = one.getInterval();
        final ZonedInterval twoInterval = two.getInterval();
        if (oneInterval.overlaps(twoInterval) || oneInterval.isAdjacent(twoInterval)) {
            // Determine merge intersection
            final ZonedDateTime start, end;
            // Taking the earlier start and the later end makes overlapping pieces merge into their
            // union.
            if (one.getIntervalStart().isAfter(two.getIntervalStart())) {
                start = two.getIntervalStart();
            } else {
                start = one.getIntervalStart();
            }
            if (one.getIntervalEnd().isBefore(two.getIntervalEnd())) {
                end = two.getIntervalEnd();
            } else {
                end = one.getIntervalEnd();
            }
            // Ideal, return and db granularity all come from one, so argument order matters when
            // those values differ.
            final DataGranularityInterval interval = new DataGranularityInterval(start, end, one.getIdealGranularity());
            interval.setReturnGranularity(one.getReturnGranularity());
            interval.setDbGranularity(one.getDbGranularity());
            return Optional.of(interval);
        }
        return Optional.empty();
    }

    /**
     * Finds the limit entry with the smallest limit that still covers the requested period.
     *
     * @param durationMillis Requested period in millis
     * @param limits         The limits map
     * @return An map entry with the nearest time interval and it's size for data chunks, if it's possible to calculate
     * @see #getAdjustedInterval(ZonedDateTime, ZonedDateTime, Map)
     */
    private static Optional<Map.Entry<TimeSliceInterval, Long>> getIdealAdjustedInterval(final long durationMillis, final Map<TimeSliceInterval, Long> limits) {
        if (limits != null && !limits.isEmpty()) {
            // Example: with limits TEN_MINUTES→6 h, ONE_HOUR→48 h and ONE_DAY→365 d, a 3 h request
            // picks TEN_MINUTES and a 72 h request picks ONE_DAY. Anything over 365 d gives an
            // empty Optional. A limit equal to the duration qualifies.
            return limits.entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getValue))
                    .filter(entry -> entry.getValue() >= durationMillis)
                    .findFirst();
        }
        return Optional.empty();
    }

    // Takes from each remaining interval the whole timeUnit slices held by the store range dbData
    // and returns them as pieces with that granularity. remainingInputIntervals is rewritten with
    // the non-empty leftovers: intervals shorter than one slice, the unaligned edges, and aligned
    // parts outside dbData. A store marked NO_DATA leaves the list untouched.
    private static List<DataGranularityInterval> coverIntervalsByIdealDbData(final List<ZonedInterval> remainingInputIntervals, final ZonedInterval dbData, final TimeSliceInterval timeUnit) {
        if (DataRange.NO_DATA.equals(dbData)) {
            return Collections.emptyList();
        }
        final List<DataGranularityInterval> result = new ArrayList<>();
        final List<ZonedInterval> remainingIntervals = new ArrayList<>();

        for (final ZonedInterval interval : remainingInputIntervals) {
            // If interval is smaller than granularity, there won't be any data covered, so it's easiest to just skip this
            if (interval.getDurationMillis() < timeUnit.getIntervalInMillis()) {
                remainingIntervals.add(interval);
                continue;
            }

            // Align interval to granularity. Align means to strip interval from
            // first and last time units during requested period.
            final ZonedInterval alignedInterval = new ZonedInterval(roundTime(interval.getStartTime(), timeUnit.getIntervalInMillis(), true),
                    roundTime(interval.getEndTime(), timeUnit.getIntervalInMillis(), false));

            // Aligned interval can be empty, then the whole interval remains
            if (alignedInterval.isEmpty()) {
                remainingIntervals.add(interval);
                continue;
            }

            // When removing that aligned interval, there will be fragments remaining.
            remainingIntervals.addAll(interval.minusIntersection(alignedInterval));

            // Align data to interval.
            final Optional<ZonedInterval> finalIntervalOptional = alignedInterval.intersection(dbData);
            if (finalIntervalOptional.isPresent()) {
                // Example with ONE_HOUR, hourly data 08:00–11:00 and a remaining interval
                // 07:30–12:15. The aligned part is 08:00–12:00, and the piece is 08:00–11:00.
                // Leftovers are 07:30–08:00 and 12:00–12:15 from the edges, plus 11:00–12:00 from
                // outside the data. timeUnit is used as both ideal and db granularity.
                result.add(new DataGranularityInterval(finalIntervalOptional.get(), timeUnit).setDbGranularity(timeUnit));

                final ZonedInterval finalInterval = finalIntervalOptional.get();
                // This checks if the interval found in DB is not the same as the one aligned to a slice.
                if (!finalInterval.equals(alignedInterval)) {
                    // Remove the processed interval from the "alignedInterval" to see if there are things left that can be added to processing pool
                    remainingIntervals.addAll(alignedInterval.minusIntersection(dbData));
                }
            } else {
                remainingIntervals.add(alignedInterval);
            }
        }
        // Final intervals for continuing recursive search. Need to trim the empty ones.
        remainingInputIntervals.clear();
        // Rewrites the caller's list so the next, finer store sees only what is still uncovered;
        // empty fragments are dropped here.
        remainingIntervals.stream().filter(interval -> !interval.isEmpty()).collect(Collectors.toCollection(() -> remainingInputIntervals));
        return result;
    }

    // The recursive step of splitInterval. At unitIndex it takes the widest whole-slice span of
    // that unit, then recurses on the left and right leftovers with the next finer unit. If no
    // whole slice fits, it retries the whole span one unit finer. Recursion ends when the units
    // run out (unitIndex below zero) or the span is empty or inverted.
    private static List<DataGranularityInterval> parseGranularity(final ZonedDateTime originInit, final ZonedDateTime startTime, final ZonedDateTime endTime,
                                                                  final TimeSliceInterval[] timeUnits, final int unitIndex) {

        if (unitIndex < 0 || timeIntervalIsEmptyOrNegative(startTime, endTime)) {
            return Collections.emptyList();
        }
        final List<DataGranularityInterval> list = new ArrayList<>();
        final ZonedDateTime newStart, newEnd;
        if (timeUnits[unitIndex] == TimeSliceInterval.ONE_SECOND) {
            newStart = startTime;
            newEnd = endTime;
        } else {
            // The original start is rounded differently from the inner split points
            newStart = roundTime(startTime, timeUnits[unitIndex].getIntervalInMillis(), startTime.isEqual(originInit));
            // Ends are always rounded with false, the flag this file uses when shrinking an end
            // inward.
            newEnd = roundTime(endTime, timeUnits[unitIndex].getIntervalInMillis(), false);
        }
        if (!timeIntervalIsEmptyOrNegative(newStart, newEnd)) {
            list.add(new DataGranularityInterval(newStart, newEnd, timeUnits[unitIndex]));
            final List<DataGranularityInterval> left = parseGranularity(originInit, startTime, newStart, timeUnits, unitIndex - 1);
            final List<DataGranularityInterval> right = parseGranularity(originInit, newEnd, endTime, timeUnits, unitIndex - 1);
            list.addAll(left);
            list.addAll(right);
        } else {
            list.addAll(parseGranularity(originInit, startTime, endTime, timeUnits, unitIndex - 1));
        }
        return list;
    }

    // Counts a zero-length span as empty, so both callers skip zero-length spans as well as
    // inverted ones.
    private static boolean timeIntervalIsEmptyOrNegative(final ZonedDateTime newStart, final ZonedDateTime newEnd) {
        return newStart.isEqual(newEnd) || newStart.isAfter(newEnd);
    }

    /**
     * Process intervals within dataRange to find database data for each of it.
     *
     * @param dataRanges         DataRanges that are available for return
     * @param alignedIntervals   Intervals aligned to their ideal granularity
     * @param detailDataForRolledUpLimit Limit for detail data in millis.
     * @see #getMainGranularityInterval(ZonedInterval, TimeSliceInterval)
     */
    private static List<DataGranularityInterval> processAlignedIntervals(final DataRange dataRanges,
                                                                         final List<DataGranularityInterval> alignedIntervals,
                                                                         final long detailDataForRolledUpLimit) {
        final List<DataGranularityInterval> result = new ArrayList<>();

        for (DataGranularityInterval dataInterval : alignedIntervals) {
            ZonedInterval zonedInterval = dataInterval.getInterval();

            // The piece cannot hold one whole slice, so it is added with its db granularity set to
            // null and no store is consulted.
            if (zonedInterval.getDuration().toMillis() < dataInterval.getIdealGranularity().getIntervalInMillis()) {
                // The interval is smaller, than the granularity, so there won't be any data here.
                // No need to process it at all.
                result.add(dataInterval.setDbGranularity(null));
                continue;
            }

            // Fast path: if the store for the ideal granularity holds the whole piece, a new
            // DataGranularityInterval built from it is marked with that granularity. ONE_SECOND
            // also needs the piece to fit the detail limit. Otherwise processInterval searches the
            // other stores. Any other ideal granularity, such as ONE_MINUTE, throws
            // NotImplementedException.
            switch (dataInterval.getIdealGranularity()) {
                case ONE_SECOND:
                    if (zonedInterval.getDuration().toMillis() <= detailDataForRolledUpLimit && dataRanges.getDetailDataRange().isSuperintervalTo(zonedInterval)) {
                        result.add(new DataGranularityInterval(dataInterval).setDbGranularity(TimeSliceInterval.ONE_SECOND));
                    } else {
                        result.addAll(processInterval(dataInterval, dataRanges, detailDataForRolledUpLimit));
                    }
                    break;
                case TEN_MINUTES:
                    if (dataRanges.getTenMinuteDataRange().isSuperintervalTo(zonedInterval)) {
                        result.add(new DataGranularityInterval(dataInterval).setDbGranularity(TimeSliceInterval.TEN_MINUTES));
                    } else {
                        result.addAll(processInterval(dataInterval, dataRanges, detailDataForRolledUpLimit));
                    }
                    break;
                case ONE_HOUR:
                    if (dataRanges.getHourlyDataRange().isSuperintervalTo(zonedInterval)) {
                        result.add(new DataGranularityInterval(dataInterval).setDbGranularity(TimeSliceInterval.ONE_HOUR));
                    } else {
                        result.addAll(processInterval(dataInterval, dataRanges, detailDataForRolledUpLimit));
                    }
                    break;
                case ONE_DAY:
                    if (dataRanges.getDailyDataRange().isSuperintervalTo(zonedInterval)) {
                        result.add(new DataGranularityInterval(dataInterval).setDbGranularity(TimeSliceInterval.ONE_DAY));
                    } else {
                        result.addAll(processInterval(dataInterval, dataRanges, detailDataForRolledUpLimit));
                    }
                    break;
                default:
                    throw new NotImplementedException(String.format("Data granularity '%s' is not implemented.", dataInterval.getIdealGranularity()));
            }
        }

        return result;
    }

    // A single pass over a list already sorted by start. It joins runs of pieces whose end equals
    // the next start exactly and whose db granularity is the same, with two nulls counting as the
    // same; overlapping pieces are not joined. Null, empty and one-element lists are returned as
    // they came. Example: 08:00–09:00 and 09:00–10:00, both ONE_HOUR, become 08:00–10:00.
    private static List<DataGranularityInterval> mergeAdjacentWithSameGranularity(final List<DataGranularityInterval> intervals) {
        if (intervals == null || intervals.isEmpty() || intervals.size() == 1) {
            return intervals;
        }

        final List<DataGranularityInterval> merged = new ArrayList<>(intervals.size());
        DataGranularityInterval first = intervals.get(0);
        DataGranularityInterval second = first;
        boolean isAdjacentWithSameDbGranularityBool = false;
        for (int i = 1; i < intervals.size(); i++) {
            second = intervals.get(i);
            isAdjacentWithSameDbGranularityBool = isAdjacentWithSameDBGranularity(first, second);
            if (isAdjacentWithSameDbGranularityBool) {
                first = mergeGranularityIntervals(first, second);
            } else {
                merged.add(first);
                first = second;
            }
        }

        // When the last pair was not merged, first had already been set to second, so either
        // branch adds the last pending run.
        merged.add(isAdjacentWithSameDbGranularityBool ? first : second);

        return merged;
    }

    // The merged piece spans from first's start to second's end and takes first's db granularity.
    // Its ideal granularity is whichever of the two isLongerThan ranks higher, or second's when
    // first has none. The return granularity is not carried over.
    private static DataGranularityInterval mergeGranularityIntervals(final DataGranularityInterval first, final DataGranularityInterval second) {
        final TimeSliceInterval idealGranularity;
        if (first.getIdealGranularity() == null) {
            idealGranularity = second.getIdealGranularity();
        } else {
            idealGranularity = first.getIdealGranularity().isLongerThan(second.getIdealGranularity()) ? first.getIdealGranularity() : second.getIdealGranularity();
        }
        return new DataGranularityInterval(first.getIntervalStart(), second.getIntervalEnd(), idealGranularity).setDbGranularity(first.getDbGranularity());
    }

    // Requires the end and start instants to be exactly equal; a gap or an overlap of any length
    // prevents merging.
    private static boolean isAdjacentWithSameDBGranularity(final DataGranularityInterval one, final DataGranularityInterval two) {
        return one.getIntervalEnd().isEqual(two.getIntervalStart()) && one.getDbGranularity() == two.getDbGranularity();
    }

    // Builds the ranges the planners use: the daily, hourly and ten-minute ends are each pushed
    // out by one slice of their own length, and the detail range is kept. Example: daily data
    // ending at midnight of day N counts as ending at midnight of day N+1, and hourly data ending
    // 10:00 counts as ending 11:00.
    private static DataRange updateDateRangesByTheirDuration(final DataRange dataRanges) {
        final DataRange updatedDataRange = new DataRange(dataRanges.getDatabaseId(),
                extendEndTime(dataRanges.getDailyDataRange(), Duration.ofDays(1)),
                extendEndTime(dataRanges.getHourlyDataRange(), Duration.ofHours(1)),
                extendEndTime(dataRanges.getTenMinuteDataRange(), Duration.ofMinutes(10)),
                dataRanges.getDetailDataRange());
        return updatedDataRange;
    }

    // The NO_DATA marker is returned unchanged so that later equality checks against
    // DataRange.NO_DATA still recognise it.
    private static ZonedInterval extendEndTime(final ZonedInterval interval, final TemporalAmount amountToAdd) {
        if (interval.equals(DataRange.NO_DATA)) {
            return interval;
        }
        return new ZonedInterval(interval.getStartTime(), interval.getEndTime().plus(amountToAdd));
    }

    // Shrinks inward to whole slices of timeUnit; ONE_SECOND leaves the interval unchanged.
    // Returns null only when the rounded start passes the rounded end, while equal ends give a
    // zero-length interval. Examples with ONE_HOUR: 09:40–12:15 becomes 10:00–12:00, 10:20–10:50
    // gives null, and 10:20–11:40 gives 11:00–11:00.
    private static ZonedInterval shrinkToTimeUnit(final ZonedInterval zonedInterval, final TimeSliceInterval timeUnit) {
        LOGGER.trace("shrinkToTimeUnit(zonedInterval = [{}], timeUnit = [{}])", zonedInterval, timeUnit);

        final ZonedDateTime start, end;
        if (timeUnit == TimeSliceInterval.ONE_SECOND) {
            start = zonedInterval.getStartTime();
            end = zonedInterval.getEndTime();
        } else {
            start = roundTime(zonedInterval.getStartTime(), timeUnit.getIntervalInMillis(), true);
            end = roundTime(zonedInterval.getEndTime(), timeUnit.getIntervalInMillis(), false);
        }

        if (start.isAfter(end)) {
            return null;
        }
        return new ZonedInterval(start, end);
    }

    // Splits a piece into an unaligned head, a core of whole timeUnit slices and an unaligned
    // tail. The head and tail get the next finer granularity after the piece's own ideal
    // granularity, and the core keeps that ideal granularity. Example for a ONE_HOUR piece
    // 09:40–12:15: 09:40–10:00 TEN_MINUTES, 10:00–12:00 ONE_HOUR, 12:00–12:15 TEN_MINUTES. Null
    // input or a shrink result of null gives an empty list, and a zero-length core is left out.
    private static List<DataGranularityInterval> alignInterval(final DataGranularityInterval dataGranularityInterval, final TimeSliceInterval timeUnit) {
        LOGGER.trace("alignInterval(intervals = [{}])", dataGranularityInterval);

        final List<DataGranularityInterval> intervals = new ArrayList<>();
        if (dataGranularityInterval == null) {
            return intervals;
        }

        ZonedInterval alignedInterval = shrinkToTimeUnit(dataGranularityInterval.getInterval(), timeUnit);
        if (alignedInterval == null) {
            // The interval cannot be shrunk to whole time units
            return intervals;
        }

        // Add the first part of the interval
        if (alignedInterval.getStartTime().isAfter(dataGranularityInterval.getIntervalStart())) {
            intervals.add(new DataGranularityInterval(dataGranularityInterval.getIntervalStart(), alignedInterval.getStartTime(), getHigherGranularity(dataGranularityInterval.getIdealGranularity())));
        }

        if (!alignedInterval.isEmpty()) {
            intervals.add(new DataGranularityInterval(alignedInterval, dataGranularityInterval.getIdealGranularity()));
        }

        // Add the end part of the interval
        if (alignedInterval.getEndTime().isBefore(dataGranularityInterval.getIntervalEnd())) {
            intervals.add(new DataGranularityInterval(alignedInterval.getEndTime(), dataGranularityInterval.getIntervalEnd(), getHigherGranularity(dataGranularityInterval.getIdealGranularity())));
        }

        return intervals;
    }

    // Runs three passes over one piece. The first searches toward finer stores from its ideal
    // granularity, the second sends what is still uncovered toward coarser stores, and the third
    // gives the remainder one more finer-ward search. Pieces that already have a db granularity
    // pass through the later passes as they are.
    private static List<DataGranularityInterval> processInterval(final DataGranularityInterval dataGranularityInterval,
                                                                 final DataRange dataRanges,
                                                                 final long detailDataLimit) {
        LOGGER.trace("processInterval(interval = [{}], dataRange = [{}], detailDataLimit = [{}])", dataGranularityInterval, dataRanges, detailDataLimit);

        if (dataGranularityInterval == null) {
            return Collections.emptyList();
        }

        final List<DataGranularityInterval> allDetailData = new ArrayList<>();
        // First pass: cover with detailed data, starting with the ideal granularity of the interval
        final List<DataGranularityInterval> firstPass = coverWithDetailedData(dataGranularityInterval, dataGranularityInterval.getIdealGranularity(), dataRanges, detailDataLimit);

        final List<DataGranularityInterval> secondPass = new ArrayList<>();
        // Second pass: cover what is still uncovered with summarized data
        for (final DataGranularityInterval secondPassDgi : firstPass) {
            if (secondPassDgi.getDbGranularity() == null) {
                secondPass.addAll(coverWithSummarizedData(secondPassDgi, secondPassDgi.getIdealGranularity(), dataRanges, detailDataLimit, false));
            } else {
                secondPass.add(secondPassDgi);
            }
        }

        // Third pass: cover what is still uncovered with detailed data again
        for (final DataGranularityInterval thirdPassDgi : secondPass) {
            if (thirdPassDgi.getDbGranularity() == null) {
                allDetailData.addAll(coverWithDetailedData(thirdPassDgi, thirdPassDgi.getIdealGranularity(), dataRanges, detailDataLimit));
            } else {
                allDetailData.add(thirdPassDgi);
            }
        }

        return allDetailData;
    }

    // Full search: an overlap with a store must span at least one slice of the piece's ideal
    // granularity and is shrunk to that granularity.
    private static List<DataGranularityInterval> coverWithDetailedData(final DataGranularityInterval interval, final TimeSliceInterval actualGranularity, final DataRange dataRanges, final long detailDataLimit) {
        LOGGER.trace("coverWithDetailedData(granularityInterval = [{}], actualGranularity = [{}], dataRange = [{}], detailDataLimit = [{}])",
                interval, actualGranularity, dataRanges, detailDataLimit);

        return coverWithDetailedData(interval, actualGranularity, dataRanges, detailDataLimit, false);
    }

    // Partial search, used for request edges: any overlap with a store counts and is shrunk to
    // that store's own unit, and detail data is cut to detailDataLimit.
    private static List<DataGranularityInterval> coverWithDetailedDataPartially(final DataGranularityInterval interval, final TimeSliceInterval actualGranularity,
                                                                                final DataRange dataRanges, final long detailDataLimit) {
        LOGGER.trace("coverWithDetailedDataPartially(granularityInterval = [{}], actualGranularity = [{}], dataRange = [{}], detailDataLimit = [{}])",
                interval, actualGranularity, dataRanges, detailDataLimit);

        return coverWithDetailedData(interval, actualGranularity, dataRanges, detailDataLimit, true);
    }

    // Searches from actualGranularity toward finer stores along
    // ONE_DAY→ONE_HOUR→TEN_MINUTES→ONE_SECOND. Each step takes what its store holds and passes the
    // rest down one step; the one-second step has no further step. When a store holds nothing, the
    // whole piece moves down. A zero-length piece yields an empty list, and any other granularity,
    // such as ONE_MINUTE, yields one piece without a db granularity.
    private static List<DataGranularityInterval> coverWithDetailedData(final DataGranularityInterval interval, final TimeSliceInterval actualGranularity, final DataRange dataRanges, final long detailDataLimit, final boolean fetchPartially) {
        if (interval.getIntervalStart().isEqual(interval.getIntervalEnd())) {
            return Collections.emptyList();
        }
        final List<DataGranularityInterval> result = new ArrayList<>();

        switch (actualGranularity) {
            case ONE_SECOND:
                if (fetchPartially) {
                    coverWithSecondsDataPartially(interval, result, dataRanges, detailDataLimit);
                } else {
                    coverWithSecondsData(interval, result, dataRanges, detailDataLimit);
                }
                break;
            case TEN_MINUTES:
                result.addAll(coverRemainingIntervals(
                        dataRanges.getTenMinuteDataRange(),
                        interval,
                        coverWithTenMinutesData(interval, dataRanges, fetchPartially),
                        TEN_MINUTES,
                        ONE_SECOND, HybridDataUtils::coverWithDetailedData, dataRanges, detailDataLimit, fetchPartially));
                break;
            case ONE_HOUR:
                result.addAll(coverRemainingIntervals(
                        dataRanges.getHourlyDataRange(),
                        interval,
                        coverWithHourlyData(interval, dataRanges, fetchPartially),
                        ONE_HOUR,
                        TEN_MINUTES, HybridDataUtils::coverWithDetailedData, dataRanges, detailDataLimit, fetchPartially));
                break;
            case ONE_DAY:
                result.addAll(coverRemainingIntervals(
                        dataRanges.getDailyDataRange(),
                        interval,
                        coverWithDailyData(interval, dataRanges, fetchPartially),
                        ONE_DAY,
                        ONE_HOUR, HybridDataUtils::coverWithDetailedData, dataRanges, detailDataLimit, fetchPartially));
                break;
            default:
                result.add(new DataGranularityInterval(interval).setDbGranularity(null));
        }

        return result;
    }

    // Full one-second cover. A piece longer than detailDataLimit is added with its db granularity
    // set to null. A piece the detail store holds whole is added as a ONE_SECOND piece. Otherwise
    // the overlap with the detail store is taken if it spans one slice of the piece's ideal
    // granularity, shrunk to that granularity, and the rest is returned uncovered.
    private static void coverWithSecondsData(final DataGranularityInterval interval,
                                             final List<DataGranularityInterval> result, final DataRange dataRanges,
                                             final long detailDataLimit) {
        LOGGER.trace("coverWithSecondsData(granularityInterval = [{}], result = [{}], dataRange = [{}], detailDataLimit = [{}])",
                interval, result, dataRanges, detailDataLimit);

        if (interval.getInterval().getDuration().toMillis() > detailDataLimit) {
            // The interval is too long for detail data, leave it uncovered.
            result.add(interval.setDbGranularity(null));
        } else if (dataRanges.getDetailDataRange().isSuperintervalTo(interval.getInterval())) {
            result.add(new DataGranularityInterval(interval).setDbGranularity(ONE_SECOND));
        } else {
            final DataGranularityInterval covered = coverWithDetailData(interval, dataRanges);
            result.addAll(getUncoveredIntervals(interval, covered));
        }
    }

    // Partial one-second cover. The whole piece is taken only when the detail store holds it and
    // it fits detailDataLimit. Otherwise the overlap is cut to its first detailDataLimit
    // milliseconds and the rest is returned uncovered. Example: piece 12:00–13:00, detail data
    // from 12:30 and a 10-minute limit give a covered 12:30–12:40 and an uncovered 12:00–12:30 and
    // 12:40–13:00.
    private static void coverWithSecondsDataPartially(final DataGranularityInterval interval,
                                                      final List<DataGranularityInterval> result, final DataRange dataRanges,
                                                      final long detailDataLimit) {
        LOGGER.trace("coverWithSecondsDataPartially(granularityInterval = [{}], result = [{}], dataRange = [{}], detailDataLimit = [{}])",
                interval, result, dataRanges, detailDataLimit);

        if (dataRanges.getDetailDataRange().isSuperintervalTo(interval.getInterval()) && interval.getInterval().getDuration().toMillis() <= detailDataLimit) {
            result.add(new DataGranularityInterval(interval).setDbGranularity(ONE_SECOND));
        } else {
            final DataGranularityInterval covered = coverWithDetailData(interval, dataRanges, detailDataLimit);
            result.addAll(getUncoveredIntervals(interval, covered));
        }
    }

    // Returns the covered piece, then the fragments of the original outside it, each with the
    // original's ideal granularity and no db granularity. When nothing was covered, the original
    // is returned with its db granularity set to null.
    private static List<DataGranularityInterval> getUncoveredIntervals(final DataGranularityInterval interval, final DataGranularityInterval covered) {
        final List<DataGranularityInterval> list = new ArrayList<>();
        if (covered != null) {
            list.add(covered);
            remainingInterval(interval.getInterval(), covered.getInterval()).forEach(remainingInterval -> list.add(new DataGranularityInterval(remainingInterval, interval.getIdealGranularity()).setDbGranularity(null)));
        } else {
            // No data found. Just add that interval as-is.
            list.add(interval.setDbGranularity(null));
        }
        return list;
    }

    // Searches from actualGranularity toward coarser stores along
    // ONE_SECOND→TEN_MINUTES→ONE_HOUR→ONE_DAY, where ONE_DAY is the last step. Each step takes
    // what its store holds and passes the leftovers up one step. The piece is first split by
    // alignInterval, and parts shorter than one slice of actualGranularity are returned uncovered.
    // The signature matches Rules, so coverRemainingIntervals can call it, but fetchPartially true
    // throws.
    private static List<DataGranularityInterval> coverWithSummarizedData(final DataGranularityInterval interval, final TimeSliceInterval actualGranularity, final DataRange dataRanges, final long detailDataLimit, final boolean fetchPartially) {
        LOGGER.trace("coverWithSummarizedData(granularityInterval = [{}], actualGranularity = [{}], dataRange = [{}], detailDataLimit = [{}])",
                interval, actualGranularity, dataRanges, detailDataLimit);

        if (fetchPartially) {
            throw new UnsupportedOperationException("Partially covering with summarized data is not supported.");
        }
        if (interval.getIntervalStart().isEqual(interval.getIntervalEnd())) {
            return Collections.emptyList();
        }
        final List<DataGranularityInterval> result = new ArrayList<>();
        // Example: a 40-minute piece at ONE_HOUR is returned uncovered at once.
        if (interval.getInterval().getDuration().toMillis() < actualGranularity.getIntervalInMillis()) {
            result.add(interval.setDbGranularity(null));
        } else {
            // alignInterval gives the head, core and tail in that order, and each part is searched
            // separately below.
            final List<DataGranularityInterval> alignedIntervals = alignInterval(interval, actualGranularity);

            for (final DataGranularityInterval alignedInterval : alignedIntervals) {
                if (alignedInterval.getInterval().getDuration().toMillis() < actualGranularity.getIntervalInMillis()) {
                    result.add(alignedInterval.setDbGranularity(null));
                    continue;
                }
                final DataRange updatedDataRanges = dataRanges;
                final ZonedInterval intervalToTry = alignedInterval.getInterval();

                switch (actualGranularity) {
                    // One-second data is tried only when the part fits detailDataLimit, and its
                    // leftovers then go on to TEN_MINUTES.
                    case ONE_SECOND:
                        // Try reading data from second cache
                        if (intervalToTry.getDuration().toMillis() <= detailDataLimit) {
                            final DataGranularityInterval coveredDetailed = coverWithDetailData(alignedInterval, updatedDataRanges);
                            result.addAll(coverRemainingIntervals(updatedDataRanges.getDetailDataRange(), alignedInterval,
                                    coveredDetailed, ONE_SECOND, TEN_MINUTES, HybridDataUtils::coverWithSummarizedData, updatedDataRanges, detailDataLimit, false));
                            break;
                        }
                        // Too long for detail data, fall back to ten minutes data
                    case TEN_MINUTES:
                        final DataGranularityInterval coveredTenMinutes = coverWithTenMinutesData(alignedInterval, updatedDataRanges, false);
                        result.addAll(coverRemainingIntervals(updatedDataRanges.getTenMinuteDataRange(), alignedInterval, coveredTenMinutes, TEN_MINUTES, ONE_HOUR, HybridDataUtils::coverWithSummarizedData, updatedDataRanges, detailDataLimit, false));
                        break;
                    case ONE_HOUR:
                        final DataGranularityInterval coveredHourly = coverWithHourlyData(alignedInterval, updatedDataRanges, false);
                        result.addAll(coverRemainingIntervals(updatedDataRanges.getHourlyDataRange(), alignedInterval, coveredHourly, ONE_HOUR, ONE_DAY, HybridDataUtils::coverWithSummarizedData, updatedDataRanges, detailDataLimit, false));
                        break;
                    case ONE_DAY:
                        // Daily data is the coarsest store, so no further step follows.
                        coverWithDayData(alignedInterval, result, intervalToTry, updatedDataRanges);
                        break;
                    default:
                        throw new NotImplementedException(String.format("Granularity %s is not implemented!", actualGranularity.name()));
                }
            }
        }

        // Joins touching pieces of equal db granularity in the order they were produced.
        return mergeAdjacentWithSameGranularity(result);
    }

    // If the daily store holds subinterval whole, adds a ONE_DAY piece built from interval.
    // Otherwise it adds the daily overlap, provided it spans one slice of the piece's ideal
    // granularity, shrunk to whole slices of it. If there is no such overlap, interval is added
    // with its db granularity set to null.
    private static void coverWithDayData(final DataGranularityInterval interval,
                                         final List<DataGranularityInterval> result, final ZonedInterval subinterval,
                                         final DataRange dataRanges) {
        LOGGER.trace("coverWithDayData(granularityInterval = [{}], result = [{}], interval = [{}], dataRange = [{}])",
                interval, result, subinterval, dataRanges);

        if (dataRanges.getDailyDataRange().isSuperintervalTo(subinterval)) {
            result.add(new DataGranularityInterval(interval).setDbGranularity(ONE_DAY));
        } else {
            final DataGranularityInterval daily = coverWithDailyData(interval, dataRanges, false);
            if (daily != null) {
                result.add(daily);
            } else {
                result.add(interval.setDbGranularity(null));
            }
        }
    }

    // The step both searches share. It adds what the current store covered, then runs rules on
    // each fragment of the piece outside it, at nextGranularity. When nothing was covered, rules
    // runs on the whole piece. rules is coverWithDetailedData or coverWithSummarizedData, which
    // sets the direction. Fragments keep the piece's ideal granularity. A zero-length piece gives
    // an empty list, and a null nextGranularity returns only the covered piece.
    private static List<DataGranularityInterval> coverRemainingIntervals(final ZonedInterval dbData,
                                                                         final DataGranularityInterval granularityInterval,
                                                                         final DataGranularityInterval covered,
                                                                         final TimeSliceInterval actualGranularity,
                                                                         final TimeSliceInterval nextGranularity,
                                                                         final Rules rules,
                                                                         final DataRange dataRanges,
                                                                         final long detailDataLimit,
                                                                         final boolean fetchPartially) {
        LOGGER.trace("coverRemainingIntervals(dbData = [{}], granularityInterval = [{}], coveredInterval = [{}], actualGranularity = [{}], "
                        + "nextGranularity = [{}], rules = [{}], dataRange = [{}], detailDataLimit = [{}])",
                dbData, granularityInterval, covered, actualGranularity, nextGranularity, rules, dataRanges, detailDataLimit);

        if (granularityInterval.getIntervalStart().isEqual(granularityInterval.getIntervalEnd())) {
            return Collections.emptyList();
        }
        final List<DataGranularityInterval> result = new ArrayList<>();
        final ZonedInterval interval = granularityInterval.getInterval();
        if (covered == null) {
            // If nothing was covered on this granularity, search with the next one
            result.addAll(rules.rules(granularityInterval, nextGranularity, dataRanges, detailDataLimit, fetchPartially));
        } else {
            // Got data on this granularity. Collect the remaining fragments of the searched interval
            result.add(covered);

            if (nextGranularity != null) {
                remainingInterval(interval, covered.getInterval()).forEach(remainingInterval -> {
                    result.addAll(rules.rules(new DataGranularityInterval(remainingInterval, granularityInterval.getIdealGranularity()), nextGranularity, dataRanges, detailDataLimit, fetchPartially));
                });
            }
        }
        return result;
    }

    // The coarsest db granularity in the list by TimeSliceInterval's compareTo, which for an enum
    // is declaration order. It is ONE_SECOND when the list is empty or no piece has a db
    // granularity.
    private static TimeSliceInterval maxDBGranularity(final List<DataGranularityInterval> result) {
        LOGGER.trace("maxDBGranularity(result = [{}])", result);

        return result.stream()
                .map(DataGranularityInterval::getDbGranularity)
                .filter(Objects::nonNull)
                .max(TimeSliceInterval::compareTo)
                .orElse(ONE_SECOND);
    }

    // The parts of interval outside currentInterval, as given by ZonedInterval.minusIntersection.
    private static List<ZonedInterval> remainingInterval(final ZonedInterval interval, final ZonedInterval currentInterval) {
        LOGGER.trace("remainingInterval(fullInterval = [{}], processed = [{}])", interval, currentInterval);

        return interval.minusIntersection(currentInterval);
    }

    // The daily, hourly and ten-minute lookups differ only in the store range and the unit passed
    // to dataForInterval.
    private static DataGranularityInterval coverWithDailyData(final DataGranularityInterval interval, final DataRange dataRanges, final boolean fetchPartially) {
        return dataForInterval(dataRanges.getDailyDataRange(), interval, ONE_DAY, fetchPartially);
    }

    private static DataGranularityInterval coverWithHourlyData(final DataGranularityInterval interval, final DataRange dataRanges, final boolean fetchPartially) {
        return dataForInterval(dataRanges.getHourlyDataRange(), interval, ONE_HOUR, fetchPartially);
    }

    private static DataGranularityInterval coverWithTenMinutesData(final DataGranularityInterval interval, final DataRange dataRanges, final boolean fetchPartially) {
        return dataForInterval(dataRanges.getTenMinuteDataRange(), interval, TEN_MINUTES, fetchPartially);
    }

    // Full detail lookup: the overlap must span one slice of the piece's ideal granularity and is
    // shrunk to that granularity.
    private static DataGranularityInterval coverWithDetailData(final DataGranularityInterval interval, final DataRange dataRanges) {
        return dataForInterval(dataRanges.getDetailDataRange(), interval, ONE_SECOND, false);
    }

    // Partial detail lookup: any overlap is accepted and cut to detailDataLimit milliseconds.
    private static DataGranularityInterval coverWithDetailData(final DataGranularityInterval interval, final DataRange dataRanges, final long detailDataLimit) {
        return secondsDataForIntervalPartially(dataRanges.getDetailDataRange(), interval, ONE_SECOND, detailDataLimit);
    }

    // Intersection of the db data with the interval, shrunk to whole time units
    private static DataGranularityInterval dataForInterval(final ZonedInterval dbDataInterval, final DataGranularityInterval granularityInterval, final TimeSliceInterval timeUnit, final boolean fetchPartially) {
        LOGGER.trace("dataForInterval(dbDataInterval = [{}], granularityInterval = [{}], timeUnit = [{}])", dbDataInterval, granularityInterval, timeUnit);

        final ZonedInterval dbIntervalAnswer = dbDataInterval.intersection(granularityInterval.getInterval()).orElse(null);
        // Full lookups need the overlap to span at least one slice of the piece's ideal
        // granularity and shrink it to that granularity. Partial lookups accept any overlap and
        // shrink it to the store's unit. Example: piece 08:00–12:00 with ideal ONE_HOUR and hourly
        // data up to 10:30 gives 08:00–10:00 with db ONE_HOUR.
        if (dbIntervalAnswer != null && (fetchPartially || dbIntervalAnswer.getDurationMillis() >= granularityInterval.getIdealGranularity().getIntervalInMillis())) {
            final ZonedInterval returnedInterval = shrinkToTimeUnit(dbIntervalAnswer, fetchPartially ? timeUnit : granularityInterval.getIdealGranularity());
            // shrinkToTimeUnit gives null only for inverted results, so a zero-length piece can
            // still be returned here.
            if (returnedInterval != null) {
                // The piece keeps the input's ideal granularity, while its db granularity records
                // which store serves it.
                return new DataGranularityInterval(returnedInterval, granularityInterval.getIdealGranularity()).setDbGranularity(timeUnit);
            }
        }
        return null;
    }

    // Intersection of the db data with the interval, cut to at most detailDataLimit millis
    private static DataGranularityInterval secondsDataForIntervalPartially(final ZonedInterval dbDataInterval, final DataGranularityInterval granularityInterval,
                                                                           final TimeSliceInterval timeUnit, final long detailDataLimit) {
        LOGGER.trace("dataForInterval(dbDataInterval = [{}], granularityInterval = [{}], timeUnit = [{}], limit = [{}])",
                dbDataInterval, granularityInterval, timeUnit, detailDataLimit);

        if (detailDataLimit < 0) {
            // Intentionally skip processing data
            return null;
        }
        // Unlike dataForInterval, the overlap is not shrunk to slice boundaries. Example: an
        // overlap of 12:00:00–12:30:00 with a limit of 600000 ms gives 12:00:00–12:10:00.
        final ZonedInterval dbIntervalAnswer = dbDataInterval.intersection(granularityInterval.getInterval()).orElse(null);
        if (dbIntervalAnswer != null) {
            if (dbIntervalAnswer.getDurationMillis() == 0) {
                // Empty intersection, nothing to cover
                return null;
            }
            if (dbIntervalAnswer.getDurationMillis() <= detailDataLimit) {
                // Within the limit
                return new DataGranularityInterval(dbIntervalAnswer, granularityInterval.getIdealGranularity()).setDbGranularity(timeUnit);
            }
            // Too long, take only the first detailDataLimit millis
            final ZonedInterval errorTaken = new ZonedInterval(dbIntervalAnswer.getStartTime(), dbIntervalAnswer.getStartTime().plus(detailDataLimit, ChronoUnit.MILLIS));
            return new DataGranularityInterval(errorTaken, granularityInterval.getIdealGranularity()).setDbGranularity(timeUnit);
        }
        return null;
    }

    /**
     * Returns next finer granularity for given time granularity. {@link TimeSliceInterval#ONE_SECOND} is returned for itself.
     *
     * @param granularity Current granularity
     * @return Finer time granularity
     */

    private static TimeSliceInterval getHigherGranularity(final TimeSliceInterval granularity) {
        // Here "higher" means finer: one step down the chain
        // ONE_DAY→ONE_HOUR→TEN_MINUTES→ONE_SECOND. ONE_MINUTE is not on the chain and throws.
        switch (granularity) {
            case ONE_SECOND:
                return ONE_SECOND;
            case TEN_MINUTES:
                return ONE_SECOND;
            case ONE_HOUR:
                return TEN_MINUTES;
            case ONE_DAY:
                return ONE_HOUR;
            default:
                throw new NotImplementedException(String.format("Granularity %s is not implemented!", granularity.name()));
        }
    }

    // The callback that coverRemainingIntervals calls on leftovers. Its shape matches
    // coverWithDetailedData and coverWithSummarizedData, so either can be passed as a method
    // reference and the shared step keeps going in its caller's direction.
    @FunctionalInterface
    private interface Rules {

        /**
         * Receives a leftover piece and the granularity to try next, and returns the resulting
         * pieces, covered or not.
         */
        List<DataGranularityInterval> rules(DataGranularityInterval granularityInterval, TimeSliceInterval nextGranularity, DataRange dataRanges, long detailDataLimit, boolean fetchPartially);

    }

}
