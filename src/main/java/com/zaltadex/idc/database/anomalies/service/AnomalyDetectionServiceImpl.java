/*
 * Runs anomaly detection for each database in ten-minute slots and keeps per-database state about
 * which slot last ran and which databases still need a historical pass. Monitor start,
 * past-prediction events and a disabled-detection check add a database id to the pending set.
 * runAnomalyDetection then first fills wait times for history hours the DAO reports as not yet
 * counted, and only after that does the rolling step. The rolling step blends one or two hourly
 * predictions by minutes past the hour and sums the wait time points for the hour ending at the
 * slot. It stores the result, records the slot for isOkToRun and notifies listeners.
 */
package com.zaltadex.idc.database.anomalies.service;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorListener;
import com.zaltadex.idc.database.anomalies.api.AnomalyPredictionListener;
import com.zaltadex.idc.database.anomalies.dao.AnomalyPredictionDao;
import com.zaltadex.idc.database.anomalies.domain.AnomalyDetectionRecord;
import com.zaltadex.idc.database.anomalies.domain.WaitTimeSeries;
import com.zaltadex.ignite.common.domain.TimeSeriesPoint;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.waittime.RecentWaitTimeManager;
import com.zaltadex.iwc.waittime.dao.WaitTimeDao;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnomalyDetectionServiceImpl implements DatabaseMonitorListener, AnomalyPredictionListener, AnomalyDetectionService, AnomalyDetectionServiceJmx {

    private static final Logger LOGGER = LoggerFactory.getLogger(AnomalyDetectionServiceImpl.class);

    private AnomalyPredictionDao anomalyPredictionDao;
    private IgniteParameterService parameterService;
    private RecentWaitTimeManager recentWaitTimeManager;
    private ClockService clockService;
    /**
     * Backed by a WeakHashMap, so a listener with no other strong reference can drop out and stop
     * being notified.
     */
    private final Set<AnomalyDetectionListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Database ids waiting for a historical pass; adding an id twice is harmless, and one pass
     * clears it.
     */
    private final Set<Integer> runHistoryTaskForDbId = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private WaitTimeDao waitTimeDao;
    /**
     * Per database, the end of the last ten-minute slot whose rolling detection completed.
     */
    private final Map<Integer, ZonedDateTime> rollupUpdate =  new ConcurrentHashMap<>();
    /**
     * Placeholder for databases that never ran, so it never equals a current slot end and the
     * first check passes.
     */
    private static final ZonedDateTime minZonedDateTime = Instant.EPOCH.atZone(ZoneId.systemDefault());

    @Override
    public void runAnomalyDetection(Integer databaseId) {
        // The historical pass runs before the rolling one. Its failures are logged inside, so the
        // id is removed even when the update failed.
        if (runHistoryTaskForDbId.contains(databaseId)) {
            runHistoricalAnomalyDetections(databaseId);
            runHistoryTaskForDbId.remove(databaseId);
        }

        runAnomalyDetectionForLastTenMinutes(databaseId);
    }

    @Override
    public void runHistoricalAnomalyDetections(Integer databaseId) {
        long timingEventStart = TimingService.getStartTime();

        // The start of the current hour is the cutoff handed to the DAO when it lists uncounted
        // history hours.
        ZonedDateTime now = clockService.getZonedDateTime().truncatedTo(ChronoUnit.HOURS);
        updateHistoricalPredictionsWaitTime(databaseId, now);

        TimingService.end(TimingEvent.ANOMALY_DETECTION_HISTORICAL_CALCULATION, timingEventStart, databaseId);
        LOGGER.trace("Historical anomaly detection has finished.");
    }

    private void updateHistoricalPredictionsWaitTime(Integer databaseId, ZonedDateTime now) {
        try {
            // hours of history records whose wait time has not been counted yet
            List<ZonedDateTime> times = anomalyPredictionDao.getNotCountedHistoryRecordsForDbId(databaseId, now);

            // A LinkedHashMap keeps the hours in the order the DAO returned them.
            Map<ZonedDateTime, Double> waitTimes = new LinkedHashMap<>(times.size());

            for (ZonedDateTime time : times) {
                Double waitTime = waitTimeDao.getFromConttForHour(databaseId, time);
                waitTimes.put(time, waitTime);
            }

            WaitTimeSeries waitTimeSeries = new WaitTimeSeries(databaseId, waitTimes);
            anomalyPredictionDao.updatePredictionsWaitTimes(waitTimeSeries);
        } catch (Exception e) {
            LOGGER.error("Error occurred updating predictions wait time in the past. Upgrade not fully performed.", e);
        }
    }

    @Override
    public void runAnomalyDetectionForLastTenMinutes(Integer databaseId) {
        long timingEventStart = TimingService.getStartTime();

        // 10 * 60 * 1000 = 600000 ms, one ten-minute slot.
        long interval = 10 * 60 * 1000;
        ZonedDateTime time = DateTimeUtils.roundTime(ZonedDateTime.now(clockService.getClock()), interval, false);

        LOGGER.trace("Running Rolling Predictions for database: [{}] at ten-minute interval(end): {}", databaseId, time);
        // A full hour gets one hour of predictions and any other slot gets two, matching the one
        // or two records computeMeanPrediction accepts.
        ZonedInterval predictionsInterval = getPredictionsInterval(time);

        List<AnomalyDetectionRecord> predictions = anomalyPredictionDao.getPredictions(databaseId, predictionsInterval);
        // An empty list returns before computeMeanPrediction, whose get(0) would otherwise throw.
        if (predictions.isEmpty()) {
            LOGGER.trace("Anomaly detection does not have enough prediction points to calculate averaged prediction. Skipping rolling wait time calculation.");
            return;
        }
        AnomalyDetectionRecord anomalyDetectionRecord = computeMeanPrediction(predictions, time.getMinute());

        // Wait time points are requested for the full hour ending at the slot, not only the last
        // ten minutes.
        ZonedInterval recentInterval = new ZonedInterval(time.minusHours(1), time);
        List<TimeSeriesPoint> recentTenMinutes = recentWaitTimeManager.getRecentTenMinutes(databaseId, recentInterval);

        if (CollectionUtils.isEmpty(recentTenMinutes)) {
            LOGGER.trace("Anomaly detection does not have enough wait time data to calculate predictions. Skipping rolling wait time calculation.");
            return;
        }

        // Null when every returned point has a null value; the record then carries a null wait
        // time.
        Double actualRollingTenMinutes = getTotalWaitTime(recentTenMinutes);

        anomalyDetectionRecord.setWaitTime(actualRollingTenMinutes);

        // Stored against the hour containing the slot that just closed: slot end 14:00 gives
        // 13:50, so 13:00; slot end 14:10 gives 14:00.
        ZonedDateTime dateTimeOfEarlyPredictionToUpdate = time.minusMinutes(10).truncatedTo(ChronoUnit.HOURS);
        anomalyDetectionRecord.setDateTime(dateTimeOfEarlyPredictionToUpdate);
        anomalyPredictionDao.updateRollingPrediction(anomalyDetectionRecord);

        TimingService.end(TimingEvent.ANOMALY_DETECTION_CALCULATION, timingEventStart, databaseId);

        // Set only on success. Either early return leaves the previous slot in place, so isOkToRun
        // allows another try within the same slot.
        rollupUpdate.put(databaseId, time);

        // Every listener gets the same record instance that was passed to the DAO.
        listeners.forEach(listener -> listener.anomalyUpdated(anomalyDetectionRecord));

        LOGGER.trace("Anomaly detection has finished.");
    }

    /**
     * Sums only the non-null values, so [2.0, null, 3.5] gives 5.5. A null or empty list, or one
     * whose values are all null, gives null rather than 0.
     */
    Double getTotalWaitTime(List<TimeSeriesPoint> recentTenMinutes) {
        if (CollectionUtils.isEmpty(recentTenMinutes)) {
            return null;
        }

        List<Double> allWaitTimes = recentTenMinutes.stream().map(TimeSeriesPoint::getValue).filter(Objects::nonNull).collect(Collectors.toList());
        if (!allWaitTimes.isEmpty()) {
            double totalTime = allWaitTimes.stream().mapToDouble(Double::doubleValue).sum();
            return totalTime;
        }

        return null;
    }

    /**
     * tenMinuteRollup labels the slot start: minute 0 gives floorMod(-10, 60) = 50 and minute 20
     * gives 10. One record is copied as it is. Two records are blended with the first weighted (6
     * - minute/10)/6. At minute 20 that is 4/6 for the first record and 2/6 for the second, so
     * predictions 60 and 90 give 70. Any other size throws; an empty list throws
     * IndexOutOfBoundsException at get(0).
     */
    AnomalyDetectionRecord computeMeanPrediction(List<AnomalyDetectionRecord> anomalyDetectionRecords, int currentMinutes) {
        int tenMinuteRollup = Math.floorMod(currentMinutes-10, 60);

        AnomalyDetectionRecord firstValue = anomalyDetectionRecords.get(0);

        if (anomalyDetectionRecords.size() == 1) {
            return new AnomalyDetectionRecord()
                    .setDbId(firstValue.getDbId())
                    .setRollingPrediction(firstValue.getPredictionValue())
                    .setRollingStdDev(firstValue.getPredictionStdDev())
                    .setTenMinuteRollup(tenMinuteRollup);
        }

        if (anomalyDetectionRecords.size() == 2) {
            // the first prediction's weight drops by one sixth with each ten minutes past the full hour
            int firstWeight = currentMinutes / 10;
            double firstWeightPercent = (6-firstWeight) / 6.0;
            double secondWeightPercent = firstWeight / 6.0;

            AnomalyDetectionRecord secondValue = anomalyDetectionRecords.get(1);

            Double rollingPrediction = firstValue.getPredictionValue()*firstWeightPercent + secondValue.getPredictionValue()*secondWeightPercent;
            Double rollingStdDev = firstValue.getPredictionStdDev() * firstWeightPercent + secondValue.getPredictionStdDev() * secondWeightPercent;

            return new AnomalyDetectionRecord()
                    .setDbId(firstValue.getDbId())
                    .setRollingPrediction(rollingPrediction)
                    .setRollingStdDev(rollingStdDev)
                    .setTenMinuteRollup(tenMinuteRollup);
        }

        throw new IllegalArgumentException("Prediction values has wrong number of values.");
    }

    /**
     * For example, 14:00 gives 13:00 to 14:00, and 14:20 gives 12:20 to 14:20.
     */
    private ZonedInterval getPredictionsInterval(ZonedDateTime time) {
        // at a full hour one hour of predictions is used, otherwise two
        if (isFullHour(time)) {
            return new ZonedInterval(time.minusHours(1), time);
        }
        return new ZonedInterval(time.minusHours(2), time);
    }

    /**
     * True only when minutes, seconds and nanoseconds are all zero.
     */
    private boolean isFullHour(ZonedDateTime time) {
        ZonedDateTime start = time.truncatedTo(ChronoUnit.HOURS);
        return time.equals(start);
    }

    @Override
    public boolean isOkToRun(Integer databaseId) {
        ParameterValue parameterValue = parameterService.getDatabaseParameterValue(databaseId, Parameter.ANOMALY_DETECTION_ENABLED);
        // A missing parameter counts as disabled. Each check while disabled re-adds the id to the
        // pending historical set.
        if ((parameterValue != null && parameterValue.getBoolean())) {
            // Waits until the recent wait time manager reports the database as updated.
            if (!recentWaitTimeManager.isUpdated(databaseId)) {
                LOGGER.trace("Skipping Anomalies Rolling Predictions - Recent ten minutes are still not updated.");
                return false;
            }
        } else {
            // run in the next round
            runHistoryTaskForDbId.add(databaseId);

            LOGGER.trace("Skipping Anomalies Rolling Predictions - Anomaly Detection is disabled");
            return false;
        }

        // rollup has been already computed, skip computation
        if (checkedInLastTenMinutes(databaseId)) {
            return false;
        }

        return true;
    }

    /**
     * Compares the current ten-minute slot end with the last completed one, using the same
     * round-down call as the rolling run. For example, a last run at slot 14:10 and a clock at
     * 14:17, rounding to 14:10, make this true and skip the run. Unseen ids are stored with the
     * epoch placeholder.
     */
    private boolean checkedInLastTenMinutes(Integer databaseId) {
        long interval = TimeSliceInterval.TEN_MINUTES.getIntervalInMillis();
        ZonedDateTime nowTenMinutes = DateTimeUtils.roundTime(ZonedDateTime.now(clockService.getClock()), interval, false);
        ZonedDateTime lastTenMinuteRollupUpdate = rollupUpdate.computeIfAbsent(databaseId, key -> minZonedDateTime);

        return nowTenMinutes.equals(lastTenMinuteRollupUpdate);
    }

    /**
     * Adds to the listeners already held instead of replacing them; null is ignored.
     */
    public void setListeners(Set<AnomalyDetectionListener> listeners) {
        if (listeners != null) {
            this.listeners.addAll(listeners);
        }
    }

    /**
     * The dependencies set here are used without null checks, so they must be injected before any
     * detection or isOkToRun call.
     */
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setAnomalyPredictionDao(AnomalyPredictionDao anomalyPredictionDao) {
        this.anomalyPredictionDao = anomalyPredictionDao;
    }

    public void setRecentWaitTimeManager(RecentWaitTimeManager recentWaitTimeManager) {
        this.recentWaitTimeManager = recentWaitTimeManager;
    }

    public void setClockService(ClockService clockService) {
        this.clockService = clockService;
    }

    public void setWaitTimeDao(WaitTimeDao waitTimeDao) {
        this.waitTimeDao = waitTimeDao;
    }

    /**
     * Of the monitor lifecycle callbacks, only a start changes state here.
     */
    @Override
    public void databaseMonitorInited(DatabaseMonitor databaseMonitor) {
    }

    @Override
    public void databaseMonitorAborted(DatabaseMonitor databaseMonitor) {
    }

    @Override
    public void databaseMonitorStarted(DatabaseMonitor databaseMonitor) {
        // A newly started monitor gets a historical pass on its next detection run.
        runHistoryTaskForDbId.add(databaseMonitor.getDatabaseId());
    }

    @Override
    public void databaseMonitorStopped(DatabaseMonitor databaseMonitor) {
    }

    @Override
    public void databaseMonitorDestroyed(DatabaseMonitor databaseMonitor) {
    }

    /**
     * New past predictions need their hours' wait times filled, so the database is flagged for a
     * historical pass.
     */
    @Override
    public void pastPredictionComputed(Integer dbId) {
        // run in next round
        runHistoryTaskForDbId.add(dbId);
    }
}
