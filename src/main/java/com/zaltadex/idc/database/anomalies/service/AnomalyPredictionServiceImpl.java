/*
 * Computes hourly predictions for a database's hourly wait-time series with a double-seasonal
 * predictor, both to fill in past days and to cover a forward horizon. runAnomaliesPrediction runs
 * the past path and then the future path, and each path is gated by database parameters: the
 * enabled flag and the stored last-run dates. Each path loads the ten-minute, hourly and
 * prediction points for its interval once into a PredictionDataBuffers instance, then trims the
 * training interval around gaps. It then takes a permit from the shared anomalyExecutionSemaphore,
 * computes the predictions and stores them through the DAO. Progress is written back as database
 * parameters, and later calls read those parameters to decide what is left to do.
 */
package com.zaltadex.idc.database.anomalies.service;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.anomalies.api.AnomalyPredictionListener;
import com.zaltadex.idc.database.anomalies.dao.AnomalyPredictionDao;
import com.zaltadex.idc.database.anomalies.domain.PredictionDataAnalysis;
import com.zaltadex.idc.database.anomalies.domain.PredictionSeries;
import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.telletix.analytics.predictor.DoubleSeasonalPredictor;
import com.telletix.analytics.predictor.Predictor;
import com.telletix.dpa.core.utils.LoggingSemaphore;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All collaborators and limits arrive through setters and none are checked, so every one must be
 * set before the first call. The shown code has no locking of its own; how many runs go ahead at
 * once is bounded only by the injected semaphore.
 */
public class AnomalyPredictionServiceImpl implements AnomalyPredictionService, AnomalyPredictionServiceJmx {
    private static final Logger LOGGER = LoggerFactory.getLogger(AnomalyPredictionServiceImpl.class);

    /**
     * Used only when no past-run date is stored. The DAO is asked for monitoring dates covering up
     * to this many days, and the last element of that list, taken at the start of its day, becomes
     * the start of the backfill.
     */
    private static final int MAX_MONITORED_DAYS_FOR_PAST_PREDICTIONS = 30;

    private AnomalyPredictionDao anomalyPredictionDao;
    private IgniteParameterService parameterService;
    private ClockService clockService;
    private AnomalyPredictionListener anomalyPredictionListener;
    /**
     * Shared permit pool that guards the DAO-heavy prediction work. Every successful acquire in
     * this class is paired with a release in a finally block.
     */
    private LoggingSemaphore anomalyExecutionSemaphore;
    /**
     * Timeout for tryAcquire. When it runs out, that run is skipped and a warning is logged.
     */
    private long permitTimeoutSeconds;

    /**
     * Whole days, as counted by Duration.toDays, that a trimmed training interval must cover
     * before any prediction is made.
     */
    private int minTrainingDays;
    /**
     * Length of the training window before each prediction time. It also sets how far back the
     * past-path buffer is loaded.
     */
    private int maxTrainingDays;
    /**
     * Passed to AnomalyTrainingDataUtils.cutTrainingIntervalNoPredictions as its limit when it
     * trims the training interval around stretches without predictions.
     */
    private int maxGapNoPredictions;

    /**
     * Second switch for the past path, alongside the per-database ANOMALY_DETECTION_ENABLED
     * parameter.
     */
    private boolean predictPastEnabled;

    /**
     * Runs the past path before the future path. The past interval ends at the last future-run
     * date, so it must be read before predictForFuture overwrites that date. The two paths have
     * separate try blocks, so a failure in the past path is logged and the future path still runs.
     * Exceptions are logged, never rethrown.
     */
    @Override
    public void runAnomaliesPrediction(Integer databaseId) {
        try {
            if (isOkToRunPredictionsInThePast(databaseId)) {
                predictForPastDates(databaseId);
            }
        } catch (Exception e) {
            LOGGER.error("Not able to calculate predictions for the past dates for current time equal to {}",
                    clockService.getZonedDateTime(), e);
        }
        try {
            if (isOkToRun(databaseId)) {
                predictForFuture(databaseId);
            }
        } catch (Exception e) {
            LOGGER.error("Not able to calculate predictions for the future dates for current time equal to {}",
                    clockService.getZonedDateTime(), e);
        }
    }

    /**
     * Finds the past interval that still lacks predictions and splits it at long data gaps. It
     * then predicts one day at a time for each piece while holding a permit.
     */
    @Override
    public void predictForPastDates(Integer databaseId) {
        long startTime = TimingService.getStartTime();
        try {
            ZonedDateTime zonedDateTime = clockService.getZonedDateTime();
            Optional<ZonedInterval> predictionIntervalForPast =
                    getPredictionIntervalForPastPredictions(databaseId, DateTimeUtils.roundToHour(zonedDateTime));
            if (predictionIntervalForPast.isEmpty()) {
                // Storing the current time when there is nothing to do makes
                // isRightTimeIntervalForPrediction skip the next calls.
                setLastAnomalyDetectionPastDatesParam(databaseId, zonedDateTime);
                return;
            }

            ZonedInterval predictionIntervalForPastDates = predictionIntervalForPast.get();
            LOGGER.trace("Starting prediction for past period, analysing interval: {}",
                    predictionIntervalForPastDates);

            // The buffer reaches maxTrainingDays before the interval start, so the per-day
            // training windows read from one DAO load instead of querying each day.
            ZonedInterval neededTrainingDataInterval = new ZonedInterval(
                    predictionIntervalForPastDates.getStartTime().minusDays(maxTrainingDays),
                    predictionIntervalForPastDates.getEndTime()
            );

            PredictionDataBuffers databaseDataBuffer =
                    new PredictionDataBuffers(databaseId, neededTrainingDataInterval);

            List<ZonedInterval> intervals =
                    analyzeDataForPastDates(databaseId, predictionIntervalForPastDates, databaseDataBuffer);
            // Only a true result may be followed by release in the finally block; on false,
            // nothing was acquired and nothing is released.
            if (acquireRepositoryDataSourcePermit(TimingEvent.ANOMALY_PREDICTION_HISTORICAL_CALCULATION, databaseId,
                    getClass().getName() + ".predictForPastDates[dbId=" + databaseId + "]")) {
                try {
                    int pastPredictions = 0;
                    for (ZonedInterval interval : intervals) {
                        // The first prediction starts at the piece's start rounded to the hour.
                        // Each later one starts at midnight of the next day. For example, a piece
                        // from 14:00 one day to 06:00 two days later predicts from 14:00, from
                        // 00:00 the next day and from 00:00 the day after, then stops because
                        // 00:00 of the third day is not before 06:00.
                        ZonedDateTime predictionDate = DateTimeUtils.roundToHour(interval.getStartTime());
                        ZonedDateTime dateTime = interval.getEndTime();
                        while (predictionDate.isBefore(dateTime)) {
                            // Each call adds its predictions to the buffer, so the no-prediction
                            // trimming in the following days' analyzeData sees the earlier days as
                            // predicted.
                            pastPredictions += predictForThePast(databaseId, predictionDate, databaseDataBuffer);
                            predictionDate = DateTimeUtils.roundToBeginningOfDay(predictionDate.plusDays(1));
                        }
                    }

                    // The listener hears about it only when the DAO reported at least one stored
                    // prediction across all pieces.
                    if (pastPredictions > 0) {
                        anomalyPredictionListener.pastPredictionComputed(databaseId);
                    }
                } finally {
                    anomalyExecutionSemaphore.release();
                }
            } else {
                LOGGER.warn("Failed to acquire repository datasource permit for past predictions.");
            }
        } finally {
            // Timing is recorded even when an exception leaves the method.
            TimingService.end(TimingEvent.ANOMALY_PREDICTION_HISTORICAL_CALCULATION, startTime, databaseId);
        }
    }

    /**
     * All three conditions must hold: the ANOMALY_DETECTION_ENABLED parameter is true,
     * predictPastEnabled is set, and the stored past date allows a run. Because of &&,
     * isRightTimeIntervalForPrediction, which can write a parameter, is called only when
     * predictPastEnabled is true.
     */
    @VisibleForTesting
    boolean isOkToRunPredictionsInThePast(Integer databaseId) {
        ZonedDateTime zonedDateTime = clockService.getZonedDateTime();

        ParameterValue parameter = parameterService.getDatabaseParameterValue(databaseId,
                Parameter.ANOMALY_DETECTION_ENABLED);

        boolean anomalyDetectionEnabled = parameter != null && parameter.getBoolean();
        if (!anomalyDetectionEnabled) {
            LOGGER.trace("Anomaly detection disabled");

            return false;
        }

        return predictPastEnabled && isRightTimeIntervalForPrediction(databaseId, zonedDateTime);
    }

    /**
     * Trains on the window that ends at predictionDate and predicts one day. Returns the DAO's
     * count of stored predictions, or 0. The past-run date is advanced to predictionDate whether
     * or not training data suffices, so a stopped loop resumes after the last day it handled.
     */
    private int predictForThePast(Integer databaseId, ZonedDateTime predictionDate,
                                  PredictionDataBuffers dataBuffers) {
        ZonedInterval trainingInterval = getIdealTrainingInterval(predictionDate);
        LOGGER.trace("Anomaly prediction for the past: training interval before cutting the gaps [{}]",
                trainingInterval);

        PredictionDataAnalysis predictionData = analyzeData(databaseId, trainingInterval, dataBuffers);
        LOGGER.trace("Anomaly prediction for the past: final training interval after cutting the gaps [{}]",
                predictionData.getTrainingInterval());

        if (!hasEnoughTrainingData(predictionData.getTrainingInterval())) {
            setLastAnomalyDetectionPastDatesParam(databaseId, predictionDate);
            LOGGER.trace("Anomaly prediction for the past has not enough training data, minimum" +
                            " is {} days, have {} days", minTrainingDays,
                    predictionData.getTrainingInterval().getDuration().toDays());
            return 0;
        }

        int predictions = calculatePastPredictions(databaseId, predictionData, 1, dataBuffers);
        setLastAnomalyDetectionPastDatesParam(databaseId, predictionDate);

        return predictions;
    }

    /**
     * Trains on data up to now and predicts the horizon set by the
     * ANOMALY_DETECTION_PREDICTION_HORIZON parameter. On success it stores the run time and the
     * start of the training interval used.
     */
    @Override
    public void predictForFuture(Integer databaseId) {
        long startTime = TimingService.getStartTime();

        try {
            ZonedDateTime zonedDateTime = clockService.getZonedDateTime();

            ZonedInterval trainingInterval = getTrainingInterval(databaseId, zonedDateTime);
            LOGGER.trace("Anomaly prediction: training interval before cutting the gaps [{}]",
                    trainingInterval);

            PredictionDataBuffers dataBuffer = new PredictionDataBuffers(databaseId, trainingInterval);
            PredictionDataAnalysis predictionData = analyzeData(databaseId, trainingInterval, dataBuffer);
            LOGGER.trace("Anomaly prediction: final training interval after cutting the gaps [{}]",
                    predictionData.getTrainingInterval());

            if (!hasEnoughTrainingData(predictionData.getTrainingInterval())) {
                // toDays truncates, so 9 days and 20 hours of data counts as 9.
                int trainingDuration = (int) predictionData.getTrainingInterval().getDuration().toDays();
                int daysToMinimum = (minTrainingDays - trainingDuration);
                // Postpones the next future run until the data can suffice. For example, with
                // minTrainingDays 14 and 10 days of data, daysToMinimum is 4 and the stored date
                // is today's midnight plus 4 days minus one second, the last second of the third
                // day after today. isOkToRun then skips until the fourth day begins.
                setLastAnomalyDetectionRunParam(databaseId, zonedDateTime.truncatedTo(ChronoUnit.DAYS)
                        .plusDays(daysToMinimum).minusSeconds(1));
                LOGGER.trace("Anomaly prediction has not enough training data, minimum is {} days, have {} days",
                        minTrainingDays, predictionData.getTrainingInterval().getDuration().toDays());
                return;
            }

            if (acquireRepositoryDataSourcePermit(TimingEvent.ANOMALY_PREDICTION_CALCULATION, databaseId,
                    getClass().getName() + ".predictForFuture[dbId=" + databaseId + "]")) {
                try {
                    // The horizon parameter is read again here.
                    calculateFuturePredictions(databaseId, predictionData, getMaxPredictedDays(databaseId),
                            dataBuffer);
                    // The run date and the learning start are written only after a successful
                    // calculation under the permit. If the permit is not granted, nothing is
                    // stored and isOkToRun lets the next call try again.
                    setLastAnomalyDetectionRunParam(databaseId, zonedDateTime);
                    setStartOfLearningParam(databaseId, predictionData.getTrainingInterval().getStartTime());
                } finally {
                    anomalyExecutionSemaphore.release();
                }
            } else {
                LOGGER.warn("Failed to acquire repository datasource permit for future predictions.");
            }

        } finally {
            TimingService.end(TimingEvent.ANOMALY_PREDICTION_CALCULATION, startTime, databaseId);
        }
    }

    /**
     * The future and past paths differ only in the horizon and in which DAO store method receives
     * the series.
     */
    private int calculateFuturePredictions(Integer databaseId, PredictionDataAnalysis predictionData,
                                           int maxPredictedDays, PredictionDataBuffers dataBuffers) {
        return calculatePredictions(databaseId, predictionData, maxPredictedDays, dataBuffers,
                series -> anomalyPredictionDao.updatePredictionsAndEraseFuturePredictions(series));
    }

    private int calculatePastPredictions(Integer databaseId, PredictionDataAnalysis predictionData,
                                         int daysToPredict, PredictionDataBuffers dataBuffers) {
        return calculatePredictions(databaseId, predictionData, daysToPredict, dataBuffers,
                series -> anomalyPredictionDao.updatePredictionsForIntervalOnly(series));
    }

    /**
     * Builds the series, passes it to the given DAO store function and copies the predicted values
     * into the buffer. A null series returns 0 and leaves the buffer unchanged.
     */
    private int calculatePredictions(Integer databaseId, PredictionDataAnalysis predictionData, int daysToPredict,
                                     PredictionDataBuffers dataBuffers,
                                     Function<PredictionSeries, Integer> databaseConsumer) {
        PredictionSeries predictionSeries =
                calculatePredictionSeries(databaseId, predictionData, daysToPredict);

        if (predictionSeries == null) {
            return 0;
        }

        int predictions = databaseConsumer.apply(predictionSeries);
        // update data buffers so they can be used for the next periods
        dataBuffers.updatePredictions(predictionSeries.getPrediction());

        return predictions;
    }

    /**
     * Fills gaps in the hourly data and refuses to train if any hourly point is still missing. It
     * then trains an hourly DoubleSeasonalPredictor from the first point's local time and predicts
     * from the hour after the last point.
     */
    private PredictionSeries calculatePredictionSeries(Integer databaseId, PredictionDataAnalysis predictionData,
                                                       int daysToPredict) {
        LOGGER.trace("Anomaly prediction: Using {} measured data points",
                predictionData.getWaitTimeHourly().size());

        // The filled list, not the raw hourly list, is the training input, and the difference
        // between their sizes is logged as the number of filled points.
        List<TimeSeriesPoint> points = AnomalyTrainingDataUtils.fillGaps(predictionData);
        LOGGER.trace("Anomaly prediction: {} data points filled because of gaps",
                points.size() - predictionData.getWaitTimeHourly().size());

        long missingPoints = AnomalyTrainingDataUtils.getNumberOfMissingPoints(predictionData.getTrainingInterval(),
                points);
        if (missingPoints != 0) {
            LOGGER.error("Skipping anomaly prediction - missing {} data points in series", missingPoints);
            return null;
        }
        // The one-hour step has to match the hourly spacing of the points and of the prediction
        // grid.
        Predictor predictor = new DoubleSeasonalPredictor(Duration.ofHours(1));
        predictor.train(points.stream().mapToDouble(TimeSeriesPoint::getValue).toArray(),
                points.get(0).getDateTime().toLocalDateTime());

        // One hour after the last training point, truncated to the hour, is the first predicted
        // hour. For example, a last point at 23:00 starts the predictions at 00:00.
        ZonedInterval predictionInterval = getPredictionInterval(
                points.get(points.size() - 1).getDateTime().plusHours(1), daysToPredict);
        LOGGER.trace("Anomaly prediction: predict interval [{}]", predictionInterval);

        // The step count is taken between local date-times, so one day always gives 24 steps, even
        // across a daylight-saving change.
        predictor.predict(
                (int) Duration.between(predictionInterval.getStartTime().toLocalDateTime(),
                        predictionInterval.getEndTime().toLocalDateTime()).toHours(),
                predictionInterval.getStartTime().toLocalDateTime());

        return new PredictionSeries(databaseId, predictionInterval.getStartTime(), predictor.getPredictionResults());
    }

    @NotNull
    private ZonedInterval getIdealTrainingInterval(ZonedDateTime time) {
        ZonedDateTime predictionTime = DateTimeUtils.roundToHour(time);
        ZonedDateTime trainingStart = predictionTime
                .minusDays(maxTrainingDays).truncatedTo(ChronoUnit.DAYS); // round date from beginning of training
        return new ZonedInterval(trainingStart, predictionTime);
    }

    /**
     * Starts from the ideal window. A forced learning date, truncated to midnight in the zone of
     * time, replaces the window start only when it lies strictly between the ideal start and time,
     * so it can only shorten training. A date at or before the ideal start is ignored without a
     * log. A date at or after time is ignored with a warning.
     */
    @Override
    public ZonedInterval getTrainingInterval(Integer databaseId, ZonedDateTime time) {
        ZonedInterval intervalWithMaximumTrainingDays = getIdealTrainingInterval(time);

        ParameterValue parameterValue = parameterService.getDatabaseParameterValue(databaseId,
                Parameter.ANOMALY_DETECTION_FORCE_LEARNING_DATE);

        if (!parameterValue.isEmpty()) {
            ZonedDateTime startOfInterval = ZonedDateTime.ofInstant(parameterValue.getDate().toInstant(),
                    time.getZone()).truncatedTo(ChronoUnit.DAYS);
            if (startOfInterval.isBefore(time) && startOfInterval.isAfter(
                    intervalWithMaximumTrainingDays.getStartTime())) {
                return new ZonedInterval(startOfInterval, intervalWithMaximumTrainingDays.getEndTime());
            } else if (!startOfInterval.isBefore(time)) {
                LOGGER.warn(
                        "ANOMALY_DETECTION_FORCE_LEARNING_DATE parameter is set to future to [{}]. It will be ignored until applicable.",
                        startOfInterval);
            }
        }

        return intervalWithMaximumTrainingDays;
    }

    /**
     * Works out the start, then the end, then trims the start past predictions already stored. The
     * start is the stored past-run date rounded to the hour; if there is none, it is the start of
     * the day of the last monitoring date from the DAO. The end is the last future-run date
     * rounded to the hour; if there is none, it is currentDate. Returns empty when there is
     * nothing left between start and end.
     */
    @VisibleForTesting
    Optional<ZonedInterval> getPredictionIntervalForPastPredictions(Integer databaseId, ZonedDateTime currentDate) {
        ZonedDateTime lastAnomalyDetectionPastDatesParam = getLastAnomalyDetectionPastDatesParam(databaseId);
        ZonedDateTime predictionIntervalStart;

        if (lastAnomalyDetectionPastDatesParam != null) {
            // return empty if the last past prediction run is not before the current date
            if (!lastAnomalyDetectionPastDatesParam.isBefore(currentDate)) {
                LOGGER.trace("Nothing to predict to the past - last past prediction run is in the future ({}).",
                        lastAnomalyDetectionPastDatesParam);
                return Optional.empty();
            }
            predictionIntervalStart = DateTimeUtils.roundToHour(lastAnomalyDetectionPastDatesParam);
            LOGGER.trace("Start of the prediction interval set to {} - determined by the last run of " +
                    "past predictions.", predictionIntervalStart);
        } else {
            List<ZonedDateTime> pastDatesTime = anomalyPredictionDao.getMonitoringDatesByDaysCount(databaseId,
                    MAX_MONITORED_DAYS_FOR_PAST_PREDICTIONS);
            if (CollectionUtils.isNotEmpty(pastDatesTime)) {
                predictionIntervalStart = DateTimeUtils.roundToBeginningOfDay(
                        pastDatesTime.get(pastDatesTime.size() - 1));
                LOGGER.trace("Start of the prediction interval set to {} - determined by the 30th monitored day.",
                        predictionIntervalStart);
            } else {
                LOGGER.trace("Unable to get monitoring data from DB for past predictions for current day {}.",
                        currentDate);
                // With no monitoring data at all, the current date is stored so the following
                // calls are skipped.
                setLastAnomalyDetectionPastDatesParam(databaseId, currentDate);
                return Optional.empty();
            }
        }

        ZonedInterval predictionInterval;
        ZonedDateTime lastAnomalyDetectionRunParam = getLastAnomalyDetectionRunParam(databaseId);

        if (lastAnomalyDetectionRunParam != null) {
            // return empty if prediction interval does not start before the last future prediction run
            if (!predictionIntervalStart.isBefore(lastAnomalyDetectionRunParam)) {
                LOGGER.trace("Nothing to predict to the past - prediction interval start time " +
                                "({}) is after last future prediction run ({}).",
                        predictionIntervalStart, lastAnomalyDetectionRunParam);
                return Optional.empty();
            }
            predictionInterval = new ZonedInterval(predictionIntervalStart,
                    DateTimeUtils.roundToHour(lastAnomalyDetectionRunParam));
            LOGGER.trace("Prediction interval set to {}", predictionInterval);
        } else {
            predictionInterval = new ZonedInterval(predictionIntervalStart, currentDate);
            LOGGER.trace("Prediction interval set to {}.", predictionInterval);
        }

        // Looks up predictions already stored in the interval. The list returned by the DAO is
        // sorted in place, so it must be mutable.
        List<TimeSeriesPoint> predictions = anomalyPredictionDao.getPredictionValues(databaseId, predictionInterval);

        if (CollectionUtils.isNotEmpty(predictions)) {
            predictions.sort(Comparator.comparing(TimeSeriesPoint::getDateTime));
            ZonedDateTime lastPredictionTime = predictions.get(predictions.size() - 1).getDateTime();
            lastPredictionTime = lastPredictionTime.plusHours(1);
            ZonedDateTime predictionIntervalEnd = predictionInterval.getEndTime();

            // if past predictions are already computed, nothing to do
            if (!lastPredictionTime.isBefore(predictionIntervalEnd)) {
                LOGGER.trace("Nothing to predict to the past, past predictions already computed.");
                return Optional.empty();
            }

            // Example: for an interval from 00:00 to 18:00 whose latest stored prediction is at
            // 11:00, the remaining interval is 12:00 to 18:00.
            predictionInterval = new ZonedInterval(lastPredictionTime, predictionIntervalEnd);
            LOGGER.trace("Prediction interval set to {}", predictionInterval);
        }

        return Optional.of(predictionInterval);
    }

    /**
     * Example: 13:40 with 2 days gives the interval from 13:00 to 13:00 two days later.
     */
    @VisibleForTesting
    public ZonedInterval getPredictionInterval(ZonedDateTime time, int maxPredictedDays) {
        // truncate because we are interested in hour grid
        ZonedDateTime truncatedDate = time.truncatedTo(ChronoUnit.HOURS);
        ZonedDateTime endDate = truncatedDate.plusDays(maxPredictedDays);
        return new ZonedInterval(truncatedDate, endDate);
    }

    /**
     * Allows at most one future run per day. A stored run date at or after the start of the
     * current day stops the run. A missing date lets it run.
     */
    @VisibleForTesting
    boolean isOkToRun(Integer databaseId) {
        ParameterValue parameter = parameterService.getDatabaseParameterValue(databaseId,
                Parameter.ANOMALY_DETECTION_ENABLED);

        boolean anomalyDetectionEnabled = parameter != null && parameter.getBoolean();
        if (!anomalyDetectionEnabled) {
            LOGGER.trace("Anomaly detection disabled");

            return false;
        }

        ZonedDateTime lastAnomalyDetectionRunParam = getLastAnomalyDetectionRunParam(databaseId);
        if (lastAnomalyDetectionRunParam != null) {
            if (DateTimeUtils.isAfterOrEqual(lastAnomalyDetectionRunParam,
                    clockService.getZonedDateTime().truncatedTo(ChronoUnit.DAYS))) {
                LOGGER.trace("Skipping anomaly prediction - prediction already computed at {}.",
                        lastAnomalyDetectionRunParam);

                return false;
            }
        }
        return true;
    }

    /**
     * Reads the training interval from the buffer and finds gaps from the timestamps of both
     * wait-time series. It first cuts the interval around large gaps measured against the horizon,
     * then around stretches without predictions using maxGapNoPredictions. Finally it clips all
     * points and gaps to the trimmed interval, which is the one hasEnoughTrainingData checks.
     */
    private PredictionDataAnalysis analyzeData(int databaseId, ZonedInterval trainingInterval,
                                               PredictionDataBuffers dataBuffer) {
        int maxPredictedDays = getMaxPredictedDays(databaseId);

        List<TimeSeriesPoint> waitTimeTenMinutes = dataBuffer.getValuesForTenMinutesWaitTimes(trainingInterval);
        List<TimeSeriesPoint> waitTimeHourly = dataBuffer.getValuesForHourlyWaitTimes(trainingInterval);

        // get gaps in data
        List<ZonedInterval> gaps = AnomalyTrainingDataUtils.getGaps(trainingInterval,
                waitTimeTenMinutes.stream().map(TimeSeriesPoint::getDateTime).collect(Collectors.toList()),
                waitTimeHourly.stream().map(TimeSeriesPoint::getDateTime).collect(Collectors.toList())
        );
        List<TimeSeriesPoint> predictions = dataBuffer.getValuesForPredictions(trainingInterval);
        ZonedInterval adjustedInterval =
                AnomalyTrainingDataUtils.cutTrainingIntervalLargeGap(trainingInterval, gaps, maxPredictedDays);
        adjustedInterval = AnomalyTrainingDataUtils.cutTrainingIntervalNoPredictions(adjustedInterval, gaps,
                predictions.stream().map(TimeSeriesPoint::getDateTime).collect(Collectors.toList()),
                maxGapNoPredictions);

        waitTimeTenMinutes = filterPointsForInterval(waitTimeTenMinutes, adjustedInterval);
        waitTimeHourly = filterPointsForInterval(waitTimeHourly, adjustedInterval);
        gaps = filterGapsForInterval(gaps, adjustedInterval);
        predictions = filterPointsForInterval(predictions, adjustedInterval);

        return new PredictionDataAnalysis(waitTimeTenMinutes, waitTimeHourly, gaps, adjustedInterval, predictions,
                maxPredictedDays);
    }

    /**
     * Splits the interval into pieces separated by gaps longer than the horizon. Shorter gaps stay
     * inside a piece for the training steps to deal with.
     */
    private List<ZonedInterval> analyzeDataForPastDates(int databaseId, ZonedInterval trainingInterval,
                                                        PredictionDataBuffers databaseDataBuffer) {
        int maxPredictedDays = getMaxPredictedDays(databaseId);

        List<TimeSeriesPoint> waitTimeTenMinutes = databaseDataBuffer.getValuesForTenMinutesWaitTimes(trainingInterval);
        List<TimeSeriesPoint> waitTimeHourly = databaseDataBuffer.getValuesForHourlyWaitTimes(trainingInterval);

        List<ZonedInterval> gaps = AnomalyTrainingDataUtils.getGaps(trainingInterval,
                waitTimeTenMinutes.stream().map(TimeSeriesPoint::getDateTime).collect(Collectors.toList()),
                waitTimeHourly.stream().map(TimeSeriesPoint::getDateTime).collect(Collectors.toList())
        );

        List<ZonedInterval> adjustedIntervals = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(gaps)) {
            // Gaps are sorted in place so the pieces are built left to right.
            gaps.sort(Comparator.comparing(ZonedInterval::getStartTime));

            ZonedDateTime trainingIntervalStartTime = trainingInterval.getStartTime();
            for (ZonedInterval gap : gaps) {
                // only gaps longer than the predicted horizon split the interval
                if (gap.getDuration().toMillis() > (maxPredictedDays * 86400000L)) {
                    ZonedInterval adjustedInterval =
                            new ZonedInterval(trainingIntervalStartTime, gap.getStartTime());
                    trainingIntervalStartTime = gap.getEndTime();
                    adjustedIntervals.add(adjustedInterval);
                }
            }

            // An unchanged start means no gap was long enough, so the whole interval is one piece.
            if (trainingIntervalStartTime.isEqual(trainingInterval.getStartTime())) {
                adjustedIntervals.add(trainingInterval);
            } else {
                ZonedInterval lastInterval = new ZonedInterval(
                        trainingIntervalStartTime,
                        trainingInterval.getEndTime());

                // add last interval only if valid
                if (!lastInterval.isEmpty()) {
                    adjustedIntervals.add(lastInterval);
                }
            }
        } else {
            adjustedIntervals.add(trainingInterval);
        }

        return adjustedIntervals;
    }

    /**
     * Keeps the points whose timestamp the interval contains, in their original order.
     */
    @VisibleForTesting
    List<TimeSeriesPoint> filterPointsForInterval(List<TimeSeriesPoint> points,
                                                  ZonedInterval adjustedInterval) {
        return points.stream()
                .filter(p -> adjustedInterval.contains(p.getDateTime()))
                .collect(Collectors.toList());
    }

    /**
     * Clips each overlapping gap to the interval and drops any gap whose intersection is absent.
     */
    @VisibleForTesting
    List<ZonedInterval> filterGapsForInterval(List<ZonedInterval> gaps,
                                              ZonedInterval adjustedInterval) {
        return gaps.stream()
                .filter(g -> g.overlaps(adjustedInterval))
                .map(g -> adjustedInterval.intersection(g).orElse(null))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Whole days only, so 13 days and 23 hours fails a 14-day minimum.
     */
    private boolean hasEnoughTrainingData(ZonedInterval interval) {
        return interval.getDuration().toDays() >= minTrainingDays;
    }

    // getting max predicted days from Database parameter
    private int getMaxPredictedDays(int databaseId) {
        // The parameter is read on every call and never cached, so a change applies on the next
        // analysis.
        return parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_PREDICTION_HORIZON)
                .getInteger();
    }

    private void setStartOfLearningParam(Integer databaseId, ZonedDateTime date) {
        // Stored as a java.util.Date, so only the instant is kept and the time zone is lost.
        ParameterValue parameterValue = new ParameterValue(Date.from(date.toInstant()));
        parameterService.updateDatabaseParameterValue(databaseId,
                Parameter.ANOMALY_DETECTION_START_OF_LEARNING_DATE, parameterValue);
    }

    private void setLastAnomalyDetectionRunParam(Integer databaseId, ZonedDateTime date) {
        ParameterValue parameterValue = new ParameterValue(Date.from(date.toInstant()));
        parameterService.updateDatabaseParameterValue(databaseId, Parameter.ANOMALY_PREDICTION_LAST_DATE,
                parameterValue);
    }

    /**
     * Reads back the date written by setLastAnomalyDetectionRunParam in the system default zone.
     * An empty parameter gives null.
     */
    private ZonedDateTime getLastAnomalyDetectionRunParam(Integer databaseId) {
        ParameterValue lastRunValue = parameterService.getDatabaseParameterValue(databaseId,
                Parameter.ANOMALY_PREDICTION_LAST_DATE);
        if (!lastRunValue.isEmpty()) {
            return ZonedDateTime.ofInstant(lastRunValue.getDate().toInstant(), ZoneId.systemDefault());
        }
        return null;
    }

    private void setLastAnomalyDetectionPastDatesParam(Integer databaseId, ZonedDateTime date) {
        ParameterValue parameterValue = new ParameterValue(Date.from(date.toInstant()));
        parameterService.updateDatabaseParameterValue(databaseId,
                Parameter.ANOMALY_PREDICTION_FOR_PAST_LAST_DATE, parameterValue);
    }

    /**
     * Reads the date written by setLastAnomalyDetectionPastDatesParam in the system default zone;
     * an empty parameter gives null, which callers treat as never run.
     */
    private ZonedDateTime getLastAnomalyDetectionPastDatesParam(Integer databaseId) {
        ParameterValue lastRunValue = parameterService.getDatabaseParameterValue(databaseId,
                Parameter.ANOMALY_PREDICTION_FOR_PAST_LAST_DATE);
        if (!lastRunValue.isEmpty()) {
            return ZonedDateTime.ofInstant(lastRunValue.getDate().toInstant(), ZoneId.systemDefault());
        }
        return null;
    }

    // method to check last run of the predictions and also to save current value of database when is skipped
    private boolean isRightTimeIntervalForPrediction(Integer databaseId, ZonedDateTime currentZonedDate) {
        // Skips when the stored past date is no earlier than midnight of the previous day, and
        // then overwrites it with the current time. For example, at 09:00 with a stored date of
        // 03:00 yesterday, the call is skipped and the stored date becomes 09:00 today.
        ZonedDateTime lastRunOfPastPredictionParam = getLastAnomalyDetectionPastDatesParam(databaseId);
        if (lastRunOfPastPredictionParam != null) {
            ZonedDateTime previousDay = DateTimeUtils.roundToBeginningOfDay(currentZonedDate.minusDays(1));
            if (!lastRunOfPastPredictionParam.isBefore(previousDay)) {
                // store the current date as the last past prediction run
                setLastAnomalyDetectionPastDatesParam(databaseId, currentZonedDate);

                LOGGER.trace("Skipping past anomaly prediction - prediction already computed at {}.",
                        lastRunOfPastPredictionParam);

                return false;
            }
        }
        return true;
    }

    /**
     * Waits up to permitTimeoutSeconds for a permit and returns false on timeout or interruption.
     * The wait is always recorded as a timing event with the -PWAIT suffix. The caller must
     * release only after a true result.
     */
    private boolean acquireRepositoryDataSourcePermit(TimingEvent event, Integer dbId, String name) {
        long startTime = TimingService.getStartTime();
        try {
            return anomalyExecutionSemaphore.tryAcquire(permitTimeoutSeconds, TimeUnit.SECONDS, name);
        } catch (InterruptedException e) {
            return false;
        } finally {
            TimingService.end(event, null, "-PWAIT", startTime, dbId, 1L);
        }
    }

    public void setAnomalyPredictionDao(AnomalyPredictionDao dao) {
        this.anomalyPredictionDao = dao;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setMinTrainingDays(int minTrainingDays) {
        this.minTrainingDays = minTrainingDays;
    }

    public void setMaxTrainingDays(int maxTrainingDays) {
        this.maxTrainingDays = maxTrainingDays;
    }

    public void setClockService(ClockService clockService) {
        this.clockService = clockService;
    }

    public void setMaxGapNoPredictions(int maxGapNoPredictions) {
        this.maxGapNoPredictions = maxGapNoPredictions;
    }

    public boolean isPredictPastEnabled() {
        return predictPastEnabled;
    }

    public void setPredictPastEnabled(boolean predictPastEnabled) {
        this.predictPastEnabled = predictPastEnabled;
    }

    public AnomalyPredictionListener getAnomalyPredictionListener() {
        return anomalyPredictionListener;
    }

    public void setAnomalyPredictionListener(
            AnomalyPredictionListener anomalyPredictionListener) {
        this.anomalyPredictionListener = anomalyPredictionListener;
    }

    public void setAnomalyExecutionSemaphore(LoggingSemaphore anomalyExecutionSemaphore) {
        this.anomalyExecutionSemaphore = anomalyExecutionSemaphore;
    }

    public void setPermitTimeoutSeconds(long permitTimeoutSeconds) {
        this.permitTimeoutSeconds = permitTimeoutSeconds;
    }

    /**
     * Simple database-related buffer of cached range data. It uses ordered tree maps inside, which
     * simplify further filtering by predicate.
     */
    class PredictionDataBuffers {
        /**
         * Per-run cache of the three series in timestamp-keyed TreeMaps. It is an inner class, so
         * it uses the outer anomalyPredictionDao, and it queries all three series once in its
         * constructor. After that, the predictions map grows as calculatePredictions stores new
         * series.
         */
        private final Map<ZonedDateTime, Double> hourlyBuffer = new TreeMap<>();
        private final Map<ZonedDateTime, Double> tenMinutesBuffer = new TreeMap<>();
        private final Map<ZonedDateTime, Double> predictionsBuffer = new TreeMap<>();

        /**
         * All three DAO queries use the same interval, so later reads outside that interval find
         * nothing.
         */
        PredictionDataBuffers(Integer databaseId, ZonedInterval trainingInterval) {
            putValuesIntoBuffer(this.tenMinutesBuffer,
                    anomalyPredictionDao.getWaitTimeTenMinutes(databaseId, trainingInterval));
            putValuesIntoBuffer(this.hourlyBuffer,
                    anomalyPredictionDao.getWaitTimeHourly(databaseId, trainingInterval));
            putValuesIntoBuffer(this.predictionsBuffer,
                    anomalyPredictionDao.getPredictionValues(databaseId, trainingInterval));
        }

        List<TimeSeriesPoint> getValuesForHourlyWaitTimes(ZonedInterval interval) {
            return getValuesForInterval(this.hourlyBuffer, interval);
        }

        List<TimeSeriesPoint> getValuesForTenMinutesWaitTimes(ZonedInterval interval) {
            return getValuesForInterval(this.tenMinutesBuffer, interval);
        }

        List<TimeSeriesPoint> getValuesForPredictions(ZonedInterval interval) {
            return getValuesForInterval(this.predictionsBuffer, interval);
        }

        /**
         * New predictions overwrite any value already held for the same timestamp.
         */
        void updatePredictions(Map<ZonedDateTime, PredictionSeries.PredictionItem> predictionByDateTime) {
            for (Map.Entry<ZonedDateTime, PredictionSeries.PredictionItem> dateToPredictionEntrySet
                    : predictionByDateTime.entrySet()) {
                this.predictionsBuffer.put(dateToPredictionEntrySet.getKey(),
                        dateToPredictionEntrySet.getValue().getPrediction());
            }
        }

        /**
         * Scans the whole map rather than a sub-map. Results come out in key order because the
         * maps are TreeMaps.
         */
        private List<TimeSeriesPoint> getValuesForInterval(Map<ZonedDateTime, Double> buffer, ZonedInterval interval) {
            return buffer.entrySet().stream()
                    .filter(e -> interval.contains(e.getKey()))
                    .map(e -> new TimeSeriesPoint(e.getKey(), e.getValue()))
                    .collect(Collectors.toList());
        }

        /**
         * If one list holds the same timestamp more than once, the later value wins.
         */
        private void putValuesIntoBuffer(Map<ZonedDateTime, Double> buffer, List<TimeSeriesPoint> points) {
            buffer.putAll(points.stream()
                    .collect(Collectors.toMap(
                            TimeSeriesPoint::getDateTime,
                            TimeSeriesPoint::getValue,
                            (oldValue, newValue) -> newValue))
            );
        }
    }
}
