package com.zaltadex.idc.database.anomalies.service;

import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;

import com.zaltadex.idc.database.anomalies.domain.PredictionDataAnalysis;
import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneOffsetTransition;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Helper methods needed for training data preparation.
 * </p>
 */
public final class AnomalyTrainingDataUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(AnomalyTrainingDataUtils.class);

  // 60 minute = 1 hour / 10 minute = 6
  private static final double NORMALIZE_AVERAGE_TO_HOUR_VALUE = 6;

  private AnomalyTrainingDataUtils() {}

  /**
   * <p>
   * Based on the given interval and summarized data return the gaps in the data, gaps in hourly data first
   * followed by gaps in ten minute data.
   * </p>
   *
   * @param trainingInterval interval to get training data from
   * @param waitTimesTenMinutes 10 minute summarized wait times within interval
   * @param waitTimesHourly hourly summarized wait times within interval
   * @return list of gaps within the interval
   */
  public static List<ZonedInterval> getGaps(ZonedInterval trainingInterval,
          List<ZonedDateTime> waitTimesTenMinutes,
          List<ZonedDateTime> waitTimesHourly) {
    if (CollectionUtils.isEmpty(waitTimesTenMinutes) && CollectionUtils.isEmpty(waitTimesHourly)) {
      // Whole interval is a gap if there are no data points
      return Collections.singletonList(trainingInterval);
    }

    // Both input lists are sorted in place, so the caller's lists are reordered. The gap scan
    // below depends on ascending order.
    Collections.sort(waitTimesTenMinutes);
    Collections.sort(waitTimesHourly);
    List<ZonedInterval> gapsInTenMinutes = new ArrayList<>();
    List<ZonedInterval> gapsInHourly = new ArrayList<>();
    ZonedDateTime splitPoint = null;
    if (CollectionUtils.isNotEmpty(waitTimesTenMinutes)) {
      // The point where 10 minute data starts
      splitPoint = waitTimesTenMinutes.get(0).truncatedTo(HOURS);
    }
    if (splitPoint != null) {
      ZonedInterval intervalTenMinutes = new ZonedInterval(splitPoint, trainingInterval.getEndTime());
      ZonedInterval intervalHourly = new ZonedInterval(trainingInterval.getStartTime(), splitPoint);
      gapsInTenMinutes = getGapsFromTenMinutesData(intervalTenMinutes, waitTimesTenMinutes);
      gapsInHourly = getGapsFromHourlyData(intervalHourly, waitTimesHourly);
    } else if (CollectionUtils.isNotEmpty(waitTimesHourly)) {
      gapsInHourly = getGapsFromHourlyData(trainingInterval, waitTimesHourly);
    }

    // When the last hourly gap ends where the first ten minute gap starts, join them into a single hourly gap
    if (!gapsInTenMinutes.isEmpty() && !gapsInHourly.isEmpty()) {
      ZonedInterval lastHourlyGap = gapsInHourly.get(gapsInHourly.size() - 1);
      ZonedInterval firstTenMinuteGap = gapsInTenMinutes.get(0);
      if (lastHourlyGap.getEndTime().equals(firstTenMinuteGap.getStartTime())) {
        // Both lists are merged at the join point so one gap is not reported as two. The merged
        // gap is appended to the hourly list, which stays last there because it was the last
        // hourly gap.
        gapsInTenMinutes.remove(firstTenMinuteGap);
        gapsInHourly.remove(lastHourlyGap);
        gapsInHourly.add(new ZonedInterval(lastHourlyGap.getStartTime(), firstTenMinuteGap.getEndTime()));
      }
    }

    LOGGER.trace("Detected gaps in ten minute data: [{}]", gapsInTenMinutes);
    LOGGER.trace("Detected gaps in hourly data: [{}]", gapsInHourly);

    // Concat hourly and 10 minutes gaps
    return ListUtils.union(gapsInHourly, gapsInTenMinutes);
  }

  /**
   * Get number of hourly points missing in interval based on given points
   *
   * @param interval interval to check points for
   * @param points points contained in given interval
   * @return number of missing hourly points in interval
   */
  public static long getNumberOfMissingPoints(ZonedInterval interval, List<TimeSeriesPoint> points) {
    // Measured on local date-times, so a DST day counts 23 or 25 wall-clock hours, not elapsed
    // hours. The result goes negative if more points are passed than hours in the interval.
    long hours = Duration.between(interval.getStartTime().toLocalDateTime(), interval.getEndTime().toLocalDateTime()).toHours();
    return CollectionUtils.isEmpty(points) ? hours : hours - points.size();
  }

  /**
   * Fill missing data in data set.  There's more than one way filling the gaps
   * depending on the context gaps occur.
   *
   * @param analysis analysis used to prepare training data
   */
  public static List<TimeSeriesPoint> fillGaps(PredictionDataAnalysis analysis) {
    LOGGER.trace("Original data set with ten minute data: [{}]", analysis.getWaitTimeTenMinutes());
    LOGGER.trace("Original data set with hourly data: [{}]", analysis.getWaitTimeHourly());

    List<TimeSeriesPoint> gapsFilled = fillDetectedGaps(analysis);
    List<TimeSeriesPoint> gapsFilledSummarized = fillGapsMissingSummarizedData(analysis.getTrainingInterval(), gapsFilled);
    List<TimeSeriesPoint> dstFilledPredictions = handleSavingTime(analysis.getTrainingInterval(), gapsFilledSummarized);

    LOGGER.trace("Final data set: [{}]", dstFilledPredictions);

    dstFilledPredictions.sort(Comparator.comparing(TimeSeriesPoint::getDateTime));
    return dstFilledPredictions;
  }

  /**
   * Fill missing data in data set.  There's more than one way filling the gaps
   * depending on the context gaps occur.
   *
   * <p>Steps:
   * 1. Fill the short or not hour aligned gaps with average of ten minute points
   * 2. Fill the remaining gaps with older/not built predictions
   * 3. Fill the rest of the gaps with values interpolated from hourly points
   * 4. Fill the rest of the gaps with last/first known values
   * </p>
   *
   * @param analysis analysis used to prepare training data
   */
  private static List<TimeSeriesPoint> fillDetectedGaps(PredictionDataAnalysis analysis) {
    List<ZonedInterval> gapsToFill = filterLongestGaps(analysis);
    // The check is on all gaps, not on the filtered ones. If every gap is longer than the max
    // prediction days, gapsToFill is empty, yet the steps below still run and return hourly data
    // unchanged.
    if (CollectionUtils.isEmpty(analysis.getGaps())) {
      return analysis.getWaitTimeHourly();
    }

    // Fill the short or not hour aligned gaps with average of ten minute points
    List<ZonedInterval> gapsToFillWithTenMinuteAverage = gapsToFill
            .stream()
            .filter(gap -> gap.getDuration().toMillis() < HOURS.getDuration().toMillis()
                    || gap.getStartTime().getMinute() != 0
                    || gap.getEndTime().getMinute() != 0)
            .collect(Collectors.toList());
    List<TimeSeriesPoint> filledWithAverage = fillWithAverage(gapsToFillWithTenMinuteAverage, analysis.getWaitTimeTenMinutes());
    LOGGER.trace("Points filled as average : [{}]", filledWithAverage);
    List<ZonedInterval> stillMissing = fillGapsWithDataPoints(gapsToFill, filledWithAverage);
    if (CollectionUtils.isEmpty(stillMissing)) {
      // Merges onto the raw hourly data. A fill value replaces any hourly point at the same time.
      return updateTimeSeriesPoints(analysis.getWaitTimeHourly(), filledWithAverage);
    }

    // Fill the remaining gaps with older/not built predictions
    List<TimeSeriesPoint> filledWithPredictions = fillWithPredictions(stillMissing, analysis.getExistingPredictions());
    LOGGER.trace("Points filled with predictions : [{}]", filledWithPredictions);
    stillMissing = fillGapsWithDataPoints(stillMissing, filledWithPredictions);
    List<TimeSeriesPoint> waitTimeDataHourlyUpdated = updateTimeSeriesPoints(analysis.getWaitTimeHourly(),
            mergeDataPoints(filledWithAverage, filledWithPredictions));
    if (CollectionUtils.isEmpty(stillMissing)) {
      return waitTimeDataHourlyUpdated;
    }

    // Fill the rest of the gaps with values interpolated from hourly points
    List<TimeSeriesPoint> filledWithInterpolation = fillWithInterpolation(stillMissing, waitTimeDataHourlyUpdated);
    LOGGER.trace("Points filled as interpolation : [{}]", filledWithInterpolation);
    stillMissing = fillGapsWithDataPoints(stillMissing, filledWithInterpolation);
    waitTimeDataHourlyUpdated = updateTimeSeriesPoints(waitTimeDataHourlyUpdated, filledWithInterpolation);
    if (CollectionUtils.isEmpty(stillMissing)) {
      // Merges the already updated data back onto the raw hourly series. Every raw time is already
      // present in waitTimeDataHourlyUpdated, so this only re-applies the updated values.
      return updateTimeSeriesPoints(analysis.getWaitTimeHourly(), waitTimeDataHourlyUpdated);
    }

    // Fill the rest of the gaps with last/first known values
    List<TimeSeriesPoint> filledWithExistingValuesDuplication = fillWithExistingValuesDuplication(stillMissing,
            waitTimeDataHourlyUpdated);
    LOGGER.trace("Points filled with duplication : [{}]", filledWithExistingValuesDuplication);
    stillMissing = fillGapsWithDataPoints(stillMissing, filledWithExistingValuesDuplication);
    waitTimeDataHourlyUpdated = updateTimeSeriesPoints(waitTimeDataHourlyUpdated, filledWithExistingValuesDuplication);

    // Duplication only fails when no data point exists at all before or after some gap. In that
    // case the whole method fails instead of returning a partial series.
    if (CollectionUtils.isNotEmpty(stillMissing)) {
      throw new IllegalStateException(String.format("Unable to fill all gaps for anomaly prediction, remaining gaps = [%s]", stillMissing));
    }
    return waitTimeDataHourlyUpdated;
  }

  /**
   * For rare case when there's inconsistency in summarized data between CONTT and CON_SAMPLE_SUM
   * tables they have to be filled with some hourly values so the predictions can be computed.
   *
   * @param interval used for computing data predictions
   * @param points summarized data points
   * @return updated summarized data points
   */
  private static List<TimeSeriesPoint> fillGapsMissingSummarizedData(ZonedInterval interval, List<TimeSeriesPoint> points) {
    List<TimeSeriesPoint> result = new ArrayList<>(points);

    List<ZonedDateTime> waitTimeDateTimes = points.stream()
            .map(TimeSeriesPoint::getDateTime)
            .sorted()
            .collect(Collectors.toList());
    // The filled series is checked again at hourly spacing over the full interval. Any hour still
    // lacking a point, such as a gap longer than max prediction days skipped earlier, is filled by
    // duplication.
    List<ZonedInterval> gapsMissingHourlySummarizedData = getGapsFromHourlyData(interval, waitTimeDateTimes);
    if (CollectionUtils.isNotEmpty(gapsMissingHourlySummarizedData)) {
      List<TimeSeriesPoint> filledGaps = fillWithExistingValuesDuplication(gapsMissingHourlySummarizedData, points);
      LOGGER.trace("Points filled with duplication because of inconsistency between CONTT and CON_SAMPLE_SUM tables: [{}]", filledGaps);
      result.addAll(filledGaps);
    }
    return result;
  }

  /**
   * Fill all points within given gaps with an average value of all data points present in the intervals extended
   * to match the hour borders to match ten minute data.
   *
   * @param gaps           list of all gaps in the data for which predictions don't exist
   * @param waitTimeSeries summarized wait time data
   * @return points filling the gaps
   */
  @VisibleForTesting
  static List<TimeSeriesPoint> fillWithAverage(List<ZonedInterval> gaps, List<TimeSeriesPoint> waitTimeSeries) {
    Set<TimeSeriesPoint> result = new HashSet<>();

    // Only the partial hours at non-aligned gap edges are averaged. A gap from 10:20 to 12:40
    // yields the buckets 10:00 to 11:00 and 12:00 to 13:00, while 11:00 to 12:00 stays a gap for
    // later steps.
    List<ZonedInterval> gapsExtended = extendGapsToHour(gaps);
    for (ZonedInterval gap : gapsExtended) {
      OptionalDouble average = waitTimeSeries
              .stream()
              .filter(timeSeriesPoint -> gap.contains(timeSeriesPoint.getDateTime()))
              .mapToDouble(TimeSeriesPoint::getValue)
              .average();
      if (average.isPresent()) {
        // Ten minute values are scaled to an hourly total. An average of 5 across the hour's ten
        // minute points gives 30, which is 5 times 6. Buckets with no ten minute points produce
        // nothing.
        double value = average.getAsDouble() * NORMALIZE_AVERAGE_TO_HOUR_VALUE;
        result.add(new TimeSeriesPoint(gap.getStartTime(), value));
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * Fill all points within the given gaps with an already created prediction data if such exists. It may be used
   * when some data points just weren't summarized at the moment of predictions building but this data exists
   * in DB so it can just be used to increase the number of data points.
   *
   * @param gaps           list of all gaps in the data for which predictions don't exist
   * @param predictionData already existing predictions
   * @return predictions lying within the gaps
   */
  @VisibleForTesting
  static List<TimeSeriesPoint> fillWithPredictions(List<ZonedInterval> gaps, List<TimeSeriesPoint> predictionData) {
    if (CollectionUtils.isEmpty(predictionData)) {
      return new ArrayList<>();
    }
    Set<TimeSeriesPoint> result = new HashSet<>();
    for (ZonedInterval gap : gaps) {
      result.addAll(predictionData
              .stream()
              .filter(timeSeriesPoint -> gap.contains(timeSeriesPoint.getDateTime()))
              .collect(Collectors.toSet()));
    }
    return new ArrayList<>(result);
  }

  /**
   * Fill all points within the given gaps with data points interpolated values based on points directly outside
   * given gap boundaries.
   *
   * @param gaps           list of all gaps in the data for which predictions don't exist
   * @param waitTimeSeries summarized wait time data
   * @return points filling the gaps
   */
  @VisibleForTesting
  static List<TimeSeriesPoint> fillWithInterpolation(List<ZonedInterval> gaps, List<TimeSeriesPoint> waitTimeSeries) {
    Set<TimeSeriesPoint> result = new HashSet<>();
    for (ZonedInterval gap : gaps) {
      Optional<PolynomialSplineFunction> optionalInterpolationFunction = getInterpolationFunctionForGap(gap, waitTimeSeries);
      if (optionalInterpolationFunction.isPresent()) {
        PolynomialSplineFunction interpolationFunction = optionalInterpolationFunction.get();
        ZonedDateTime point = gap.getStartTime();
        while (point.isBefore(gap.getEndTime())) {
          // Points are stepped hourly from the gap start and interpolated on epoch seconds. The
          // knots are the point one hour before the start and the point at the end, so every step
          // stays inside the spline's domain.
          double value = interpolationFunction.value(point.toEpochSecond());
          result.add(new TimeSeriesPoint(point, value));
          // plusHours on a ZonedDateTime adds exact elapsed hours, so no wall-clock hour is
          // skipped or repeated across DST.
          point = point.plusHours(1);
        }
      }
    }
    return new ArrayList<>(result);
  }

  /**
   * Fill all gaps with the value of data point's last (or first if needed) appearance within existing data
   *
   * @param gaps           list of all gaps in the data for which predictions don't exist
   * @param waitTimeSeries summarized wait time data
   * @return points filling the gaps
   */
  @VisibleForTesting
  static List<TimeSeriesPoint> fillWithExistingValuesDuplication(List<ZonedInterval> gaps, List<TimeSeriesPoint> waitTimeSeries) {
    List<TimeSeriesPoint> result = new ArrayList<>();
    for (ZonedInterval gap : gaps) {
      OptionalDouble optionalValue = getDuplicatedValueForGap(gap, waitTimeSeries);
      // One gap with no neighbour on either side throws away the fills for every gap, including
      // earlier ones already computed.
      if (optionalValue.isEmpty()) {
        // Nothing to duplicate the gap with
        return Collections.emptyList();
      }

      ZonedDateTime point = gap.getStartTime();
      while (point.isBefore(gap.getEndTime())) {
        result.add(new TimeSeriesPoint(point, optionalValue.getAsDouble()));
        point = point.plusHours(1);
      }
    }
    return result;
  }

  /**
   * Check if there are still unfilled gaps within given intervals after they have been filled with existing data points.
   *
   * @param originalGaps data gaps requiring to be filled
   * @param filledData already existing data points which could have been used to fill the gaps
   * @return list of gaps requiring to be taken care of
   */
  @VisibleForTesting
  static List<ZonedInterval> fillGapsWithDataPoints(List<ZonedInterval> originalGaps, List<TimeSeriesPoint> filledData) {
    // When there is nothing to subtract, the same list instance is returned, not a copy.
    if (filledData == null || filledData.isEmpty()) {
      return originalGaps;
    }

    List<ZonedInterval> intervalsFromFilledData = getIntervalsFromPoints(filledData);

    // Sorts the caller's list in place.
    originalGaps.sort(Comparator.comparing(ZonedInterval::getStartTime));
    List<ZonedInterval> newGaps = new ArrayList<>();
    for (ZonedInterval originalGap : originalGaps) {
      // Runs of filled points are turned into hour-wide intervals, and each gap is cut by those
      // that overlap it. What remains is still unfilled.
      List<ZonedInterval> coveringFilledDataIntervals = intervalsFromFilledData.stream().filter(originalGap::overlaps).collect(Collectors.toList());
      if (!coveringFilledDataIntervals.isEmpty()) {
        newGaps.addAll(coverGap(originalGap, coveringFilledDataIntervals));
      } else {
        newGaps.add(originalGap);
      }
    }
    return newGaps;
  }

  /**
   * Cut the start of interval so it can fit maximal allowed gap size.
   *
   * @param interval      to be cut
   * @param gaps          to check for
   * @param maxGapSize    length of the gap allowed to be present in cut interval in days
   * @return cut interval
   */
  public static ZonedInterval cutTrainingIntervalLargeGap(ZonedInterval interval, List<ZonedInterval> gaps, int maxGapSize) {
    // A gap of exactly maxGapSize days does not cut the interval.
    Predicate<ZonedInterval> isGapTooBig = gap -> gap.getDuration().toMillis() > maxGapSize * DAYS.getDuration().toMillis();
    ZonedInterval intervalCutToGap = cutInterval(interval, gaps, isGapTooBig);
    return roundStartToMidnight(intervalCutToGap);
  }

  /**
   * Cut starting or ending part of interval based on potential gaps in summarized data.
   *
   * @param interval      full interval to be cut if requirements are not fulfilled
   * @param gaps          gaps to consider for
   * @return trimmed interval
   */
  public static ZonedInterval cutTrainingIntervalBoundaries(ZonedInterval interval,
          List<ZonedInterval> gaps) {
    // Only gaps exceeding or touching the training interval boundaries are considered
    Set<ZonedInterval> filteredGaps = gaps.stream()
            .filter(gap -> !gap.isSubintervalOf(interval)
                    || gap.getStartTime().isEqual(interval.getStartTime())
                    || gap.getEndTime().isEqual(interval.getEndTime()))
            .collect(Collectors.toSet());

    ZonedInterval trimmedInterval = interval;
    for (ZonedInterval gapInterval : filteredGaps) {
      // Each matching gap trims the current interval. The first piece of the difference is kept,
      // which is the part before the gap, or the only remaining piece when the gap touches a
      // boundary. An empty difference leaves a zero-length interval at the end.
      Optional<ZonedInterval> intersection = gapInterval.intersection(trimmedInterval);
      if (intersection.isPresent()) {
        List<ZonedInterval> difference = trimmedInterval.minusIntersection(intersection.get());
        if (difference.isEmpty()) {
          return new ZonedInterval(trimmedInterval.getEndTime(), trimmedInterval.getEndTime());
        }
        trimmedInterval = difference.get(0);
      }
    }
    return roundStartToMidnight(trimmedInterval);
  }

  /**
   * We need to be sure that data set for anomaly detection contains specific amount of predictions.
   * Therefore no long gaps can exists when there're no older predictions to use.
   *
   * @param interval               interval to check
   * @param gaps                   all empty intervals in summarized data
   * @param waitTimeCreateDates    dates for which data was summarized and predictions created
   * @param maxNumberOfHolesInData max allowed length of gap in the data in hours
   * @return training interval cut to final length
   */
  public static ZonedInterval cutTrainingIntervalNoPredictions(ZonedInterval interval,
          List<ZonedInterval> gaps,
          List<ZonedDateTime> waitTimeCreateDates,
          int maxNumberOfHolesInData) {
    Collections.sort(waitTimeCreateDates);
    Predicate<ZonedInterval> hasGaps = gap -> {
      // Gap here means a candidate gap interval. It fails when the creation dates inside it leave
      // an hourly hole longer than maxNumberOfHolesInData hours. The create-date list is sorted in
      // place first.
      List<ZonedInterval> gapsFromTrainingData = getGapsFromHourlyData(gap, waitTimeCreateDates);
      return !allGapsBelowLimit(gapsFromTrainingData, maxNumberOfHolesInData);
    };
    ZonedInterval intervalCutToGap = cutInterval(interval, gaps, hasGaps);
    return roundStartToMidnight(intervalCutToGap);
  }

  /**
   * Based on found transitions either ensure that single missing point is added to the data
   * (in case of DST start) or remove duplicated point (in case of DST end).
   *
   * @param interval used for computing data predictions
   * @param points summarized data points
   * @return updated summarized data points
   */
  @VisibleForTesting
  static List<TimeSeriesPoint> handleSavingTime(ZonedInterval interval, List<TimeSeriesPoint> points) {
    List<ZoneOffsetTransition> transitions = interval.getZoneTransitions();
    if (CollectionUtils.isEmpty(transitions)) {
      return points;
    }
    List<TimeSeriesPoint> result = new ArrayList<>(points);
    for (ZoneOffsetTransition transition : transitions) {
      // A transition duration of +1 hour is a DST start, where one local hour is skipped and a
      // point must be added. A duration of −1 hour is a DST end, where one local hour repeats and
      // a point is removed.
      long hours = transition.getDuration().toHours();
      if (hours > 1 || hours < -1) {
        LOGGER.error("Unexpected daylight saving time transition, offset changed about {} hours", hours);
      } else if (hours == 1) {
        TimeSeriesPoint missingPoint = getMissingPoint(transition, result, interval.getStartTime().getZone());
        LOGGER.trace("Point filled with duplication because of DST: [{}]", missingPoint);
        result.add(missingPoint);
      } else if (hours == -1) {
        // Looks up the point at the local time after the offset change, in the interval's zone. An
        // ambiguous local time resolves to the earlier offset, which is the first of the repeated
        // hours.
        ZonedDateTime missingZonedDateTime = transition.getDateTimeAfter().atZone(interval.getStartTime().getZone());
        Optional<TimeSeriesPoint> originalDuplicatedPoint = result.stream()
                .filter(timeSeriesPoint -> timeSeriesPoint.getDateTime().equals(missingZonedDateTime))
                .findFirst();
        if (originalDuplicatedPoint.isPresent() && result.remove(originalDuplicatedPoint.get())) {
          LOGGER.trace("Point removed because of DST: [{}]", originalDuplicatedPoint.get());
        }
      }
    }
    result.sort(Comparator.comparing(TimeSeriesPoint::getDateTime));
    return result;
  }

  /**
   * Filter to take only gaps short enough that predictions can be computed for.
   *
   * @param analysis full data analysis for prediction
   * @return filtered gaps
   */
  private static List<ZonedInterval> filterLongestGaps(PredictionDataAnalysis analysis) {
    return analysis.getGaps().stream()
            .filter(gap -> gap.getDuration().toMillis() <= TimeUnit.DAYS.toMillis(analysis.getMaxPredictionDays()))
            .collect(Collectors.toList());
  }

  /**
   * Generate data point missing due to DST.
   *
   * @param transition transition
   * @param originalDataPoints existing data points
   * @param zone zone
   */
  private static TimeSeriesPoint getMissingPoint(ZoneOffsetTransition transition,
          List<TimeSeriesPoint> originalDataPoints,
          ZoneId zone) {
    // Computes the hour just before the skipped one. If the clock jumps 02:00 to 03:00, this is
    // 01:00, and the gap for interpolation is 01:00 to 02:00, ending at 02:00 local, which maps to
    // 03:00.
    ZonedDateTime transitionStartTime = transition.getDateTimeBefore().atZone(zone).minusHours(1);
    ZonedDateTime transitionEndTime = transitionStartTime.plusHours(1);

    double value;

    // An empty interval is used at transitionEndTime, so the knots become transitionEndTime minus
    // one hour and transitionEndTime itself. The function is then evaluated at
    // transitionStartTime, the lower knot.
    Optional<PolynomialSplineFunction> optionalInterpolationFunction = getInterpolationFunctionForGap(new ZonedInterval(transitionEndTime, transitionEndTime),
            originalDataPoints);
    if (optionalInterpolationFunction.isPresent()) {
      PolynomialSplineFunction interpolationFunction = optionalInterpolationFunction.get();
      value = interpolationFunction.value(transitionStartTime.toEpochSecond());
    } else {
      OptionalDouble optionalValue = getDuplicatedValueForGap(new ZonedInterval(transitionStartTime, transitionEndTime),
              originalDataPoints);
      if (optionalValue.isEmpty()) {
        LOGGER.warn("Can't fill the gap caused by daylight saving time by duplicating the value, using 0 instead.");
      }
      // When no data exists at all, 0 is used, so the series still gets its extra point.
      value = optionalValue.orElse(0.0);
    }
    // We don't want to create two points with exact same dateTime, so add 1 minute to create uniqueness
    return new TimeSeriesPoint(transitionStartTime.plusMinutes(1), value);
  }

  /**
   * Construct interpolation function based on data points directly next to given gap.
   *
   * @param interval given gap
   * @param waitTimeSeries existing data points
   * @return interpolation function if it exists
   */
  private static Optional<PolynomialSplineFunction> getInterpolationFunctionForGap(
          ZonedInterval interval,
          List<TimeSeriesPoint> waitTimeSeries) {
    // The start knot is the last hour inside data before the gap, which is one hour before the gap
    // start. The end knot is the first point at the gap end. Both must be exact timestamp matches,
    // or no function is built.
    Optional<TimeSeriesPoint> startPoint = waitTimeSeries
            .stream()
            .filter(timeSeriesPoint -> timeSeriesPoint.getDateTime()
                    .equals(interval.getStartTime().minusHours(1)))
            .findFirst();
    Optional<TimeSeriesPoint> endPoint = waitTimeSeries
            .stream()
            .filter(timeSeriesPoint -> timeSeriesPoint.getDateTime()
                    .equals(interval.getEndTime()))
            .findFirst();

    if (startPoint.isPresent() && endPoint.isPresent()) {
      double[] time = new double[2];
      time[0] = startPoint.get().getDateTime().toEpochSecond();
      time[1] = endPoint.get().getDateTime().toEpochSecond();

      double[] value = new double[2];
      value[0] = startPoint.get().getValue();
      value[1] = endPoint.get().getValue();

      return Optional.of(new LinearInterpolator().interpolate(time, value));
    }
    return Optional.empty();
  }

  /**
   * For a given gap find the most recent data point before gap start. If there's no previous point exists take the
   * following ones starting from end of the gap. If you can't find anything return empty OptionalDouble.
   *
   * @param interval given gap
   * @param waitTimeSeries existing data points
   * @return last/first value if it exists
   */
  private static OptionalDouble getDuplicatedValueForGap(ZonedInterval interval, List<TimeSeriesPoint> waitTimeSeries) {
    Optional<TimeSeriesPoint> previousPoint = waitTimeSeries
            .stream()
            .filter(timeSeriesPoint -> timeSeriesPoint.getDateTime().isBefore(interval.getStartTime()))
            .max(Comparator.comparing(TimeSeriesPoint::getDateTime));
    double value;
    if (previousPoint.isPresent()) {
      value = previousPoint.get().getValue();
    } else {
      Optional<TimeSeriesPoint> nextPoint = waitTimeSeries
              .stream()
              .filter(timeSeriesPoint -> !timeSeriesPoint.getDateTime().isBefore(interval.getEndTime()))
              .min(Comparator.comparing(TimeSeriesPoint::getDateTime));
      if (nextPoint.isEmpty()) {
        return OptionalDouble.empty();
      }
      value = nextPoint.get().getValue();
    }
    return OptionalDouble.of(value);
  }

  /**
   * Cutting to not fit gap size can make start date in the middle of the day.
   * Because of that we need to recalculate the final interval.
   *
   * @param interval to be rounded up
   * @return interval with start date equal to midnight
   */
  private static ZonedInterval roundStartToMidnight(ZonedInterval interval) {
    // The start is rounded down to midnight, which can move it earlier than the cut and so back
    // before the cut gap. If the end is before that midnight, a zero-length interval at the end is
    // returned.
    ZonedDateTime midnightSameDay = DateTimeUtils.roundTime(interval.getStartTime(), DAYS.getDuration().toMillis(), true);
    if (interval.getEndTime().isBefore(midnightSameDay)) {
      return new ZonedInterval(interval.getEndTime(), interval.getEndTime());
    }
    return new ZonedInterval(midnightSameDay, interval.getEndTime());
  }

  /**
   * Based on additions list replace data points in original list or add missing ones.
   *
   * @param dataPoints original data points
   * @param additions updates
   * @return updated data points
   */
  private static List<TimeSeriesPoint> updateTimeSeriesPoints(List<TimeSeriesPoint> dataPoints, List<TimeSeriesPoint> additions) {
    // Later entries win on equal timestamps, both within one list and when additions override data
    // points. The output is sorted by time.
    Map<ZonedDateTime, Double> dateTimeToValue = dataPoints.stream().collect(Collectors.toMap(TimeSeriesPoint::getDateTime, TimeSeriesPoint::getValue, (e1, e2) -> e2));
    Map<ZonedDateTime, Double> additionsMap = additions.stream().collect(Collectors.toMap(TimeSeriesPoint::getDateTime, TimeSeriesPoint::getValue, (e1, e2) -> e2));

    dateTimeToValue.putAll(additionsMap);

    return dateTimeToValue.entrySet()
            .stream()
            .map(entry -> new TimeSeriesPoint(entry.getKey(), entry.getValue()))
            .sorted(Comparator.comparing(TimeSeriesPoint::getDateTime))
            .collect(Collectors.toList());
  }

  private static boolean allGapsBelowLimit(List<ZonedInterval> gaps, int maxGapLength) {
    return gaps.stream()
            .noneMatch(gap -> gap.getDuration().toMillis() > maxGapLength * HOURS.getDuration().toMillis());
  }

  private static ZonedInterval cutInterval(ZonedInterval interval, List<ZonedInterval> gaps, Predicate<ZonedInterval> cut) {
    // Sorts the caller's gap list in place, latest start first, so the first gap matching the
    // predicate is the most recent one. The interval is then cut to start where that gap ends,
    // keeping only data after it. If no gap matches, the interval is returned unchanged.
    gaps.sort(Comparator.comparing(ZonedInterval::getStartTime).reversed());
    return gaps.stream()
            .filter(cut)
            .findFirst()
            .map(conflictGap -> new ZonedInterval(conflictGap.getEndTime(), interval.getEndTime()))
            .orElse(interval);
  }

  private static List<ZonedInterval> getGapsFromTenMinutesData(ZonedInterval trainingInterval,
          List<ZonedDateTime> waitTimeDateTimeList) {
    return getGapsInTrainingData(trainingInterval, waitTimeDateTimeList, Duration.ofMinutes(10));
  }

  private static List<ZonedInterval> getGapsFromHourlyData(ZonedInterval trainingInterval,
          List<ZonedDateTime> waitTimeDateTimeList) {
    return getGapsInTrainingData(trainingInterval, waitTimeDateTimeList, HOURS.getDuration());
  }

  /**
   * Return all empty periods within data
   *
   * @param trainingInterval interval to check
   * @param waitTimeDateTimeList  list of points in data
   * @param dataOccurrenceFrequency interval for which data should be present in the summarized dataset
   * @return gaps within filtered data
   */
  private static List<ZonedInterval> getGapsInTrainingData(ZonedInterval trainingInterval,
          List<ZonedDateTime> waitTimeDateTimeList,
          Duration dataOccurrenceFrequency) {
    if (trainingInterval == null || trainingInterval.isEmpty()) {
      return Collections.emptyList();
    }

    // Points are kept when start is at or before them and they are before the end, a half-open
    // range. A point at the end time is dropped.
    List<ZonedDateTime> filteredTrainingData = waitTimeDateTimeList
            .stream()
            .filter(timeSeriesPoint -> !timeSeriesPoint.isBefore(trainingInterval.getStartTime())
                    && timeSeriesPoint.isBefore(trainingInterval.getEndTime()))
            .collect(Collectors.toList());
    if (filteredTrainingData.isEmpty()) {
      return new ArrayList<>(List.of(trainingInterval));
    }

    List<ZonedInterval> gaps = new ArrayList<>();
    long minutesInPeriod = dataOccurrenceFrequency.toMinutes();

    // Add missing time at the beginning if you need
    if (filteredTrainingData.get(0).isBefore(trainingInterval.getStartTime())) {
      gaps.add(new ZonedInterval(trainingInterval.getStartTime(), trainingInterval.getStartTime()));
    }

    // Check for gaps
    ZonedDateTime expectedDataPoint = trainingInterval.getStartTime();
    for (ZonedDateTime actualDataPoint : filteredTrainingData) {
      // A point off the expected grid resets the expectation to that point plus one period, so
      // later points are measured from actual data. An earlier or duplicate point produces no gap.
      if (!actualDataPoint.equals(expectedDataPoint)) {
        if (actualDataPoint.isAfter(expectedDataPoint)) {
          gaps.add(new ZonedInterval(expectedDataPoint, actualDataPoint));
        }
        // plusMinutes works on elapsed time, so an hourly grid survives DST in zoned time.
        expectedDataPoint = actualDataPoint.plusMinutes(minutesInPeriod);
        continue;
      }
      expectedDataPoint = expectedDataPoint.plusMinutes(minutesInPeriod);
    }

    // Add missing time at the end
    ZonedDateTime lastDataPoint = filteredTrainingData.get(filteredTrainingData.size() - 1).plusMinutes(minutesInPeriod);
    if (lastDataPoint.isBefore(trainingInterval.getEndTime())) {
      gaps.add(new ZonedInterval(lastDataPoint, trainingInterval.getEndTime()));
    }

    return gaps;
  }

  /**
   * Divide full gap into sub-gaps not covered by already present data intervals
   *
   * @param fullGap        identified hole in gaps
   * @param coveringGaps filling in gaps present in data
   * @return sub-gaps
   */
  private static List<ZonedInterval> coverGap(ZonedInterval fullGap, List<ZonedInterval> coveringGaps) {
    List<ZonedInterval> newGaps = new ArrayList<>();

    // Start gap
    ZonedDateTime dataStart = coveringGaps.get(0).getStartTime();
    if (dataStart.isAfter(fullGap.getStartTime())) {
      newGaps.add(new ZonedInterval(fullGap.getStartTime(), dataStart));
    }

    // Middle gaps
    for (int i = 1; i < coveringGaps.size(); i++) {
      ZonedDateTime gapStart = coveringGaps.get(i).getStartTime();
      ZonedDateTime gapEnd = coveringGaps.get(i - 1).getEndTime();
      newGaps.add(new ZonedInterval(gapEnd, gapStart));
    }

    // End gap
    ZonedDateTime dataEnd = coveringGaps.get(coveringGaps.size() - 1).getEndTime();
    if (dataEnd.isBefore(fullGap.getEndTime())) {
      newGaps.add(new ZonedInterval(dataEnd, fullGap.getEndTime()));
    }

    return newGaps;
  }

  private static List<ZonedInterval> getIntervalsFromPoints(List<TimeSeriesPoint> points) {
    // Sorts the caller's list in place. Points more than an hour apart split runs. Each run ends
    // one hour after its last point, so 10:00, 11:00, 13:00 gives 10:00 to 12:00 and 13:00 to
    // 14:00. An empty list throws.
    points.sort(Comparator.comparing(TimeSeriesPoint::getDateTime));
    List<ZonedInterval> result = new ArrayList<>();
    int startIndex = 0;
    for (int i = 1; i < points.size(); i++) {
      ZonedDateTime lastIntervalPoint = points.get(i - 1).getDateTime();
      ZonedDateTime nextInterval = points.get(i).getDateTime();
      long hours = Duration.between(lastIntervalPoint, nextInterval).toHours();
      // toHours truncates, so a spacing under two hours, such as 90 minutes, still joins one run.
      if (hours > 1) {
        result.add(new ZonedInterval(points.get(startIndex).getDateTime(), lastIntervalPoint.plusHours(1)));
        startIndex = i;
      }
    }
    result.add(new ZonedInterval(points.get(startIndex).getDateTime(), points.get(points.size() - 1).getDateTime().plusHours(1)));
    return result;
  }

  private static List<ZonedInterval> extendGapsToHour(List<ZonedInterval> gaps) {
    Set<ZonedInterval> result = new LinkedHashSet<>();
    for (ZonedInterval gap : gaps) {
      if (gap.getStartTime().getMinute() == 0 && gap.getEndTime().getMinute() == 0) {
        continue;
      }
      if (gap.getStartTime().getMinute() != 0) {
        ZonedDateTime start = gap.getStartTime().truncatedTo(HOURS);
        ZonedDateTime end = start.plusHours(1);
        result.add(new ZonedInterval(start, end));
      }
      if (gap.getEndTime().getMinute() != 0) {
        ZonedDateTime start = gap.getEndTime().truncatedTo(HOURS);
        ZonedDateTime end = start.plusHours(1);
        result.add(new ZonedInterval(start, end));
      }
    }
    return new ArrayList<>(result);
  }

  @SafeVarargs
  private static List<TimeSeriesPoint> mergeDataPoints(List<TimeSeriesPoint>... lists) {
    return Stream.of(lists)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());
  }

}
