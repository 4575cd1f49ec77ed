/*
 * Serves wait-time, blocking and secondary-dimension data for a monitored database. Most requests
 * split the request's time range into data intervals over the database's wait-time data ranges and
 * set a return granularity. getIntervals does this for wait-time and blocking requests, and the
 * secondary-dimension method repeats it inline with a fixed ONE_SECOND granularity. The intervals
 * are then handed to TimeSeriesDao or BlockingDao. The cumulative wait time, historic wait time
 * and historic status dimensions skip the DAOs. They read meter history rows or, for historic
 * status with anomaly detection enabled, anomaly alarm levels, and map each one to a Record with a
 * numeric value and a fixed weight.
 */
package com.zaltadex.iwc.data.timeseries.service;

import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;
import com.zaltadex.iwc.anomaly.service.AnomalyService;
import com.zaltadex.iwc.data.DataGranularityInterval;
import com.zaltadex.iwc.data.HybridDataUtils;
import com.zaltadex.iwc.data.NormalizedDataDimension;
import com.zaltadex.iwc.data.services.DataResult;
import com.zaltadex.iwc.data.services.DataResults;
import com.zaltadex.iwc.data.services.requests.BlockingDataRequest;
import com.zaltadex.iwc.data.services.requests.SecondaryDimensionsWaitTimeRequest;
import com.zaltadex.iwc.data.services.requests.WaitTimeRequest;
import com.zaltadex.iwc.data.timeseries.Record;
import com.zaltadex.iwc.data.timeseries.dao.BlockingDao;
import com.zaltadex.iwc.data.timeseries.dao.TimeSeriesDao;
import com.zaltadex.iwc.database.DBDataRangeUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.timeslice.TimeSliceInterval;
import com.zaltadex.iwc.waittime.dao.WaitTimeMeterHistDao;
import com.zaltadex.iwc.waittime.meter.MeterGroup;
import com.zaltadex.iwc.waittime.meter.WaitTimeMeterHistory;

import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaitTimeServiceImpl implements WaitTimeService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WaitTimeServiceImpl.class);

    /**
     * All five collaborators are assigned only through the setters at the end of the class and
     * must be set before any request is served.
     */
    private TimeSeriesDao timeSeriesDao;

    private BlockingDao blockingDao;

    private WaitTimeMeterHistDao waitTimeMeterHistDao;

    private AnomalyService anomalyService;

    private IgniteParameterService parameterService;

    @Override
    public DataResult<Record> getWaitTimeData(MonitoredDatabase database, WaitTimeRequest request) {
        LOGGER.trace("getWaitTimeData(params = [{}])", request);
        List<DataGranularityInterval> intervals = getIntervals(database, request);

        // TOP_WAIT and DEADLOCK_COUNTS have dedicated queries. The three historic dimensions work
        // on the raw request range instead of the computed intervals. Any other dimension falls
        // through to getTopWaitTime.
        switch (request.getDimension()) {
            case TOP_WAIT:
                return timeSeriesDao.getTotalWaitTime(database, intervals, request);
            case DEADLOCK_COUNTS:
                return timeSeriesDao.queryDeadlockCountData(database, intervals, request);
            case CUMULATIVE_WAIT_TIME:
            case HISTORIC_WAIT_TIME:
            case HISTORIC_STATUS:
                // The historic path returns a plain list, which is wrapped here so every branch
                // returns a DataResult.
                List<Record> statusWtimeData = handleHistoricStatusMetrics(
                        new ZonedInterval(request.getStartTime(), request.getEndTime()),
                        request.getDimension(), database);
                return new DataResult<>(statusWtimeData);
            default:
                return timeSeriesDao.getTopWaitTime(database, intervals, request);
        }
    }

    @Override
    public DataResult<Record> getBlockingData(MonitoredDatabase database, BlockingDataRequest request) {
        LOGGER.trace("getBlockingData(params = [{}])", request);
        List<DataGranularityInterval> intervals = getIntervals(database, request);
        // With no SQL hash the query covers top blocking across statements; with a hash it is
        // limited to that statement.
        if (request.getSqlHash() == null) {
            return blockingDao.queryTopBlockingData(database, intervals, request);
        } else {
            return blockingDao.queryBlockingDataBySql(database, intervals, request);
        }
    }

    @Override
    public DataResults<Record> getSecondaryDimensionsWaitTimeData(MonitoredDatabase database, SecondaryDimensionsWaitTimeRequest request) {
        LOGGER.trace("getSecondaryDimensionsWaitTimeData(database=[{}], request=[{}])", database, request);
        String databaseId = database.getId().toString();
        // Unlike getIntervals, this passes ONE_SECOND in place of the request's supported
        // granularities.
        List<DataGranularityInterval> intervals = HybridDataUtils.getDatabaseDataIntervals(request.getStartTime(), request.getEndTime(),
                DBDataRangeUtils.getWaitTimeDataRanges(database), request.getDataGranularityLimit(), databaseId,
                TimeSliceInterval.ONE_SECOND);
        TimeSliceInterval idealGranularity = HybridDataUtils.getReturnGranularity(request.getStartTime(), request.getEndTime(),
                request.getDataGranularityLimit().getLimits(databaseId));
        HybridDataUtils.updateReturnGranularity(intervals, idealGranularity);
        return timeSeriesDao.getSecondaryDimensionsWaitTime(database, intervals, request);
    }

    /**
     * Shared by getWaitTimeData and getBlockingData. Because it accepts a WaitTimeRequest,
     * getBlockingData can pass its BlockingDataRequest here.
     */
    private List<DataGranularityInterval> getIntervals(MonitoredDatabase database, WaitTimeRequest request) {
        String databaseId = database.getId().toString();
        List<DataGranularityInterval> intervals = HybridDataUtils.getDatabaseDataIntervals(request.getStartTime(), request.getEndTime(),
                DBDataRangeUtils.getWaitTimeDataRanges(database), request.getDataGranularityLimit(), databaseId,
                request.getSupportedGranularities());
        TimeSliceInterval idealGranularity = HybridDataUtils.getReturnGranularity(request.getStartTime(), request.getEndTime(),
                request.getDataGranularityLimit().getLimits(databaseId));
        // The same list is returned after updateReturnGranularity, so the DAOs receive whatever
        // return granularity that call leaves on the intervals.
        HybridDataUtils.updateReturnGranularity(intervals, idealGranularity);
        return intervals;
    }

    private List<Record> handleHistoricStatusMetrics(final ZonedInterval interval, final NormalizedDataDimension dimension,
            final MonitoredDatabase database) {
        Function<WaitTimeMeterHistory, Double> transform;
        ZonedInterval handledInterval;
        // Each dimension chooses a value extractor and a time range. Cumulative wait time and
        // historic status are cut off at the current time, while historic wait time keeps the full
        // requested range. An unexpected dimension throws.
        switch (dimension) {
            case CUMULATIVE_WAIT_TIME:
                transform = WaitTimeMeterHistory::getCurrentWaitTime;
                handledInterval = trimIntervalUpToNow(interval);
                break;
            case HISTORIC_WAIT_TIME:
                transform = WaitTimeMeterHistory::getHistoricWaitTime;
                handledInterval = interval;
                break;
            case HISTORIC_STATUS:
                transform = this::statusToMeterGroupId;
                handledInterval = trimIntervalUpToNow(interval);
                break;
            default:
                throw new UnsupportedOperationException("Dimension " + dimension + " not supported");
        }

        // Only historic status consults the per-database anomaly-detection parameter. When it is
        // true, anomaly alarm levels replace the meter history rows, and the transform chosen
        // above is not applied.
        if (dimension == NormalizedDataDimension.HISTORIC_STATUS && parameterService.getDatabaseParameterValue(database.getId(), Parameter.ANOMALY_DETECTION_ENABLED).getBoolean()) {
            return adStatusHistoryToRecord(anomalyService.getAnomalyStatusByTime(database.getId(), handledInterval));
        }

        return waitTimeMeterHistoryToRecord(waitTimeMeterHistDao.getMeterGroupHistoryRows(handledInterval, database), transform);
    }

    /**
     * Any alarm level other than the three listed yields -1 instead of null, so such entries still
     * produce a Record.
     */
    private Double adStatusToMeterGroupId(AnomalyAlarmLevel status) {
        switch (status) {
            case NORMAL:
                return 1d;
            case WARNING:
                return 11d;
            case CRITICAL:
                return 16d;
            default:
                return -1.0;
        }
    }

    /**
     * Entries with a null alarm level are skipped. Every other entry becomes one Record weighted
     * one hour in seconds (3600), in the order the map iterates its entries.
     */
    private List<Record> adStatusHistoryToRecord(Map<ZonedDateTime, AnomalyAlarmLevel> statusHistory) {
        return statusHistory.entrySet().stream()
                .filter(entry -> entry.getValue() != null)
                .map(entry ->
                        new Record()
                                .setTime(entry.getKey())
                                .setValue(adStatusToMeterGroupId(entry.getValue()))
                                .setWeight(TimeSliceInterval.ONE_HOUR.getIntervalInSeconds()))
                .collect(Collectors.toList());
    }

    /**
     * When fromString yields null, the value is null, and waitTimeMeterHistoryToRecord then drops
     * that row.
     */
    private Double statusToMeterGroupId(WaitTimeMeterHistory meterHist) {
        MeterGroup group = MeterGroup.fromString(meterHist.getStatus());
        return group == null ? null : Double.valueOf(group.getGroup());
    }

    private List<Record> waitTimeMeterHistoryToRecord(
            List<WaitTimeMeterHistory> waitTimeMeters,
            Function<WaitTimeMeterHistory, Double> transform)
    {
        // The transform runs twice per row: once to drop rows whose value is null and once to set
        // the value. Each kept row is weighted ten minutes in seconds (600) and timed by its
        // date-hour.
        return waitTimeMeters
                .stream()
                .filter(meterHist -> transform.apply(meterHist) != null)
                .map(meterHist ->
                        new Record()
                                .setTime(meterHist.getDatehour())
                                .setValue(transform.apply(meterHist))
                                .setWeight(TimeSliceInterval.TEN_MINUTES.getIntervalInSeconds())
                )
                .collect(Collectors.toList());
    }

    /**
     * Only an end in the future is changed. For example, a 09:00 to 12:00 range requested at 10:30
     * becomes 09:00 to 10:30, and the start is always kept as given.
     */
    private ZonedInterval trimIntervalUpToNow(ZonedInterval interval) {
        if (interval.getEndTimeMillis() > System.currentTimeMillis()) {
            return new ZonedInterval(interval.getStartTime(), ZonedDateTime.now());
        } else {
            return interval;
        }
    }

    public void setBlockingDao(BlockingDao blockingDao) {
        this.blockingDao = blockingDao;
    }

    public void setTimeSeriesDao(TimeSeriesDao timeSeriesDao) {
        this.timeSeriesDao = timeSeriesDao;
    }

    public void setWaitTimeMeterHistDao(WaitTimeMeterHistDao waitTimeMeterHistDao) {
        this.waitTimeMeterHistDao = waitTimeMeterHistDao;
    }

    public void setAnomalyService(AnomalyService anomalyService) {
        this.anomalyService = anomalyService;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }
}
