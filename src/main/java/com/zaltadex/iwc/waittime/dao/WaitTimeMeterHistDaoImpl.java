/*
 * Stores and reads per-database wait time meter history in tables named CON_WT_METER_HIST_
 * followed by the database id. When history rows are written, a newer midnight for a database
 * first triggers inserting a full day of baseline rows. These rows are hourly or ten-minute and
 * are built from earlier days' wait times. Each row's current values are then written by an UPDATE
 * keyed on its DATEHOUR. Writes run in new transactions committed every few thousand rows, and the
 * in-memory map of last prefill times, shared across calls, is restored when a batch rolls back.
 * The collaborators must be set through the setters before any method runs.
 */
package com.zaltadex.iwc.waittime.dao;

import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.core.dao.AbstractRepositoryDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.waittime.DailyWaitTime;
import com.zaltadex.iwc.waittime.InstanceWaitTime;
import com.zaltadex.iwc.waittime.meter.DatabaseMeterGroup;
import com.zaltadex.iwc.waittime.meter.MeterGroupHistoryRow;
import com.zaltadex.iwc.waittime.meter.MeterGroupManager;
import com.zaltadex.iwc.waittime.meter.WaitTimeMeterHistory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class WaitTimeMeterHistDaoImpl extends AbstractRepositoryDao implements WaitTimeMeterHistDao {

    private final static int HOURS_IN_DAY = 24;
    private final static int MINUTES_IN_TENMINUTES = 10;
    private final static int TENMINUTES_IN_HOUR = 6;
    /**
     * 6 * 24 = 144 ten-minute slots per day; prefillRows uses this length to tell a ten-minute
     * array from a 24-entry hourly one.
     */
    private final static int TENMINUTES_IN_DAY = TENMINUTES_IN_HOUR * HOURS_IN_DAY;
    private final static int MINUTES_IN_HOUR = 60;

    /**
     * Tracks, per database id, the last midnight time for which historical wait time rows were prefilled
     * into the CON_WT_METER_HIST_ tables.
     */
    private final Map<Integer, Long> lastPrefillTimes = new TreeMap<>();
    private IgniteParameterService parameterService;
    private PlatformTransactionManager repositoryTransactionManager;
    private MeterGroupManager meterGroupManager;
    /**
     * Passed to the meter group manager for every period when a prefilled baseline value is
     * computed.
     */
    private double outlierPercentile;

    public void setOutlierPercentile(double outlierPercentile) {
        this.outlierPercentile = outlierPercentile;
    }

    public void setMeterGroupManager(MeterGroupManager meterGroupManager) {
        this.meterGroupManager = meterGroupManager;
    }

    /**
     * Handles the rows in list order, one transaction per batch; the count that triggers a commit
     * includes both inserted prefill rows and updated rows, so one prefilled ten-minute day adds
     * 144 at once.
     */
    @Override
    public void insertPrefilledHistoryRows(List<MeterGroupHistoryRow> historyRows) {
        int rowsWritten = 0;

        // REQUIRES_NEW gives each batch its own transaction, separate from any caller transaction,
        // so batches already committed stay written if a later one fails.
        DefaultTransactionDefinition tdef = new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        TransactionStatus tstatus = null;
        // Prefill times recorded since the last commit, mapped to the value they replaced
        Map<Integer, Long> uncommittedPrefills = new TreeMap<>();

        for (MeterGroupHistoryRow historyRow : historyRows) {
            InstanceWaitTime instanceWaitTime = historyRow.getInstanceWaitTime();
            Integer monitoredDbId = instanceWaitTime.getDatabaseId();
            Long lastPrefillTime = lastPrefillTimes.get(monitoredDbId);
            Long summarizationStartTime = historyRow.getTimeAtMidnight();

            try {
                // A transaction is opened lazily for the first row after the start, a commit or a
                // rollback.
                if (tstatus == null) {
                    tstatus = repositoryTransactionManager.getTransaction(tdef);
                }

                // Three cases: no recorded time (check the table first), a recorded time before
                // this midnight (a new day, always prefill), or a recorded time at or after it (no
                // prefill).
                if (lastPrefillTime == null) {
                    /*
                     * No prefill has been recorded for this database yet, so only prefill if the
                     * midnight row does not already exist in the table.
                     */
                    if (!midnightExists(monitoredDbId, summarizationStartTime)) {
                        rowsWritten += prefillRows(instanceWaitTime, summarizationStartTime);
                    }
                    // Only the value from before the first change since the last commit is kept,
                    // so a rollback restores the committed state even if one database's time moved
                    // several times in the batch.
                    if (!uncommittedPrefills.containsKey(monitoredDbId)) {
                        uncommittedPrefills.put(monitoredDbId, lastPrefillTime);
                    }
                    // Recorded even when the midnight row already existed, so later rows for the
                    // same day skip the COUNT query.
                    lastPrefillTimes.put(monitoredDbId, summarizationStartTime);
                }
                else if (lastPrefillTime < summarizationStartTime) {
                    rowsWritten += prefillRows(instanceWaitTime, summarizationStartTime);
                    if (!uncommittedPrefills.containsKey(monitoredDbId)) {
                        uncommittedPrefills.put(monitoredDbId, lastPrefillTime);
                    }
                    lastPrefillTimes.put(monitoredDbId, summarizationStartTime);
                }

                // If no row has this DATEHOUR yet, the update matches nothing, returns 0 and adds
                // nothing to the count.
                String updateSql = "UPDATE CON_WT_METER_HIST_" + monitoredDbId + " SET CURRENT_WAIT_TIME_SECS = ?, "
                        + "WARNING_WT_THRESHOLD_SECS = ?, CRITICAL_WT_THRESHOLD_SECS = ?, CURRENT_STATE = ? "
                        + "WHERE DATEHOUR = ?";

                Object[] updateParameters = new Object[5];
                updateParameters[0] = historyRow.getCurrentWaitTime();
                updateParameters[1] = roundToOneDecimal(historyRow.getWarningThreshold());
                updateParameters[2] = roundToOneDecimal(historyRow.getCriticalThreshold());
                updateParameters[3] = historyRow.getState();
                // The update is keyed on the period start, whereas prefilling is keyed on the
                // row's midnight.
                updateParameters[4] = new Timestamp(historyRow.getSummarizationStartTime());

                try {
                    rowsWritten += getJdbcTemplate().update(updateSql, updateParameters);
                }
                catch (Exception e) {
                    // A failed update is tolerated and only traced.
                    logger.trace("Exception updating CON_WT_METER_HIST", e);
                }

                logger.trace("Inserted/updated {} records for {}.", rowsWritten, monitoredDbId);

                // commit the transaction once more than 4000 rows have been written
                if (rowsWritten > 4000) {
                    repositoryTransactionManager.commit(tstatus);
                    uncommittedPrefills.clear();
                    tstatus = null;
                    rowsWritten = 0;
                }
            } catch (Exception e) {
                logger.error("WaitTimeMeterHistDaoImpl encountered a problem", e);
                if (repositoryTransactionManager != null && tstatus != null && !tstatus.isCompleted()) {
                    // Avoid rolling back an already completed transaction.
                    repositoryTransactionManager.rollback(tstatus);
                }
                for (Map.Entry<Integer, Long> entry : uncommittedPrefills.entrySet()) {
                    // A null saved value means no time was recorded before the batch, so the entry
                    // is removed and the next row for that database checks the table again.
                    if (entry.getValue() == null) {
                        lastPrefillTimes.remove(entry.getKey());
                    }
                    else {
                        lastPrefillTimes.put(entry.getKey(), entry.getValue());
                    }
                }
                uncommittedPrefills.clear();
                tstatus = null;
            }
        }

        // commit whatever remains of the last, not yet committed batch
        if (tstatus != null) {
            repositoryTransactionManager.commit(tstatus);
        }

    }

    /**
     * Returns rows with DATEHOUR in the half-open range [start, end); the query has no ORDER BY,
     * so the list follows whatever order the database returns.
     */
    @Override
    public List<WaitTimeMeterHistory> getMeterGroupHistoryRows(ZonedInterval interval, MonitoredDatabase monitoredDatabase) {

        logger.trace("getMeterGroupHistoryRows(interval = [{}], monitoredDatabase = [{}])", interval, monitoredDatabase);

        String query = "select DATEHOUR, CURRENT_WAIT_TIME_SECS, HISTORIC_WAIT_TIME_SECS, "
                + "WARNING_WT_THRESHOLD_SECS, CRITICAL_WT_THRESHOLD_SECS, CURRENT_STATE "
                + "from CON_WT_METER_HIST_" + monitoredDatabase.getId() + " "
                + "where DATEHOUR >= ? and DATEHOUR < ?";

        SqlQuery sqlQuery = new SqlQuery(query, new Object[]{DateTimeUtils.zdtToTimestamp(interval.getStartTime()),
                DateTimeUtils.zdtToTimestamp(interval.getEndTime())});

        List<WaitTimeMeterHistory> history = new ArrayList<>();

        getJdbcTemplate().query(sqlQuery.getQuery(), sqlQuery.getParameters(), (RowCallbackHandler) (rs) -> {
            // The wait times are read as strings so that NULL columns stay null instead of becoming 0.
            String current = rs.getString("CURRENT_WAIT_TIME_SECS");
            String historic = rs.getString("HISTORIC_WAIT_TIME_SECS");
            WaitTimeMeterHistory meterGroupHistory = new WaitTimeMeterHistory()
                    .setDatehour(DateTimeUtils.zdtFromTimestamp(rs.getTimestamp("DATEHOUR")))
                    .setCurrentWaitTime(current != null ? Double.valueOf(current) : null)
                    .setHistoricalWaitTime(historic != null ? Double.valueOf(historic) : null)
                    .setWarningThreshold(rs.getDouble("WARNING_WT_THRESHOLD_SECS"))
                    .setCriticalThreshold(rs.getDouble("CRITICAL_WT_THRESHOLD_SECS"))
                    .setStatus(rs.getString("CURRENT_STATE"));
            history.add(meterGroupHistory);
        });

        return history;

    }

    /**
     * Computes one day of baseline values, maps them to zoned timestamps and batch-inserts them
     * with PERIOD and HISTORIC_WAIT_TIME_SECS; returns the row count that verifyBatchInsertResults
     * derives from the batch results and expected size.
     */
    private int prefillRows(InstanceWaitTime instanceWaitTime, Long summarizationStartTime) {
        String prefillSql = "INSERT INTO CON_WT_METER_HIST_" + instanceWaitTime.getDatabaseId()
                + " (DATEHOUR, PERIOD, HISTORIC_WAIT_TIME_SECS) VALUES(?, ?, ?)";

        double[] historicalValues = getPrefillHistoricalValues(instanceWaitTime, summarizationStartTime);

        // Determine the history row interval based on the size of the historical values array
        boolean useTenMinuteData = historicalValues.length == TENMINUTES_IN_DAY;

        // Get timestamped historical values to be inserted to handle timezone changes
        SortedMap<ZonedDateTime, Double> timestampedHistoricalValues = getTimestampedHistoricalValues(historicalValues,
                LocalDate.ofInstant(Instant.ofEpochMilli(summarizationStartTime), ZoneId.systemDefault()),
                                useTenMinuteData ? MINUTES_IN_TENMINUTES : MINUTES_IN_HOUR);

        HistoricalPreparedStatementSetter statementSetter = new HistoricalPreparedStatementSetter(useTenMinuteData, timestampedHistoricalValues);
        int[] batchResults = getJdbcTemplate().batchUpdate(prefillSql, statementSetter);

        int rowsWritten = verifyBatchInsertResults(batchResults, timestampedHistoricalValues.size());
        logger.trace("Inserted CON_WT_METER_HIST_{} records this batch: {}", instanceWaitTime.getDatabaseId(), rowsWritten);

        return rowsWritten;
    }

    /**
     * Builds the baseline from the days before the row's midnight; for example, with 7 historical
     * days and midnight M, it requests daily wait times from M minus 8 days to M minus 1 day.
     */
    private double[] getPrefillHistoricalValues(InstanceWaitTime instanceWaitTime, Long summarizationStartTime) {
        int historicalDays = instanceWaitTime.getHistoricalDaysForBaseline();
        long startOfDay = summarizationStartTime - 86400000L;
        long startOfHistory = startOfDay - 86400000L * historicalDays;

        Map<Long, DailyWaitTime> dailyWaitTimes = instanceWaitTime.getDailyWaitTimeMap(startOfHistory, startOfDay);

        // determine whether to return hourly or 10-minute historical values
        boolean useTenMinuteData = parameterService.getRepositoryParameterValue(Parameter.WAIT_TIME_METER_USE_TEN_MINUTE_DATA).getBoolean() &&
                parameterService.getRepositoryParameterValue(Parameter.TEN_MINUTE_CONSW_SUMMARY_ENABLED).getBoolean();

        int snapshotCount = useTenMinuteData ? TENMINUTES_IN_DAY : HOURS_IN_DAY;
        double[] historicalValues = new double[snapshotCount];

        int databaseId = instanceWaitTime.getDatabaseId();
        // One group is reused for every slot, and its historical average is read right after each
        // update for that slot.
        DatabaseMeterGroup databaseMeterGroup = new DatabaseMeterGroup(databaseId, true, false);

        List<Double> currentAverage = new ArrayList<>();
        // For each slot index, the values from every day with data at the chosen granularity are
        // gathered; days without it are skipped, and the list may be empty.
        for (int idx = 0; idx < historicalValues.length; idx++) {
            for (DailyWaitTime dailyWaitTime : dailyWaitTimes.values()) {
                // collect the cumulative wait time of this period from every day that has data for it
                if (useTenMinuteData) {
                    if (dailyWaitTime.hasTenMinuteData()) {
                        currentAverage.add(dailyWaitTime.getCumulativeTenMinuteWaitTime(idx));
                    }
                }
                else if (dailyWaitTime.hasHourlyData()) {
                    currentAverage.add(dailyWaitTime.getCumulativeHourlyWaitTime(idx));
                }
            }

            // handle any exclusions
            meterGroupManager.updateMeterGroupState(databaseMeterGroup, outlierPercentile, currentAverage);
            historicalValues[idx] = databaseMeterGroup.getHistoricalAvg();

            currentAverage.clear();
        }

        return historicalValues;
    }

    /**
     * Counts rows whose DATEHOUR equals the given midnight.
     */
    private boolean midnightExists(int databaseId, long timeAtMidnight) {
        String preexistingRowSql = "SELECT COUNT(DATEHOUR) FROM CON_WT_METER_HIST_" + databaseId + " "
                                   + "WHERE DATEHOUR = ?";
        Object[] parameters = new Object[1];
        parameters[0] = new Timestamp(timeAtMidnight);

        int[] result = new int[1];
        try {
            getJdbcTemplate().query(preexistingRowSql, parameters, (RowCallbackHandler) rs -> {
                int rowCount = rs.getInt(1);
                result[0] = rowCount;
            });
        }
        catch (Exception e) {
            logger.error("WaitTimeMeterHistDaoImpl encountered a problem", e);
        }

        // True only for a count of exactly one; if the query throws, the count stays 0 and the
        // result is false, so a prefill is attempted.
        return result[0] == 1;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setRepositoryTransactionManager(PlatformTransactionManager repositoryTransactionManager) {
        this.repositoryTransactionManager = repositoryTransactionManager;
    }

    /**
     * new BigDecimal(double) keeps the exact binary value before HALF_UP rounding to one place, so
     * 12.345 becomes 12.3 and 2.25 becomes 2.3.
     */
    private double roundToOneDecimal(double doubleValue) {
        BigDecimal bigDecimal = new BigDecimal(doubleValue);
        bigDecimal = bigDecimal.setScale(1, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * converts historicalValues array indexed by time periods to a map of timestamps to historical values,
     * adjusting for timezone rules (Daylight Savings Time)
     *
     * Only used by prefilled rows and is not defensive about invalid/missing historicalValues, so a
     * warning is logged for incorrect number of historicalValues but no action is taken.
     *
     * @param historicalValues       double array of historical values
     * @param startTime              the first time in the array corresponding to index 0
     * @param minutesPerHistoricalValue minutes per history interval, either an hour, 10 minutes or whatever
     *
     * @return SortedMap of ZonedDateTime, Double mapping the time to its historical value
     */
    SortedMap<ZonedDateTime, Double> getTimestampedHistoricalValues(double[] historicalValues,
                                                                    LocalDate startTime,
                                                                    int minutesPerHistoricalValue) {

        // Both valid layouts cover a full day: 60 * 24 = 1440 and 10 * 144 = 1440.
        if (minutesPerHistoricalValue * historicalValues.length != 1440) { // total minutes in a day
            logger.warn("invalid historicalValues count ({}) for {} minutes period", historicalValues.length, minutesPerHistoricalValue);
        }

        LocalDateTime indexForTimestamp = startTime.atStartOfDay(); // start from beginning of day

        ZoneRules zoneRules = ZoneId.systemDefault().getRules();

        SortedMap<ZonedDateTime, Double> result = new TreeMap<>();
        for (int i = 0; i < historicalValues.length; ++i) {
            // Offsets are added to local midnight, so index 3 with hourly data is 03:00 wall-clock
            // time and index 3 with ten-minute data is 00:30.
            final LocalDateTime currentTime = indexForTimestamp.plusMinutes(i * minutesPerHistoricalValue);

            // Only include this point if it is a valid wall clock reference
            if (!zoneRules.getValidOffsets(currentTime).isEmpty()) {
                result.put(currentTime.atZone(ZoneId.systemDefault()), historicalValues[i]);
            }
        }

        return result;
    }

    /**
     * Binds one INSERT per map entry in batch form, with DATEHOUR, PERIOD and the historical value
     * as parameters 1 to 3.
     */
    public static class HistoricalPreparedStatementSetter implements BatchPreparedStatementSetter {
        
        private final Timestamp[] timestamps;
        private final Double[] values;
        private final boolean tenMinute;
        
        HistoricalPreparedStatementSetter(boolean tenMinute, Map<ZonedDateTime, Double> historicalValueByTime) {
            this.tenMinute = tenMinute;
            // Keys and values are copied in the map's iteration order, which is chronological for
            // the sorted map passed by prefillRows, so index i of both arrays refers to the same
            // time.
            this.timestamps = historicalValueByTime.keySet()
                    .stream()
                    .map(ZonedDateTime::toInstant)
                    .map(Timestamp::from)
                    .toArray(Timestamp[]::new);
            this.values = historicalValueByTime.values().toArray(new Double[0]);
        }

        @Override
        public int getBatchSize() {
            return timestamps.length;
        }

        @Override
        public void setValues(PreparedStatement ps, int i) throws SQLException {
            ps.setTimestamp(1, timestamps[i]);
            // PERIOD is "T" for ten-minute rows and "H" for hourly rows.
            ps.setString(2, tenMinute ? "T" : "H");
            ps.setDouble(3, values[i]);
        }
    }

}
