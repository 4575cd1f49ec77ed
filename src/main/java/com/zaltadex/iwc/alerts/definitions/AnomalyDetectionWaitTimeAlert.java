/*
 * Builds one status result from hourly wait-time anomaly rows for the current database. runAlert
 * limits non-test runs to a minute-of-hour window, reads the warning and critical thresholds,
 * works out an hour-aligned query window and loads the rows through runAlertQuery, newest first.
 * AnomalyDataUtils assigns each row an alarm level, and rows are grouped by level in a TreeMap. A
 * chart link is added once for each calendar day that holds a non-normal row. createAlertResult
 * then turns the groups into a capped text summary and maps the most severe level to HIGH, MEDIUM
 * or NORMAL status.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.properties.SystemPropertiesUtils;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.StatusAlertResultValue;
import com.zaltadex.iwc.anomaly.AnomalyAlarmLevel;
import com.zaltadex.iwc.anomaly.AnomalyData;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.utils.ServerInfoUtils;
import com.telletix.dpa.link.DpaLink;
import com.telletix.dpa.link.RawDpaLink;
import com.telletix.dpa.logging.PeriodicLogger;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;

/**
 *
 * An Alert task that looks at the CON_ANOMALY_DETECTION table for wait time anomalies, calculates warnings and alarms for the wait times of the anomalies, and sets an alert status
 * based on the most severe alarm detected.
 */
public class AnomalyDetectionWaitTimeAlert extends AbstractAlertTask {

    private final PeriodicLogger periodicLogger = new PeriodicLogger(logger);

    @Override
    public AlertResultType getResultType() {
        return AlertResultType.STATUS;
    }

    @Override
    protected void runAlert() throws Exception {

        // Test runs skip this gate. Otherwise the alert goes on only when the current minute lies
        // between the start and end properties inclusive, which default to 5 and 15. So 10:04 and
        // 10:16 abort, while 10:05 and 10:15 proceed.
        if (!isTestRun()) {
            int startMinute = SystemPropertiesUtils.getIntProperty("com.telletix.anomaly.wait.time.alert.start", 5);
            int endMinute = SystemPropertiesUtils.getIntProperty("com.telletix.anomaly.wait.time.alert.end", 15);
            int now = ZonedDateTime.now().getMinute();

            if (now < startMinute || now > endMinute) {
                // The logging interval is the alert frequency in minutes converted to
                // milliseconds, so a 15-minute frequency gives 900000, and the entry is tagged
                // with the database id.
                periodicLogger.atInfo()
                    .atInterval(getAlertFrequency() * 60 * 1000L)
                    .withId(getDatabase().getId())
                    .log("Rescheduling alert until after CON_ANOMALY_DETECTION table is updated with the latest hourly wait time data.");
                // The return after abortRun keeps this run from querying or adding a result.
                abortRun(("Rescheduling alert until after CON_ANOMALY_DETECTION table is updated with the latest hourly wait time data."));
                return;
            }
        }

        Integer dbId = getDatabase().getId();
        // Both thresholds are per-database parameters, and only AnomalyDataUtils uses them, to
        // classify each row.
        double warnThreshold = getParameterService().getDatabaseParameterValue(dbId, Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING).getDouble();
        double alarmThreshold = getParameterService().getDatabaseParameterValue(dbId, Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL).getDouble();

        logger.trace("warnThreshold: {}, criticalThreshold: {}", warnThreshold, alarmThreshold);

        // The window ends at the top of the current hour and starts at the hour that contains that
        // end minus the alert frequency. At 10:12 a 60-minute or a 30-minute frequency both give
        // 09:00 to 10:00, while 90 minutes gives 08:30, truncated to 08:00.
        ZonedDateTime queryEndDateTime = ZonedDateTime.now().truncatedTo(ChronoUnit.HOURS);
        ZonedDateTime queryStartDateTime = queryEndDateTime.minusMinutes(getAlertFrequency()).truncatedTo(ChronoUnit.HOURS);

        // Sorting by time ascending and then reversing leaves the list newest first, so every
        // per-level list built below keeps that order in the details text.
        List<AnomalyData> anomalyData = runAlertQuery(dbId, DateTimeUtils.zdtToTimestamp(queryStartDateTime), DateTimeUtils.zdtToTimestamp(queryEndDateTime));
        anomalyData = anomalyData.stream()
                .sorted(Comparator.comparingLong(AnomalyData::getTime))
                .collect(Collectors.toList());
        Collections.reverse(anomalyData);

        // A TreeMap with enum keys iterates levels in their declaration order, which fixes the
        // order of sections in the details. linkedDates holds the days already linked.
        TreeMap<AnomalyAlarmLevel, List<AnomalyData>> resultMap = new TreeMap<>();
        Set<LocalDate> linkedDates = new HashSet<>();

        for (AnomalyData data : anomalyData) {
            AnomalyAlarmLevel level = AnomalyDataUtils.getAnomalyAlarmLevel(data, warnThreshold, alarmThreshold);

            if (logger.isTraceEnabled()) {
                logger.trace("anomalyData: {}", BeanUtils.describe(data));
                logger.trace("anomalyAlarmLevel: {}", level);
            }

            resultMap.computeIfAbsent(level, (k) -> new ArrayList<>()).add(data);

            LocalDate date = LocalDate.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault());
            // NORMAL rows are grouped but never produce a link. The date is taken in the system
            // zone, and a date already linked is skipped, so two anomalous hours on one day yield
            // a single link.
            if (!linkedDates.contains(date) && level != AnomalyAlarmLevel.NORMAL) {
                addAnomalyLink(date);
                linkedDates.add(date);
            }
        }

        createAlertResult(resultMap, queryStartDateTime, queryEndDateTime);
    }

    private void createAlertResult(TreeMap<AnomalyAlarmLevel, List<AnomalyData>> resultMap, ZonedDateTime queryStartDateTime,
        ZonedDateTime queryEndDateTime) {

        // When the window has no rows, no result value is added at all.
        if (resultMap.isEmpty()) {
            return;
        }

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a");

        String queryStartDateTimeString = queryStartDateTime.format(formatter);
        String queryEndDateTimeString = queryEndDateTime.format(formatter);

        logger.trace("queryStartDateTime: {}", queryStartDateTimeString);
        logger.trace("queryEndDateTime  : {}", queryEndDateTimeString);

        final String newline = "\n";
        // UNKNOWN is only a starting point that the first non-normal level replaces through
        // isMoreSevere. When only NORMAL rows exist, the first branch sets NORMAL instead.
        AnomalyAlarmLevel maxAlarmLevel = AnomalyAlarmLevel.UNKNOWN;

        StringBuilder detailsBuilder = new StringBuilder();

        if (resultMap.size() == 1 && resultMap.containsKey(AnomalyAlarmLevel.NORMAL)) {
            maxAlarmLevel = AnomalyAlarmLevel.NORMAL;
            detailsBuilder.append("No anomalies were detected in the hours between ").append(queryStartDateTimeString)
                    .append(" and ").append(queryEndDateTimeString);
        } else {
            detailsBuilder.append("Anomalies were detected in the hours between ").append(queryStartDateTimeString)
                    .append(" and ").append(queryEndDateTimeString).append(": ").append(newline);

            for (Map.Entry<AnomalyAlarmLevel, List<AnomalyData>> entry : resultMap.entrySet()) {

                AnomalyAlarmLevel level = entry.getKey();
                // NORMAL rows are left out of the listing even when other levels are present.
                if (AnomalyAlarmLevel.NORMAL == level) {
                    continue;
                }

                detailsBuilder.append(level.toString()).append(newline);

                if (level.toAlarmLevel().isMoreSevere(maxAlarmLevel.toAlarmLevel())) {
                    maxAlarmLevel = level;
                }

                Iterator<AnomalyData> it = entry.getValue().iterator();
                while(it.hasNext()) {
                    AnomalyData data = it.next();
                    // Each hour range goes on its own tab-indented line, and every range but the
                    // last of its level ends with a comma.
                    detailsBuilder.append("\t").append(getHourRangeForAnomalyData(data)).append(it.hasNext() ? ", " : "").append(newline);
                }

                // Make sure it's under 2,000 characters; an ellipsis is added to the end for clarity.
                if (detailsBuilder.length() > 2000) {
                    // The length is checked only after a whole level has been appended. Cutting to
                    // 2000 and then overwriting characters 1997 to 1999 keeps the text at exactly
                    // 2000, and break drops any later levels.
                    detailsBuilder.setLength(2000);
                    detailsBuilder.replace(1997, 2000, "...");
                    break;
                }
            }
        }

        // Only CRITICAL and WARNING raise the status; any other maximum, UNKNOWN included, reports
        // NORMAL. trim drops the trailing newline.
        AlertStatus status = (maxAlarmLevel == AnomalyAlarmLevel.CRITICAL) ? AlertStatus.HIGH :
             (maxAlarmLevel == AnomalyAlarmLevel.WARNING) ? AlertStatus.MEDIUM: AlertStatus.NORMAL;
        addResultValue(new StatusAlertResultValue(status, detailsBuilder.toString().trim()));
    }


    /**
     * Binds the database id and the window to getAlertSql, which gives the half-open range from
     * start up to but not including end. Each row becomes an AnomalyData whose time is in epoch
     * milliseconds.
     */
    private List<AnomalyData> runAlertQuery(Integer dbId, Timestamp queryStart, Timestamp queryEnd) {

        AlertTaskDao alertDao = getAlertDao(getRepositoryDataSource());
        Object[] parms = new Object[] { dbId, queryStart, queryEnd };

        List<AnomalyData> results = new ArrayList<>();

        // The fully bound SQL string is built only when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace("ALERT SQL:\n{}", SQLUtils.getSqlString(getAlertSql(), parms, getRepositoryDatabaseType()));
        }

        alertDao.getJdbcTemplate().query(getAlertSql(), parms, rs -> {

            Timestamp D = rs.getTimestamp("D");
            BigDecimal PRED_VAL = rs.getBigDecimal("PRED_VAL");
            BigDecimal STD_DEV = rs.getBigDecimal("STD_DEV");
            BigDecimal ACTUAL_WT = rs.getBigDecimal("ACTUAL_WT");
            int TEN_MIN_ROLL = rs.getInt("TEN_MIN_ROLL");

            logger.trace("RESULTS: D={}, PRED_VAL={}, STD_DEV={}, ACTUAL_WT={}, TEN_MIN_ROLL={}",
                D, PRED_VAL, STD_DEV, ACTUAL_WT, TEN_MIN_ROLL);

            results.add(new AnomalyData(
                    D.getTime(),
                    PRED_VAL.doubleValue(),
                    ACTUAL_WT.doubleValue(),
                    STD_DEV.doubleValue(),
                    TEN_MIN_ROLL));
        });

        return results;
    }

    private String getAlertSql() {
        // Only rows with TEN_MIN_ROLL equal to 50 and a non-null ACTUAL_WT come back, so the
        // ACTUAL_WT conversion below always has a value.
        return "SELECT D, PRED_VAL, STD_DEV, ACTUAL_WT, TEN_MIN_ROLL"
                + " from CON_ANOMALY_DETECTION where DB_ID = ? and D >= ? and D < ? and TEN_MIN_ROLL = "
                + 50 + " and ACTUAL_WT is not null";
    }

    /**
     * Get an AM/PM formatted date plus time range string for the hour corresponding to the specified AnomalyData object
     */
    private String getHourRangeForAnomalyData(AnomalyData data) {
        if (data == null) {
            return null;
        }
        // The start shows the full date and time, while the end shows only the time. The result
        // follows the pattern MM/dd/yyyy hh:mm a - hh:mm a.
        return getStartTimeForAnomalyData(data).format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a")) + " - " +
               getEndTimeForAnomalyData(data).format(DateTimeFormatter.ofPattern("hh:mm a"));
    }

    /**
     * Get the start time of the hourly probe corresponding to the specified AnomalyData object
     */
    private ZonedDateTime getStartTimeForAnomalyData(AnomalyData data) {
        if (data == null) {
            return null;
        }
        // For a roll of 50 the start is the row time itself. For any other roll it is the row time
        // plus the roll plus 10 minutes, less one hour, so a row at 14:00 with roll 20 starts at
        // 13:30.
        ZonedDateTime D = ZonedDateTime.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault());
        if (data.getTenMinuteRoll() != 50) {
            D = D.plusMinutes(data.getTenMinuteRoll() + 10).minusHours(1);
        }
        return D;
    }

    /**
     * Get the end time of the hourly probe corresponding to the specified AnomalyData object
     */
    private ZonedDateTime getEndTimeForAnomalyData(AnomalyData data) {
        if (data == null) {
            return null;
        }
        // For a roll of 50 the end is one hour after the row time. Otherwise it is the row time
        // plus the roll plus 10 minutes, so 14:00 with roll 20 ends at 14:30, and every range is
        // one hour long.
        ZonedDateTime D = ZonedDateTime.ofInstant(Instant.ofEpochMilli(data.getTime()), ZoneId.systemDefault());
        if (data.getTenMinuteRoll() != 50) {
            D = D.plusMinutes(data.getTenMinuteRoll() + 10);
        } else {
            D = D.plusHours(1);
        }
        return D;
    }

    /**
     * Add a link in the alert results to view the anomaly chart for the specified date.
     *
     * @param anomalyDate the date for which to open the anomaly view in DPA
     */
    private void addAnomalyLink(LocalDate anomalyDate) {
        // Without a server URL, neither the notification link nor the DPA link is added.
        String baseUrl = ServerInfoUtils.getUrl();
        if (baseUrl == null || anomalyDate == null) {
            return;
        }

        String title = "View Anomaly chart for " + anomalyDate.format(DateTimeFormatter.ofPattern("EEE, MMM d"));
        // Both links identify the day by the epoch milliseconds of its start in the system zone,
        // which is the same zone used to derive the date from each row.
        long dateEpochMillis = Date.from(anomalyDate.atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime();
        addNotificationLink(title, baseUrl + "/database.iwc?db_id=" + getDatabase().getId() +
            "&dType=" + DataDimension.TIME_PERIOD.getId() + "&dId=" + dateEpochMillis);

        // Add DPA deep link.
        RawDpaLink dpaLink = new RawDpaLink(DpaLink.ANOMALY_CHART,
            new Object[]{getDatabase().getId(), DataDimension.TIME_PERIOD.getId(), dateEpochMillis});
        addDpaRawLink(dpaLink);
    }
}
