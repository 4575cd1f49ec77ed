/*
 * Maintains a per-database DatabaseMeterGroup that ranks each database's current wait time against
 * the other databases and against its own history, and assigns it a bucket (IDLE, DOWN, LOW up to
 * HIGH, with WARNING and CRITICAL variants). Database monitor lifecycle callbacks create groups
 * and update their running flag, and wait time callbacks recompute one database and queue a
 * history row. Calls must follow a set order: waitTimeUpdated does nothing until waitTimesLoaded
 * has run a full recalculation. Queued rows are batched into a single delayed task, which first
 * re-syncs every monitored database, then recalculates all groups, then writes the rows through
 * the history DAO.
 */
package com.zaltadex.iwc.waittime.meter;

import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.DatabaseMonitorListener;
import com.zaltadex.idc.database.domain.DatabaseStatus;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.task.DelayedTask;
import com.zaltadex.ignite.common.utils.task.DelayedTaskManager;
import com.zaltadex.iwc.analysis.utils.DataSetStatistics;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.waittime.InstanceWaitTime;
import com.zaltadex.iwc.waittime.WaitTimeManager;
import com.zaltadex.iwc.waittime.WaitTimeUpdateListener;
import com.zaltadex.iwc.waittime.dao.WaitTimeMeterHistDao;
import com.zaltadex.iwc.waittime.dao.WaitTimeMeterHistDaoImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeterGroupManager implements DatabaseMonitorListener, WaitTimeUpdateListener {

    protected static final Logger logger = LoggerFactory.getLogger(MeterGroupManager.class);

    private IgniteParameterService parameterService;

    /**
     * Stays false until waitTimesLoaded has finished the first full calculation; until then
     * waitTimeUpdated returns early.
     */
    private final AtomicBoolean waitTimesLoaded = new AtomicBoolean(false);

    /**
     * Null until first needed; calculateDatabaseWaitTime then derives it from two repository
     * parameters, and each accepted waitTimeUpdated call overwrites it with that call's
     * tenMinuteData flag, so later full recalculations follow the last update's granularity.
     */
    private Boolean useTenMinuteData;
    private Boolean isDemoMode;

    /**
     * Created as a daemon with a 60000 ms grace period; while a task is queued, further history
     * rows are merged into it instead of scheduling new tasks.
     */
    private final DelayedMeterGroupTaskManager delayedTaskManager = new DelayedMeterGroupTaskManager("meterGroupTask", true, 60000L);

    private WaitTimeMeterHistDao wtHistDao;

    private DatabaseManager databaseManager;
    private WaitTimeManager waitTimeManager;

    /**
     * Wait time bound: when every group's current wait time is below it, all non-idle, running
     * groups are put in LOW.
     */
    private int lowWaitTimeThreshold = 600;
    /**
     * Percentile handed to the Larson threshold calculation that derives the warning, critical and
     * historical-average values from past wait times.
     */
    private double outlierPercentile = 75;

    /**
     * Keyed by database ID; entries are created by updateMonitorStatus or
     * calculateDatabaseWaitTime and removed only when a monitor is destroyed.
     */
    private final Map<Integer, DatabaseMeterGroup> meterGroupMap = new ConcurrentHashMap<>();

    /**
     * Guards full recalculation and the insert of new groups; it is reentrant, so
     * getAllDatabaseMeterGroups can take it again while calculateAllDatabaseWaitTimes holds it.
     */
    private final ReentrantLock meterGroupLock = new ReentrantLock();

    /**
     * Shared by the task manager and the task so that rows are not merged into a task while that
     * task is executing.
     */
    private final ReentrantLock taskExecutionLock = new ReentrantLock();

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void setWaitTimeManager(WaitTimeManager waitTimeManager) {
        this.waitTimeManager = waitTimeManager;
    }

    public void setLowWaitTimeThreshold(int lowWaitTimeThreshold) {
        this.lowWaitTimeThreshold = lowWaitTimeThreshold;
    }

    public void setOutlierPercentile(double outlierPercentile) {
        this.outlierPercentile = outlierPercentile;
    }

    public void setMeterGroupHistoryDao(WaitTimeMeterHistDaoImpl wtHistDao) {
        this.wtHistDao = wtHistDao;
    }

    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    /**
     * Returns null for a database that has no group yet or whose monitor was destroyed.
     */
    public DatabaseMeterGroup getDatabaseMeterGroup(Integer databaseID) {
        return meterGroupMap.get(databaseID);
    }

    @Override
    public void databaseMonitorInited(DatabaseMonitor monitor) {
        logger.trace("databaseMonitorInited: {}, status={}", monitor.getDatabaseId(),
                monitor.getMonitoredDatabaseProperties().getStatus());
        updateMonitorStatus(monitor);
    }

    @Override
    public void databaseMonitorAborted(DatabaseMonitor monitor) {
    }

    @Override
    public void databaseMonitorStarted(DatabaseMonitor monitor) {
        if (logger.isTraceEnabled()) {
            DatabaseMeterGroup dbGroup = meterGroupMap.get(monitor.getDatabaseId());

            logger.trace("databaseMonitorStarted: {}, status={}", monitor.getDatabaseId(),
                    monitor.getMonitoredDatabaseProperties().getStatus());
            logger.trace("databaseWaitTime      : {}", dbGroup);
        }
        updateMonitorStatus(monitor);
    }

    @Override
    public void databaseMonitorStopped(DatabaseMonitor monitor) {
        if (logger.isTraceEnabled()) {
            DatabaseMeterGroup dbGroup = meterGroupMap.get(monitor.getDatabaseId());

            logger.trace("databaseMonitorStopped: {}, status={}", monitor.getDatabaseId(),
                    monitor.getMonitoredDatabaseProperties().getStatus());
            logger.trace("DatabaseMeterGroup    : {}", dbGroup);
        }
        updateMonitorStatus(monitor);
    }

    @Override
    public void databaseMonitorDestroyed(DatabaseMonitor monitor) {
        logger.trace("databaseMonitorDestroyed: {} - {}", monitor.getDatabaseId(),
                monitor.getMonitoredDatabaseProperties().getStatus());
        // Removal drops the database from all later full recalculations; a later monitor event or
        // wait time update for the same ID creates a new group.
        meterGroupMap.remove(monitor.getDatabaseId());
    }

    @Override
    public void waitTimesLoaded() {
        logger.trace("waitTimesLoaded called");
        calculateAllDatabaseWaitTimes();
        waitTimesLoaded.set(true);
    }

    @Override
    public void waitTimeUpdated(InstanceWaitTime newWaitTime, long timestamp, boolean tenMinuteData) {
        if (logger.isTraceEnabled()) {
            logger.trace("waitTimeUpdated called for db id {} for {} - waitTimesLoaded={}", newWaitTime.getDatabaseId(),
                new Date(timestamp), waitTimesLoaded.get());
        }

        // If we aren't using 10m data but we're interested in 10m data then don't use the hourly stuff
        if (!tenMinuteData && parameterService.getRepositoryParameterValue(Parameter.WAIT_TIME_METER_USE_TEN_MINUTE_DATA).getBoolean()
                && parameterService.getRepositoryParameterValue(Parameter.TEN_MINUTE_CONSW_SUMMARY_ENABLED).getBoolean()) {
            // With ten-minute data enabled by both parameters, the hourly callbacks are ignored so
            // that the two granularities don't both feed the meter.
            return;
        }
        if (!waitTimesLoaded.get()) {
            return;
        }
        this.useTenMinuteData = tenMinuteData;
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(timestamp);

        // Also creates or refreshes the database's group in meterGroupMap; the returned list is
        // the baseline of past values used for the thresholds below.
        List<Double> waitTimes = calculateDatabaseWaitTime(newWaitTime, endTime);

        DatabaseMeterGroup dbGroup = getDatabaseMeterGroup(newWaitTime.getDatabaseId());
        // Only the thresholds and historical average stored on the group matter here; the returned
        // state is not used by this method.
        updateMeterGroupState(dbGroup, outlierPercentile, waitTimes);
        MeterGroupHistoryRow historyRow = new MeterGroupHistoryRow(timestamp, newWaitTime, dbGroup);

        // The row is persisted only when the delayed task executes, after all groups have been
        // recalculated.
        delayedTaskManager.addDelayedTask(new DelayedMeterGroupTask(historyRow));
    }

    /**
     * Recomputes every database's current wait time and baseline, then reclassifies all groups
     * relative to each other; "now" is used as the end time for each database.
     */
    private void calculateAllDatabaseWaitTimes() {

        // tryLock rather than lock: if another thread is already recalculating, this call is
        // skipped instead of waiting and repeating the same work.
        if (meterGroupLock.tryLock()) {
            try {
                List<InstanceWaitTime> newWaitTimes = waitTimeManager.getInstanceWaitTimes();
                Hashtable<Integer, List<Double>> dbPastWaitTimes = new Hashtable<Integer, List<Double>>();
                for (InstanceWaitTime newWaitTime : newWaitTimes) {

                    List<Double> waitTimes = calculateDatabaseWaitTime(newWaitTime, null);
                    // Keyed by database ID so that updateMeterGroupForList can match each group
                    // with its own baseline; groups without an entry get null and stay NORMAL.
                    dbPastWaitTimes.put(newWaitTime.getDatabaseId(), waitTimes);
                }
                double warningCoefficient = getWarningCoefficient(parameterService);
                double criticalCoefficient = getCriticalCoefficient(parameterService);
                updateMeterGroupForList(getAllDatabaseMeterGroups(), dbPastWaitTimes, lowWaitTimeThreshold, outlierPercentile, warningCoefficient, criticalCoefficient);
            } finally {
                meterGroupLock.unlock();
            }
        } else {
            logger.trace("calculateAllDatabaseWaitTimes is already running. You can safely ignore this message.");
        }
    }

    /**
     * Returns a snapshot, so groups added or removed while the caller iterates do not affect the
     * current pass.
     */
    private Collection<DatabaseMeterGroup> getAllDatabaseMeterGroups() {
        meterGroupLock.lock();
        try {
            return Collections.unmodifiableList(new ArrayList<>(meterGroupMap.values()));
        } finally {
            meterGroupLock.unlock();
        }
    }

    /**
     * Works out the database's current wait time for the slot ending at endTime (null means now),
     * stores it on the group (creating the group if needed), and returns the past values used as
     * its baseline. Any exception is logged with its message only, and the method returns whatever
     * baseline it had built, or an empty list.
     */
    private List<Double> calculateDatabaseWaitTime(InstanceWaitTime newWaitTime, Calendar endTime) {
        Integer databaseId = newWaitTime.getDatabaseId();

        List<Double> pastWaitTimes = null;
        double currentWaitTime = 0;

        if (this.useTenMinuteData == null) {
            useTenMinuteData = parameterService.getRepositoryParameterValue(Parameter.WAIT_TIME_METER_USE_TEN_MINUTE_DATA).getBoolean()
                && parameterService.getRepositoryParameterValue(Parameter.TEN_MINUTE_CONSW_SUMMARY_ENABLED).getBoolean();
        }
        try {

            logger.trace("calculateDatabaseWaitTime: {}", newWaitTime);

            Long mostRecentWaitTimeDay = newWaitTime.getMostRecentDay();
            Long mostRecentWaitTime = newWaitTime.getMostRecentTime();

            // Read from the existing group before any update, so a database with no group yet
            // counts as not running.
            boolean isRunning = isDbRunning(databaseId);

            if (endTime == null) {
                endTime = Calendar.getInstance();
            }

            if (this.useTenMinuteData) {
                // The end is aligned to the start of its ten-minute slot or hour, so a callback at
                // 14:37 gives 14:30 in ten-minute mode and 14:00 in hourly mode.
                DateTimeUtils.roundDownTenMinuteStart(endTime);
            } else {
                DateTimeUtils.roundDownHour(endTime);
            }

            // Without a most recent day there is no data; currentWaitTime stays 0 and the baseline
            // stays empty, but the group is still created or updated below.
            if (mostRecentWaitTimeDay != null) {
                boolean useAnomalyDetection = isUsingAnomalyDetection(parameterService);

                Calendar startTime = (Calendar) endTime.clone();
                DateTimeUtils.truncateTime(startTime);

                Calendar waitTimeEndHour = (Calendar) endTime.clone();
                if (this.useTenMinuteData) {
                    DateTimeUtils.roundDownTenMinuteStart(waitTimeEndHour);
                } else {
                    DateTimeUtils.roundDownHour(waitTimeEndHour);
                }

                long currentTimeRangeFrom = 0;
                long currentTimeRangeTo = 0;

                int endHour = 0;
                int tenMinuteRow = 0;
                if (useAnomalyDetection) {
                    currentTimeRangeTo = waitTimeEndHour.getTimeInMillis();
                    // Anomaly mode uses a rolling 24-hour window (86400000 ms) ending at the
                    // aligned end time, not the calendar day.
                    currentTimeRangeFrom = currentTimeRangeTo - 86400000L;

                } else {
                    // Range runs from the start of the current day up to the end hour
                    endHour = waitTimeEndHour.get(Calendar.HOUR_OF_DAY);
                    // Index of the ten-minute slot within the day, 0 to 143; for 14:30 it is 14 *
                    // 6 + 30 / 10 = 87.
                    tenMinuteRow = waitTimeEndHour.get(Calendar.HOUR_OF_DAY) * 6 + (waitTimeEndHour.get(Calendar.MINUTE) / 10);

                    currentTimeRangeFrom = startTime.getTimeInMillis();
                    currentTimeRangeTo = waitTimeEndHour.getTimeInMillis();

                }
                // A stopped database in demo mode has no fresh data, so the window is moved back
                // to end at its most recent sample, and the hour index is taken from that sample's
                // time.
                if (isDemoMode() && !isRunning) {
                    Long mostRecentWaitTime2 = newWaitTime.getMostRecentTime();
                    Long mostRecentWaitTimeDay2 = newWaitTime.getMostRecentDay();
                    if (mostRecentWaitTimeDay2 != null && mostRecentWaitTime2 != null) {
                        currentTimeRangeTo = mostRecentWaitTime2;
                        if (useAnomalyDetection) {
                            currentTimeRangeFrom = currentTimeRangeTo - 86400000L;
                        } else {
                            currentTimeRangeFrom = mostRecentWaitTimeDay2;
                        }
                        Calendar mostRecentWaitTimeCal = Calendar.getInstance();
                        mostRecentWaitTimeCal.setTimeInMillis(mostRecentWaitTime2);
                        endHour = mostRecentWaitTimeCal.get(Calendar.HOUR_OF_DAY);
                    }

                }
                if (useAnomalyDetection) {
                    // In anomaly mode, use the cumulative wait time over the last day

                    if (this.useTenMinuteData) {
                        // In this branch the current value is the cumulative total over the
                        // window, not a single slot's value.
                        currentWaitTime = newWaitTime.getCumulativeTenMinuteWaitTime(currentTimeRangeFrom, currentTimeRangeTo);
                    } else {
                        currentWaitTime = newWaitTime.getCumulativeHourlyWaitTime(currentTimeRangeFrom, currentTimeRangeTo);
                    }

                    if (logger.isTraceEnabled()) {
                        logger.trace("[{}] Current Sample  : {} - {}", databaseId, new Date(currentTimeRangeFrom),
                            new Date(currentTimeRangeTo));
                        logger.trace("[{}] currentWaitTime : {}", databaseId, currentWaitTime);
                    }

                } else {
                    List<Double> latestWaitTimes;

                    if (this.useTenMinuteData) {
                        latestWaitTimes = newWaitTime.getDailyTenMinuteWaitTime(currentTimeRangeFrom, currentTimeRangeTo, tenMinuteRow);
                    } else {
                        latestWaitTimes = newWaitTime.getDailyWaitTime(currentTimeRangeFrom, currentTimeRangeTo, endHour);
                    }

                    if (logger.isTraceEnabled()) {
                        logger.trace("[{}] Current Sample : {} - {}", databaseId, new Date(currentTimeRangeFrom),
                            new Date(currentTimeRangeTo));
                        logger.trace("[{}] latestWaitTimes: {}", databaseId, latestWaitTimes);

                    }

                    // get the latest NWT
                    if (latestWaitTimes != null && !latestWaitTimes.isEmpty()) {
                        // The last element is taken as the current value; a null last element or
                        // an empty or null list leaves the current wait time at 0.
                        Double latestValue = latestWaitTimes.get(latestWaitTimes.size() - 1);
                        if (latestValue != null) {
                            currentWaitTime = latestValue.doubleValue();
                        }
                    }

                    if (logger.isTraceEnabled()) {
                        String newline = System.lineSeparator() + "\t";
                        String dash = " --- ";
                        StringBuilder sb = new StringBuilder(newline);
                        sb.append("sampleFromTimeMillis: ").append(currentTimeRangeFrom).append(dash)
                            .append(new Date(currentTimeRangeFrom)).append(newline)
                            .append("sampleToTimeMillis  : ").append(currentTimeRangeTo).append(dash)
                            .append(new Date(currentTimeRangeTo)).append(newline)
                            .append("most recent day     : ").append(mostRecentWaitTimeDay).append(dash)
                            .append(new Date(mostRecentWaitTimeDay)).append(newline)
                            .append("most recent time    : ").append(mostRecentWaitTime).append(dash)
                            .append(new Date(mostRecentWaitTime)).append(newline)
                            .append("endHour             : ").append(endHour).append(newline)
                            .append("latestDayWaitTime   : ").append(latestWaitTimes).append(newline)
                            .append("currentWaitTime     : ").append(currentWaitTime);
                        logger.trace(sb.toString());
                    }
                }

                // if using anomaly detection, only the current wait time is used as the baseline
                if (useAnomalyDetection) {
                    pastWaitTimes = new ArrayList<Double>();
                    // The baseline is a one-element list; updateMeterGroupState still derives
                    // thresholds from it, but does not raise WARNING or CRITICAL in anomaly mode.
                    pastWaitTimes.add(currentWaitTime);

                } else {

                    int numberOfPastDays = newWaitTime.getHistoricalDaysForBaseline();
                    // The window is shifted back by whole days: with 7 baseline days and a current
                    // window of today 00:00 to 14:00, the past window runs from 7 days ago at
                    // 00:00 to yesterday at 14:00, queried with the same hour or slot index as the
                    // current sample.
                    long pastWaitTimeRangeFrom = currentTimeRangeFrom - 86400000L * numberOfPastDays;
                    long pastWaitTimeRangeTo = currentTimeRangeTo - 86400000L;

                    if (this.useTenMinuteData) {
                        pastWaitTimes = newWaitTime.getDailyTenMinuteWaitTime(pastWaitTimeRangeFrom, pastWaitTimeRangeTo, tenMinuteRow);
                    } else {
                        pastWaitTimes = newWaitTime.getDailyWaitTime(pastWaitTimeRangeFrom, pastWaitTimeRangeTo, endHour);
                    }

                    if (logger.isTraceEnabled()) {
                        String newline = System.lineSeparator() + "\t";
                        String dash = " --- ";
                        StringBuilder sb = new StringBuilder(newline);
                        sb.append("numberOfPastDays    : ").append(numberOfPastDays).append(newline)
                            .append("sampleFromTimeMillis: ").append(pastWaitTimeRangeFrom).append(dash)
                            .append(new Date(pastWaitTimeRangeFrom)).append(newline)
                            .append("sampleToTimeMillis  : ").append(pastWaitTimeRangeTo).append(dash)
                            .append(new Date(pastWaitTimeRangeTo)).append(newline)
                            .append("pastWaitTimes       : ").append(pastWaitTimes);
                        logger.trace(sb.toString());
                    }
                }

            } else {
                logger.trace("mostRecentWaitTimeDay is null.");
            }

            DatabaseMeterGroup dbMeterGroup = meterGroupMap.get(databaseId);

            // If the group does not exist, just create a dummy state for now. The group will be calculated later.
            if (dbMeterGroup == null) {

                // A new group takes the values just computed; its bucket is assigned only by the
                // next call to updateMeterGroupForList.
                dbMeterGroup = new DatabaseMeterGroup(databaseId, currentWaitTime, isRunning, isDemoMode(), endTime.getTime());
                meterGroupMap.put(databaseId, dbMeterGroup);
            } else {
                dbMeterGroup.setCurrentWaitTime(currentWaitTime);
                dbMeterGroup.setEndTime(endTime.getTime());
                // The running flag is written back unchanged here, because isRunning was read from
                // this same group; only the monitor callbacks change it.
                dbMeterGroup.setIsRunning(isRunning);
            }

            logger.trace("calculated dbMeterGroup: {} with wait past wait times: {}", dbMeterGroup, pastWaitTimes);
        } catch (Exception e) {
            logger.warn("An error occurred in calculateDatabaseWaitTime for database ID [{}] due to [{}].", databaseId,
                e.getMessage());
        }
        // Callers always receive a non-null list, which updateMeterGroupState treats as "no
        // baseline".
        if (pastWaitTimes == null) {
            pastWaitTimes = Collections.emptyList();
        }
        return pastWaitTimes;
    }

    /**
     * Assigns each group a bucket in two passes. The first pass settles groups that are down,
     * idle, all low, alone, or near the highest wait time. The second pass splits the remaining
     * groups by the percentiles of their own wait times. Each bucket is combined with the group's
     * WARNING or CRITICAL state from its baseline.
     */
    public void updateMeterGroupForList(Collection<DatabaseMeterGroup> groups,
                                        Hashtable<Integer, List<Double>> dbPastWaitTimes, int lowThreshold, double outlierPercentile,
                                        double warningCoefficient,
                                        double criticalCoefficient) {
        // Becomes false at the first group at or above lowThreshold and stays false, so it ends
        // true only when every group is below the threshold (and also when there are no groups).
        boolean meterGroupIsLow = true;
        boolean onlyGroup = groups.size() == 1;
        // Starts at the smallest int so that any real wait time replaces it; with no groups it
        // stays there and both loops do nothing.
        double highest = Integer.MIN_VALUE;
        for (DatabaseMeterGroup group : groups) {
            double currentWaitTime = group.getCurrentWaitTime();
            if (meterGroupIsLow) {
                meterGroupIsLow = currentWaitTime < lowThreshold;
            }
            highest = Math.max(group.getCurrentWaitTime(), highest);
        }

        // Cutoffs are relative to the busiest database: with a highest value of 1000, values above
        // 810 are HIGH, values above 600 are MEDIUM_HIGH, and the rest go to the percentile pass.
        double highCutoff = highest * .81;
        double mediumHighCutoff = highest * .60;

        List<DatabaseMeterGroup> databaseGroups = new ArrayList<>();
        DescriptiveStatistics descStats = new DescriptiveStatistics();

        for (DatabaseMeterGroup group : groups) {

            // Recomputes and stores the thresholds on the group before classifying it; a group
            // without a baseline entry gets null here and stays NORMAL.
            MeterGroupState newState = updateMeterGroupState(group, outlierPercentile, warningCoefficient, criticalCoefficient, dbPastWaitTimes.get(group.getDatabaseId()));

            // A stopped group keeps DOWN. In demo mode it is set to IDLE, and a non-zero wait time
            // can still be overwritten by the rules below.
            if (group.isRunning() == false) {

                if (group.isDemoMode()) {
                    group.setMeterGroup(MeterGroup.IDLE);
                } else {
                    group.setMeterGroup(MeterGroup.DOWN);
                    // A stopped group outside demo mode keeps DOWN and skips every later rule,
                    // including the zero and all-low checks.
                    continue;
                }
            }

            // if the NWT is zero, make sure the group is idle
            if (group.getCurrentWaitTime() == 0) {
                group.setMeterGroup(MeterGroup.IDLE);
                // Zero takes precedence over the all-low, only-group and cutoff rules, and IDLE
                // never receives a WARNING or CRITICAL variant.
                continue;
            }

            // If all the groups are currently low, those should get the low
            // group
            if (meterGroupIsLow) {
                // The LOW set here has no WARNING or CRITICAL variant, even when the group's state
                // is above NORMAL.
                group.setMeterGroup(MeterGroup.LOW);
                continue;
            }

            if (onlyGroup) {

                // A single database has nothing to compare against, so it gets HIGH whatever its
                // value, adjusted only by its own state.
                group.setMeterGroup(getMeterGroup(MeterGroup.HIGH, newState));
                continue;
            }

            if (group.getCurrentWaitTime() > highCutoff) {
                group.setMeterGroup(getMeterGroup(MeterGroup.HIGH, newState));
                continue;
            }

            if (group.getCurrentWaitTime() > mediumHighCutoff) {
                group.setMeterGroup(getMeterGroup(MeterGroup.MEDIUM_HIGH, newState));
                continue;
            }

            // Only groups below 60% of the highest value reach here, and their values alone define
            // the percentile cutoffs below.
            descStats.addValue(group.getCurrentWaitTime());
            databaseGroups.add(group);
        }

        // If there are no groups remaining, then the database groups were all either idle, low, warning, or critical
        if (!databaseGroups.isEmpty()) {

            double lowCutoff = descStats.getPercentile(33);
            double mediumLowCutoff = descStats.getPercentile(66);
            // The 100th percentile equals the largest remaining value, so each remaining positive
            // value gets at least MEDIUM and none are left unassigned.
            double mediumCutoff = descStats.getPercentile(100);

            for (DatabaseMeterGroup group : databaseGroups) {
                double currentWaitTime = group.getCurrentWaitTime();

                // Computed again because the state from the first loop is not kept; the same
                // baseline gives the same thresholds.
                MeterGroupState newState = updateMeterGroupState(group, outlierPercentile, warningCoefficient, criticalCoefficient, dbPastWaitTimes.get(group.getDatabaseId()));
                if (currentWaitTime <= 0) {
                    group.setMeterGroup(MeterGroup.IDLE);
                } else if (currentWaitTime <= lowCutoff) {
                    group.setMeterGroup(getMeterGroup(MeterGroup.LOW, newState));
                } else if (currentWaitTime <= mediumLowCutoff) {
                    group.setMeterGroup(getMeterGroup(MeterGroup.MEDIUM_LOW, newState));
                } else if (currentWaitTime <= mediumCutoff) {
                    group.setMeterGroup(getMeterGroup(MeterGroup.MEDIUM, newState));
                }
            }
        }
    }

    /**
     * Stores warning, critical and historical-average thresholds on the group using the current
     * repository coefficients; the resulting state is not returned to the caller.
     */
    public void updateMeterGroupState(DatabaseMeterGroup group,
                                      double outlierPercentile,
                                      List<Double> pastWaitTimes) {
        updateMeterGroupState(group, outlierPercentile, getWarningCoefficient(parameterService), getCriticalCoefficient(parameterService),
            pastWaitTimes);
    }

    /**
     * Derives the thresholds from the baseline and reports CRITICAL, WARNING or NORMAL for the
     * group's current wait time. A null or empty baseline leaves the thresholds on the group
     * unchanged and returns NORMAL.
     */
    private MeterGroupState updateMeterGroupState(DatabaseMeterGroup group,
                                                  double outlierPercentile,
                                                  double warningCoefficient,
                                                  double criticalCoefficient,
                                                  List<Double> pastWaitTimes) {

        logger.trace("pastWaitTimes: {}", pastWaitTimes);
        MeterGroupState newState = MeterGroupState.NORMAL;

        if (pastWaitTimes != null && !pastWaitTimes.isEmpty()) {

            DataSetStatistics dataSetStats = new DataSetStatistics();
            dataSetStats.addValues(pastWaitTimes.toArray(new Double[pastWaitTimes.size()]));

            double warningThreshold = dataSetStats.getLarsonThreshold(outlierPercentile,
                warningCoefficient);
            group.setWarningThreshold(warningThreshold);

            double criticalThreshold = dataSetStats.getLarsonThreshold(outlierPercentile,
                criticalCoefficient);
            group.setCriticalThreshold(criticalThreshold);

            // A coefficient of 1 gives the unscaled Larson threshold, which is stored as the
            // historical average.
            double historicalAvg = dataSetStats.getLarsonThreshold(outlierPercentile, 1);
            group.setHistoricalAvg(historicalAvg);

            logger.trace("outlierPercentile={}, warningCoefficient={}, criticalCoefficient={}",
                outlierPercentile, warningCoefficient, criticalCoefficient);
            logger.trace("updated criticalThreshold ({}), warningThreshold ({}), and historicalAvg ({})",
                criticalThreshold, warningThreshold, historicalAvg);

            // If there are less than 4 data points, we don't know if we are in normal
            if (isUsingAnomalyDetection(parameterService) == false && pastWaitTimes.size() >= 4 && dataSetStats.getDescriptiveStatistics().getSum() > 0) {

                // Critical is checked first, so a value above both thresholds is CRITICAL; a
                // threshold of zero or less is never used for comparison.
                if (criticalThreshold > 0 && group.getCurrentWaitTime() > criticalThreshold) {
                    newState = MeterGroupState.CRITICAL;
                } else if (warningThreshold > 0 && group.getCurrentWaitTime() > warningThreshold) {
                    newState = MeterGroupState.WARNING;
                }
            }
        }

        return newState;
    }

    private double getWarningCoefficient(IgniteParameterService parameterService) {
        return getCoefficient(parameterService, "w");
    }

    private double getCriticalCoefficient(IgniteParameterService parameterService) {
        return getCoefficient(parameterService, "c");
    }

    private boolean isUsingAnomalyDetection(IgniteParameterService parameterService) {
        return AnomalyDataUtils.isUsingAnomalyDetection(parameterService);
    }

    /**
     * Reads both coefficients together so that their order can be checked: if warning is greater
     * than critical (for example 3 and 2), both fall back to their parameter defaults, never just
     * one. The letter is matched case-insensitively, and any other letter returns 0.
     */
    private double getCoefficient(IgniteParameterService parameterService, String warningOrCritical) {
        double warningCoefficient = parameterService
            .getRepositoryParameterValue(Parameter.WAIT_TIME_METER_THRESHOLD_WARNING)
            .getDouble();
        double criticalCoefficient = parameterService
            .getRepositoryParameterValue(Parameter.WAIT_TIME_METER_THRESHOLD_CRITICAL)
            .getDouble();
        if (warningCoefficient > criticalCoefficient) {
            warningCoefficient = Double.parseDouble(Parameter.WAIT_TIME_METER_THRESHOLD_WARNING.getDefaultValue());
            criticalCoefficient = Double.parseDouble(Parameter.WAIT_TIME_METER_THRESHOLD_CRITICAL.getDefaultValue());
        }

        switch (warningOrCritical.toLowerCase()) {
            case "w":
                return warningCoefficient;
            case "c":
                return criticalCoefficient;
            default:
                return 0;
        }
    }

    /**
     * Only LOW through HIGH have WARNING and CRITICAL variants; any other bucket, or a NORMAL
     * state, is returned unchanged.
     */
    private MeterGroup getMeterGroup(MeterGroup meterGroup, MeterGroupState newState) {
        if (newState == MeterGroupState.WARNING) {
            if (meterGroup == MeterGroup.LOW) {
                return MeterGroup.LOW_WARNING;
            }
            if (meterGroup == MeterGroup.MEDIUM_LOW) {
                return MeterGroup.MEDIUM_LOW_WARNING;
            }
            if (meterGroup == MeterGroup.MEDIUM) {
                return MeterGroup.MEDIUM_WARNING;
            }
            if (meterGroup == MeterGroup.MEDIUM_HIGH) {
                return MeterGroup.MEDIUM_HIGH_WARNING;
            }
            if (meterGroup == MeterGroup.HIGH) {
                return MeterGroup.HIGH_WARNING;
            }
        } else if (newState == MeterGroupState.CRITICAL) {
            if (meterGroup == MeterGroup.LOW) {
                return MeterGroup.LOW_CRITICAL;
            }
            if (meterGroup == MeterGroup.MEDIUM_LOW) {
                return MeterGroup.MEDIUM_LOW_CRITICAL;
            }
            if (meterGroup == MeterGroup.MEDIUM) {
                return MeterGroup.MEDIUM_CRITICAL;
            }
            if (meterGroup == MeterGroup.MEDIUM_HIGH) {
                return MeterGroup.MEDIUM_HIGH_CRITICAL;
            }
            if (meterGroup == MeterGroup.HIGH) {
                return MeterGroup.HIGH_CRITICAL;
            }
        }

        return meterGroup;
    }

    /**
     * The system property is read once and then cached; the flag is set to FALSE before the read,
     * so an exception during the read still leaves demo mode off.
     */
    private boolean isDemoMode() {
        if (isDemoMode == null) {
            isDemoMode = Boolean.FALSE;
            try {
                // Boolean.getBoolean is true only when the system property exists and equals
                // "true", ignoring case.
                isDemoMode = Boolean.getBoolean("com.zaltadex.ignite.demoMode");
            } catch (Exception e) {
                // ignore
            }
        }
        return isDemoMode.booleanValue();
    }

    private boolean isDbRunning(Integer databaseId) {
        boolean isRunning = false;

        DatabaseMeterGroup dbMeterGroup = meterGroupMap.get(databaseId);
        if (dbMeterGroup != null) {
            isRunning = dbMeterGroup.isRunning();
        }
        return isRunning;
    }

    private void updateMonitorStatus(DatabaseMonitor monitor) {
        if (monitor != null) {
            // Only the STARTED status counts as running; every other status is treated as stopped.
            boolean running = monitor.getMonitoredDatabaseProperties().getStatus() == DatabaseStatus.STARTED;

            DatabaseMeterGroup monitorMeterGroup = meterGroupMap.get(monitor.getDatabaseId());
            if (monitorMeterGroup == null) {
                // Create the database meter group without calculating the wait times. These will be recalculated on the next wait
                // time alarm.
                monitorMeterGroup = new DatabaseMeterGroup(monitor.getDatabaseId(), running, isDemoMode());
                // The insert is done under meterGroupLock so that it does not interleave with a
                // full recalculation that is taking its snapshot of the groups.
                meterGroupLock.lock();
                try {
                    meterGroupMap.put(monitor.getDatabaseId(), monitorMeterGroup);
                } finally {
                    meterGroupLock.unlock();
                }
            } else {
                // Set the running state on the meter group. If the running state is now up, then force a recalculation of all database
                // data.
                monitorMeterGroup.setIsRunning(running);

                // A DOWN group skips every other rule in updateMeterGroupForList, so a database
                // that restarts would keep showing DOWN until the next full pass; this forces that
                // pass at once.
                if (running && MeterGroup.DOWN == monitorMeterGroup.getMeterGroup()) {
                    calculateAllDatabaseWaitTimes();
                }
            }
        }
    }

    /**
     * Merges concurrent updates into one queued task, so a burst of wait time callbacks within the
     * grace period leads to a single recalculation and one batched insert.
     */
    class DelayedMeterGroupTaskManager extends DelayedTaskManager {

        DelayedMeterGroupTaskManager(String name, boolean isDaemon, long gracePeriodMillis) {
            super(name, isDaemon, gracePeriodMillis);
        }

        void addDelayedTask(DelayedMeterGroupTask newTask) {
            taskExecutionLock.lock();

            try {
                List<DelayedTask> queuedTasks = getQueuedTasks();
                if (queuedTasks.isEmpty()) {
                    super.addDelayedTask(newTask);
                } else {
                    // Rows are appended to the first queued task instead of being scheduled again;
                    // the new task object is then discarded.
                    DelayedMeterGroupTask queuedTask = (DelayedMeterGroupTask) queuedTasks.get(0);
                    queuedTask.addMeterGroupHistoryRows(newTask.getMeterGroupHistoryRows());
                }
            } finally {
                taskExecutionLock.unlock();
            }
        }
    }

    /**
     * Holds the history rows gathered while it waits in the queue and writes them all in one DAO
     * call when executed.
     */
    class DelayedMeterGroupTask implements DelayedTask {

        private final List<MeterGroupHistoryRow> meterGroupHistoryRows;

        DelayedMeterGroupTask(MeterGroupHistoryRow meterGroupHistoryRow) {
            meterGroupHistoryRows = new ArrayList<MeterGroupHistoryRow>();
            meterGroupHistoryRows.add(meterGroupHistoryRow);
        }

        void addMeterGroupHistoryRows(List<MeterGroupHistoryRow> newRows) {
            // Null or empty input is ignored, so the list always holds at least the row given to
            // the constructor.
            if (newRows == null || newRows.isEmpty()) {
                return;
            }

            this.meterGroupHistoryRows.addAll(newRows);
        }

        List<MeterGroupHistoryRow> getMeterGroupHistoryRows() {
            return meterGroupHistoryRows;
        }

        @Override
        public void executeTask() {
            // Held for the whole execution so that addDelayedTask cannot append rows to this
            // task's list while the list is being written.
            taskExecutionLock.lock();

            try {
                // It's possible that some databases were not monitored when the Meter Group discovered the wait time. Check the wait time
                // list, and make sure all monitored databases are represented in the meter group.
                List<InstanceWaitTime> currentNWTList = waitTimeManager.getInstanceWaitTimes();
                for (InstanceWaitTime instanceWaitTime : currentNWTList) {
                    DatabaseMonitor monitor = databaseManager.getDatabaseMonitorByID(instanceWaitTime.getDatabaseId());
                    // Each wait time entry is passed through the same path as a monitor event, so
                    // a database whose group is missing gets one, and a DOWN database that is now
                    // STARTED triggers a recalculation.
                    updateMonitorStatus(monitor);
                }

                // This may be skipped if another thread is already recalculating, because
                // calculateAllDatabaseWaitTimes uses tryLock.
                calculateAllDatabaseWaitTimes();

                logger.trace("Inserting meterGroupHistoryRows: {}", meterGroupHistoryRows);
                wtHistDao.insertPrefilledHistoryRows(meterGroupHistoryRows);
            } catch (Exception e) {
                // Any failure, including one from the insert, is logged; the caught exception is
                // not rethrown, so the manager receives no error from this task.
                logger.error("Error occurred updating meter group data", e);
            } finally {
                taskExecutionLock.unlock();
            }
        }
    }
}
