/*
 * Summarizes one vSphere entity per call: each public entry point passes its summary type, the
 * start of the last period summarized and the last millisecond of the last complete period to a
 * shared loop. The loop walks period by period from just after the last summarized one, or from
 * the oldest detail row, asking the metric DAO to summarize each period and the entity-times DAO
 * to record its start. A database error stops the loop and is logged rather than thrown, so
 * periods already recorded stay done.
 */
package com.zaltadex.idc.trending.service.impl;

import com.zaltadex.idc.vsphere.dao.VSphereEntityTimesDao;
import com.zaltadex.idc.vsphere.metrics.dao.VSphereMetricDao;
import com.zaltadex.idc.vsphere.metrics.data.ConvEntityTime;
import com.zaltadex.ignite.common.utils.DateTimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataIntegrityViolationException;

/**
 * Summarizes the metric detail rows of a vSphere entity into its ten-minute, hourly and daily
 * metric tables (CONV_METRIC_TEN_MINUTE_n, CONV_METRIC_HOUR_n, CONV_METRIC_DAY_n), one complete
 * period at a time. Progress is kept in CONV_ENTITY_TIMES, whose LATEST_*_DATE columns hold the
 * start of the last period summarized.
 */
public class VSphereSummarizerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSphereSummarizerService.class);

    private VSphereMetricDao metricDao;
    private VSphereEntityTimesDao entityTimesDao;

    public void setMetricDao(VSphereMetricDao metricDao) {
        this.metricDao = metricDao;
    }

    public void setEntityTimesDao(VSphereEntityTimesDao entityTimesDao) {
        this.entityTimesDao = entityTimesDao;
    }

    public void summarizeTenMinutes(ConvEntityTime entityTime) {
        summarize(entityTime, SummaryType.TEN_MINUTE_METRICS, entityTime.getLatestTenMinuteDate(),
                DateTimeUtils.getLastTenMinuteEnd().getTimeInMillis());
    }

    public void summarizeHourly(ConvEntityTime entityTime) {
        summarize(entityTime, SummaryType.HOUR, entityTime.getLatestHourDate(),
                DateTimeUtils.getLastHourEnd().getTimeInMillis());
    }

    public void summarizeDaily(ConvEntityTime entityTime) {
        summarize(entityTime, SummaryType.DAY, entityTime.getLatestDayDate(),
                DateTimeUtils.getYesterdayEnd().getTimeInMillis());
    }

    /**
     * Summarizes every complete period after the last one summarized, up to the latest detail data
     * and no later than {@code limit}, the last millisecond of the last complete period.
     */
    private void summarize(ConvEntityTime entityTime, SummaryType summaryType, Timestamp latestSummaryDate, long limit) {
        Long entityId = entityTime.getEntityId();
        Timestamp latestDetailDate = entityTime.getLatestDetailDate();
        // Without detail data there is nothing to summarize and no progress is recorded.
        if (latestDetailDate == null) {
            return;
        }
        char period = summaryType.getPeriod();
        Calendar start = Calendar.getInstance();
        if (latestSummaryDate != null) {
            // The stored date is the start of a period already done, so work resumes one period
            // later; rounding down first aligns a stored value that is off a boundary.
            start.setTimeInMillis(latestSummaryDate.getTime());
            DateTimeUtils.roundDownByPeriod(start, period);
            addPeriod(start, period);
        } else {
            // With no summary yet, start at the oldest detail row, asked of the metric table when
            // the entity record lacks it.
            Timestamp oldestDetailDate = entityTime.getOldestDetailDate() != null
                    ? entityTime.getOldestDetailDate() : metricDao.getMinTimestampFromMetricDetail(entityId);
            if (oldestDetailDate == null) {
                return;
            }
            start.setTimeInMillis(oldestDetailDate.getTime());
            DateTimeUtils.roundDownByPeriod(start, period);
        }

        int periods = 0;
        int rows = 0;
        try {
            // Each pass covers start up to one millisecond before the next period's start, e.g.
            // hourly from 10:00 gives an end of 10:59:59.999.
            while (start.getTimeInMillis() <= latestDetailDate.getTime()) {
                Calendar end = (Calendar) start.clone();
                addPeriod(end, period);
                long endMillis = end.getTimeInMillis() - 1;
                // A period ending after the limit is not complete yet and is left for a later run.
                if (endMillis > limit) {
                    break;
                }
                Timestamp startTimestamp = new Timestamp(start.getTimeInMillis());
                rows += summarizeSinglePeriod(summaryType, entityId, startTimestamp, new Timestamp(endMillis));
                // Progress is recorded after each period, so a failure later in the loop keeps the
                // earlier periods done.
                updateLatestDate(summaryType, entityId, startTimestamp);
                periods++;
                // end already holds the next period's start, so it is reused.
                start = end;
            }
        } catch (DataAccessException e) {
            // start still points at the period that failed, so the log names it.
            LOGGER.error("Summarization [{}] of vSphere entity [{}] failed at [{}] due to [{}]", summaryType, entityId,
                    start.getTime(), e.getMessage(), e);
        }
        LOGGER.trace("Summarization [{}] of vSphere entity [{}]: {} periods, {} rows", summaryType, entityId, periods, rows);
    }

    /**
     * A period found already summarized (its rows exist) counts as done.
     */
    private int summarizeSinglePeriod(SummaryType summaryType, Long entityId, Timestamp start, Timestamp end) {
        try {
            switch (summaryType.getPeriod()) {
            case 'T':
                return metricDao.summarizeSingleTenMinutes(entityId, start, end);
            case 'H':
                return metricDao.summarizeSingleHour(entityId, start, end);
            default:
                return metricDao.summarizeSingleDay(entityId, start, end);
            }
        } catch (DataIntegrityViolationException e) {
            // A constraint violation is taken to mean this period's rows already exist; returning
            // 0 lets the caller still record the period as done and move on.
            LOGGER.debug("Summarization [{}] of vSphere entity [{}] already completed for period beginning [{}]. "
                    + "You can safely ignore this message.", summaryType, entityId, start);
            return 0;
        }
    }

    private void updateLatestDate(SummaryType summaryType, Long entityId, Timestamp periodStart) {
        switch (summaryType.getPeriod()) {
        case 'T':
            entityTimesDao.updateLatestTenMinuteDate(entityId, periodStart);
            break;
        case 'H':
            entityTimesDao.updateLatestHourDate(entityId, periodStart);
            break;
        // Any period other than 'T' or 'H' goes to the day column, as for the DAY summary type.
        default:
            entityTimesDao.updateLatestDayDate(entityId, periodStart);
            break;
        }
    }

    private static void addPeriod(Calendar calendar, char period) {
        switch (period) {
        case 'T':
            // Calendar.add carries into larger fields, so adding ten minutes to 23:55 gives 00:05
            // of the next day.
            calendar.add(Calendar.MINUTE, 10);
            break;
        case 'H':
            calendar.add(Calendar.HOUR_OF_DAY, 1);
            break;
        default:
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            break;
        }
    }
}
