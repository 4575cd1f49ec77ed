/*
 * Purges aged monitoring data from the repository database: per-entity metric tables at four
 * granularities and one shared event table. cleanRepository loads the entities and builds a
 * CleanerInfo for each one from its server's interval and hour-window parameters. Each eligible
 * entity goes to the task executor, which re-checks the window and calls cleanMetricData; the
 * event table is then checked against the parameters for server id -1 and cleaned on the calling
 * thread. deleteData does every purge: a database-specific query finds the days older than the
 * retention threshold, and rows are then deleted in batches one day at a time. Retention comes
 * from server parameters normalized by getDaysToKeep, falls to three days while the license is
 * free-only and the retain-history flag is unset, and a per-entity lock keeps two cleaners off the
 * same entity.
 */
package com.zaltadex.idc.repo.cleaner.impl;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.idc.vsphere.dao.VSphereEntityTimesDao;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.DateUtil;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.dao.VSphereInventoryFromRepositoryDao;
import com.zaltadex.ignite.vsphere.domain.VSphereEntity;
import com.zaltadex.ignite.vsphere.domain.VSphereEntityType;
import com.zaltadex.ignite.vsphere.domain.VSphereVirtualMachine;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.repository.RepositoryLicenseState;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.sql.DataSource;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.MDC;
import org.springframework.core.task.TaskExecutor;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;

public class VSphereCleanerService extends ServiceSupport implements VSphereCleanerServiceMBean {
    /**
     * Per-entity table prefixes; the entity id is appended to each, so CONV_METRIC_HOUR_ with
     * entity 42 names table CONV_METRIC_HOUR_42.
     */
    private static final String CONV_METRIC_DETAIL = "CONV_METRIC_DETAIL_";
    private static final String CONV_METRIC_TEN_MINUTE_ = "CONV_METRIC_TEN_MINUTE_";
    private static final String CONV_METRIC_HOUR_ = "CONV_METRIC_HOUR_";
    private static final String CONV_METRIC_DAY_ = "CONV_METRIC_DAY_";
    /**
     * The event table is one shared table with no id suffix, and its date column is EVENT_DATE
     * instead of D; getDeleteQuery and getDatesToCleanQuery choose the column by comparing the
     * table name with this constant.
     */
    private static final String CONV_EVENT = "CONV_EVENT";
    /**
     * The day table comes last, so when the other three tables are cleaned, the date query that
     * reads CONV_METRIC_DAY_<id> still sees every row of that table.
     */
    private static final String[] METRIC_TABLES = new String[]{
            CONV_METRIC_DETAIL,
            CONV_METRIC_TEN_MINUTE_,
            CONV_METRIC_HOUR_,
            CONV_METRIC_DAY_};
    /**
     * Event retention in days while the license is free-only and the retain-history flag is false;
     * the metric tables apply a literal 3 in the same case.
     */
    private static final int FREE_DAYS_OF_METRIC_DETAIL = 3;
    private static final String LRCLEAN = "LRCLEAN";
    /**
     * Held only in memory and null until the first run, so after a restart cleanRepository derives
     * it again from the clean interval.
     */
    private Date lastCleanedConvEventDate;
    /**
     * Cached RETAIN_HISTORY_FOR_VM_FREE value; it is reloaded while null or empty and replaced by
     * updateRetainHistoryForFreeParameter.
     */
    private ParameterValue retainFreeParamValue;

    /**
     * Runs one cleaning task for each entity that cleanRepository selects.
     */
    private TaskExecutor taskExecutor;

    /**
     * Built in setRepositoryDataSource and used for every query and delete in this class, so that
     * setter has to run before any cleaning.
     */
    private JdbcTemplate jdbcTemplate;

    // one lock per entity, so that only one cleaner runs for an entity at a time
    private final HashMap<Long, Lock> vsphereCleanerLocks = new HashMap<>();

    /**
     * Supplies the ids of the entities that a scheduled run considers.
     */
    private VSphereEntityTimesDao entityTimesDao;
    /**
     * Loads entities by id, together with their last clean time, and the mapping of databases to
     * virtual machines.
     */
    private VSphereInventoryFromRepositoryDao vSphereInventoryFromRepositoryDao;

    private RepositoryManager repositoryManager;
    /**
     * Created on first use in doesTableNeedsAnalysis, then passed to CleanerHelper on every call,
     * so whatever it records lasts for the life of this instance.
     */
    private StatsAnalyzedLogTime statsAnalyzedLogTime;

    @Override
    public void setRepositoryDataSource(DataSource repositoryDataSource) {
        // The superclass keeps the data source; the template built next uses the same data source,
        // so both access paths reach one database.
        super.setRepositoryDataSource(repositoryDataSource);
        jdbcTemplate = new JdbcTemplate(repositoryDataSource);
    }

    public void setExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    public void setEntityTimesDao(VSphereEntityTimesDao entityTimesDao) {
        this.entityTimesDao = entityTimesDao;
    }

    public void setVsphereInventoryFromRepositoryDao(VSphereInventoryFromRepositoryDao vSphereInventoryFromRepositoryDao) {
        this.vSphereInventoryFromRepositoryDao = vSphereInventoryFromRepositoryDao;
    }

    public RepositoryManager getRepositoryManager() {
        return repositoryManager;
    }

    public void setRepositoryManager(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
    }

    @Override
    public void cleanRepository() {
        try {
            // In demo mode nothing is deleted, neither metric data nor events.
            if (repositoryManager.isDemoMode()) {
                logger.trace("vSphere Clean repository skipped - demo mode.");
                return;
            }

            logger.trace("vSphere Clean repository invoked.");
            // Holds only the entities that are due; the tasks started below are driven by this
            // map, not by the full entity map.
            Map<Long, CleanerInfo> cleanerInfos = new HashMap<>();
            Map<Long, VSphereEntity> vsphereEntityMap = getVsphereEntityMap();

            for (VSphereEntity vSphereEntity : vsphereEntityMap.values()) {
                Long entityId = vSphereEntity.getId();
                Date lastClean = vSphereEntity.getLastCleanedDate();
                // An entity with no recorded clean is treated as last cleaned one calendar month
                // before now.
                if (lastClean == null) {
                    GregorianCalendar cal = new GregorianCalendar();
                    cal.add(GregorianCalendar.MONTH, -1);
                    lastClean = cal.getTime();
                }

                // get the parameters from the VSphere Parameters
                int cleanInterval = getVsphereServerParameter(vSphereEntity.getServerId(),
                        Parameter.VSPHERE_CLEAN_INTERVAL).getInteger();
                int cleanStartHour = getVsphereServerParameter(vSphereEntity.getServerId(),
                        Parameter.VSPHERE_CLEAN_START_HOUR).getInteger();
                int cleanEndHour = getVsphereServerParameter(vSphereEntity.getServerId(),
                        Parameter.VSPHERE_CLEAN_END_HOUR).getInteger();

                CleanerInfo cleanerInfo = new CleanerInfo(lastClean, cleanInterval, cleanStartHour, cleanEndHour);
                // Entities outside their window or not yet due get no task in this run and are
                // checked again on the next run.
                if (cleanerInfo.okToClean()) {
                    cleanerInfos.put(entityId, cleanerInfo);
                }
            }

            // start a task for each entity
            for (Map.Entry<Long, CleanerInfo> entry : cleanerInfos.entrySet()) {
                final Long key = entry.getKey();
                final CleanerInfo value = entry.getValue();
                final VSphereEntity entity = vsphereEntityMap.get(key);
                // The lambda captures the shared entity map. That map is synchronized, so tasks on
                // different executor threads can read it safely.
                taskExecutor.execute(() -> {
                    //put the vSphere entity name and id into the MDC (that way it is thread local)
                    MDC.clear();
                    // The name and id are added to every log line that this task writes, including
                    // the lines from deleteData and the timing calls.
                    MDC.put("name", entity.getName());
                    MDC.put("id", key.toString());
                    try {
                        // re-check the cleaning window at the time the task runs
                        value.resetNow();
                        if (value.okToClean()) {
                            // Passing the map spares a reload of the entity; cleanMetricData takes
                            // the entity lock itself and returns 0 if another cleaner holds it.
                            cleanMetricData(key, vsphereEntityMap);
                        } else {
                            logger.info("Cleaning of entity {} has been postponed as it is outside the cleaning window.",
                                    key);
                        }
                    } catch (Throwable t) {
                        // Catching Throwable here keeps a failure in one entity from reaching the
                        // executor or affecting the tasks of other entities.
                        logger.error("Clean vSphere entity failed due to [{}]", t.getMessage(), t);
                    } finally {
                        // Cleared in finally as well, so the name and id do not carry over into
                        // later work on the same pooled thread.
                        MDC.clear();
                    }
                });
            }

            //
            // Run the cleaner independently for CONV_EVENT
            //
            Integer dummyServerId = -1;
            // The event table belongs to no entity, so its interval and window are read for server
            // id -1.
            int cleanInterval = getVsphereServerParameter(dummyServerId, Parameter.VSPHERE_CLEAN_INTERVAL).getInteger();
            int cleanStartHour = getVsphereServerParameter(dummyServerId, Parameter.VSPHERE_CLEAN_START_HOUR).getInteger();
            int cleanEndHour = getVsphereServerParameter(dummyServerId, Parameter.VSPHERE_CLEAN_END_HOUR).getInteger();

            // If we have never cleaned the repository, set to an interval ago from today
            if (lastCleanedConvEventDate == null) {
                Date date = new Date();
                // With an interval of 7, a first run at 15:00 sets the last clean to midnight
                // seven days earlier.
                date = DateUtil.setToBeginOfDay(date);

                // take the current date and step back the interval days
                lastCleanedConvEventDate = DateUtil.addDays(date, -cleanInterval);
            }

            CleanerInfo cleanerInfo = new CleanerInfo(lastCleanedConvEventDate, cleanInterval,
                    cleanStartHour, cleanEndHour);
            // The interval and window therefore decide how often events are cleaned, the same way
            // they do for each entity.
            if (cleanerInfo.okToClean()) {
                cleanEventData();
                // Set only after cleanEventData returns. If it throws, the outer catch logs the
                // error and the old date stays, so the next run tries again.
                lastCleanedConvEventDate = new Date();
            }

            logger.trace("vSphere Clean repository finished successfully.");
        } catch (Throwable t) {
            logger.error("vSphere Clean repository failed due to [{}]", t.getMessage(), t);
        }
    }

    @Override
    public int cleanMetricData(long entityId) {
        // A null map makes the private overload load only this entity; the result is the number of
        // rows deleted, and 0 when another cleaner holds the lock.
        return cleanMetricData(entityId, null);
    }

    @Override
    public int cleanEventData() {
        // With no VSPHERE_EVENTS_CLEAN_DAYS value, no events are deleted and 0 is returned.
        ParameterValue retainParamValue = getRepositoryParameter(Parameter.VSPHERE_EVENTS_CLEAN_DAYS);
        if (retainParamValue != null) {
            int daysOfEvent = retainParamValue.getInteger();
            boolean retainHistoryForFreeParamValue = getRetainHistoryForFreeParameter();
            boolean isLimited = isLimited();

            if (!isLimited) {
                // Once the license is seen as not limited, the flag is written as true and stays
                // true, so a later free-only license keeps the configured event retention.
                if (!retainHistoryForFreeParamValue) {
                    updateRetainHistoryForFreeParameter(true);
                }
            } else {
                if (!retainHistoryForFreeParamValue) {
                    // Free-only license and flag still false: events are kept for only
                    // FREE_DAYS_OF_METRIC_DETAIL days, whatever is configured.
                    daysOfEvent = FREE_DAYS_OF_METRIC_DETAIL;
                }
            }

            // The id -1 is used here only for the timing record, since the event table has no
            // entity.
            return deleteData(-1L, CONV_EVENT, daysOfEvent, false);
        }
        return 0;
    }

    /**
     * tryLock does not wait, so a second caller for the same entity returns 0 at once. Any failure
     * is logged and the rows counted so far are returned; the lock is released in finally.
     */
    private int cleanMetricData(Long entityId, Map<Long, VSphereEntity> vsphereEntityMap) {

        int rowsDeleted = 0;

        Lock vsphereCleanerLock = getVsphereCleanerLock(entityId);
        if (vsphereCleanerLock.tryLock()) {
            try {
                if (vsphereEntityMap == null) {
                    // Direct callers pass no map, so only this entity is loaded.
                    vsphereEntityMap = getVsphereEntityMap(Collections.singletonList(entityId));
                }
                // Throws when the entity can't be found; the catch below logs it and nothing is
                // deleted.
                DaysToKeep daysToKeep = getDaysToKeep(entityId, vsphereEntityMap);
                // This local becomes true only when the license is free-only and the flag is still
                // false; a free-only license with the flag set keeps the configured retention.
                boolean isLimited = false;
                boolean retainHistoryForFreeParamValue = getRetainHistoryForFreeParameter();

                // Retain_history_for_vm is set once the license is no longer limited
                if (!isLimited()) { // Not limited
                    if (!retainHistoryForFreeParamValue) {
                        updateRetainHistoryForFreeParameter(true);
                    }
                } else {  // Limited
                    if (!retainHistoryForFreeParamValue) {
                        isLimited = true;
                    }
                }

                // For example, with detail 7, ten-minute 14, hour 30 and day 365, the four tables
                // keep that many days of data; in the limited case every table keeps 3.
                for (String tableName : METRIC_TABLES) {
                    int threshold = 0;
                    switch (tableName) {
                        case CONV_METRIC_DETAIL:
                            if (isLimited) {
                                threshold = 3;
                            } else {
                                threshold = daysToKeep.detailData;
                            }
                            break;
                        case CONV_METRIC_TEN_MINUTE_:
                            if (isLimited) {
                                threshold = 3;
                            } else {
                                threshold = daysToKeep.tenMinuteData;
                            }
                            break;
                        case CONV_METRIC_HOUR_:
                            if (isLimited) {
                                threshold = 3;
                            } else {
                                threshold = daysToKeep.hourData;
                            }
                            break;
                        case CONV_METRIC_DAY_:
                            if (isLimited) {
                                threshold = 3;
                            } else {
                                threshold = daysToKeep.daysData;
                            }
                            break;
                    }

                    // The prefix already ends in an underscore, so entity 42 gives
                    // CONV_METRIC_DETAIL_42.
                    String tableName_entity = tableName + entityId;
                    int resultCount = deleteData(entityId, tableName_entity, threshold, false);

                    // special condition, when device data detail is retained for fewer days than metric data detail
                    if (daysToKeep.differentDiskDetail() && CONV_METRIC_DETAIL.equals(tableName) && !isLimited) {
                        int resultCount2 = deleteData(entityId, tableName_entity, daysToKeep.detailDiskData, true);
                        resultCount += resultCount2;
                        logger.trace("Cleaned {} device rows from {}", resultCount2, tableName_entity);
                    }
                    rowsDeleted += resultCount;
                    logger.trace("Cleaned {} rows from {}", resultCount, tableName_entity);
                }

                // Written only after all four tables are cleaned; if an earlier step throws, the
                // stamp is not updated.
                updateLastUpdated(vsphereEntityMap.get(entityId));

                DatabaseType databaseType = getRepositoryProperties().getDatabaseType();
                // Table analysis runs on Oracle only; other databases return straight after the
                // stamp.
                if (databaseType == DatabaseType.ORACLE) {
                    analyzeTrendingTables(entityId);
                }

            } catch (Throwable t) {
                logger.error("Clean metric data failed due to [{}]", t.getMessage(), t);
            } finally {
                vsphereCleanerLock.unlock();
            }
        } else {
            logger.debug("Cleaner for vsphere entity [{}] is already running.  You can safely ignore this message.",
                    entityId);
        }
        return rowsDeleted;
    }

    private void updateLastUpdated(VSphereEntity vSphereEntity) {
        // Chooses the table from the entity type, for example HOST gives CONV_HOST, and sets its
        // LRCLEAN column to the current time for the entity's id.
        VSphereEntityType vmEntityType = vSphereEntity.getEntityType();
        String convTable = null;
        if (vmEntityType == VSphereEntityType.CLUSTER) convTable = "CONV_CLUSTER";
        else if (vmEntityType == VSphereEntityType.DATACENTER) convTable = "CONV_DATACENTER";
        else if (vmEntityType == VSphereEntityType.HOST) convTable = "CONV_HOST";
        else if (vmEntityType == VSphereEntityType.VIRTUAL_MACHINE) convTable = "CONV_VM";
        String updateConvSql = "update " + convTable + " set LRCLEAN = ? where ID = ?";
        jdbcTemplate.update(updateConvSql, new Timestamp(new Date().getTime()), vSphereEntity.getId());
    }

    /**
     * Finds the earliest and latest day to purge, then walks forward a day at a time and deletes
     * in batches rows dated before the next day. Returns the total number of rows deleted, and 0
     * when the database type has no query or nothing is older than the threshold.
     */
    private int deleteData(Long entityId, String tableName, int threshold, boolean deviceOnly) {
                // Taken before any query, so the timing record also covers the date query and is
                // written in finally even when the method returns early.
                long eventStartTime = TimingService.getStartTime();
        int totalRowsDeleted = 0;
        // Read once per call; the same batch size is used for every day of this table.
        int batchAmount = getCleanBatchAmount();

        try {
            String datesToCleanQuery = getDatesToCleanQuery(tableName, threshold, entityId);
            // Database types with no date query stop here; getDeleteQuery has the same cases, so
            // it never returns null below.
            if (datesToCleanQuery == null) {
                return 0;
            }
            MinMaxTimestamp minMaxTimestamp = jdbcTemplate.query(datesToCleanQuery, new MinMaxTimestampResultSetExtractor());
            if (minMaxTimestamp == null) {
                return 0;
            }

            // The end-of-day value is computed only for this message, so the guard skips that work
            // unless trace logging is on.
            if (logger.isTraceEnabled()) {
                logger.trace("Cleaning records for vsphere entity {} with dates {} through {}", tableName,
                        minMaxTimestamp.minTimeStamp,
                        new Timestamp(DateTimeUtils.rollDateToEndOfDay(minMaxTimestamp.maxTimeStamp.getTime()).getTimeInMillis()));
            }

            // One parameter array is reused; only its Timestamp changes from day to day.
            Object[] parameterValues = new Object[1];
            String deleteSql = getDeleteQuery(tableName, batchAmount, deviceOnly);

            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(minMaxTimestamp.minTimeStamp.getTime());

            // Example: min day 10 and max day 12. Cutoffs day 11, 12 and 13 are used, then day 13
            // is past the max and the walk stops, so days 10 through 12 are removed in full, one
            // day per cutoff.
            while (start.getTimeInMillis() <= minMaxTimestamp.maxTimeStamp.getTime()) {
                // delete data day by day
                start.add(Calendar.DAY_OF_YEAR, 1);
                parameterValues[0] = new Timestamp(start.getTimeInMillis());

                int updated;
                do {
                    // Each delete removes at most batchAmount rows. A full batch means more rows
                    // may remain for this cutoff, so the loop repeats: with a batch of 1000,
                    // deletes of 1000, 1000 and 350 stop after the third.
                    updated = jdbcTemplate.update(deleteSql, parameterValues);
                    totalRowsDeleted += updated;
                } while (updated == batchAmount);
            }
        } finally {
                        // Runs on every exit, including the early returns of 0, so each call
                        // leaves one timing record with the rows deleted so far.
                        String timingTableSuffix = StringUtils.getTimingActivity(tableName);
            TimingService.end(TimingEvent.CLEAN, null, "-" + timingTableSuffix, eventStartTime, entityId.intValue(), totalRowsDeleted);
        }

        return totalRowsDeleted;
    }

    @Override
    public int getDaysToKeepDetailData(long entityId) {
        // Each of these getters rebuilds DaysToKeep, loading the entity and reading the five
        // parameters each time; nothing is cached.
        return getDaysToKeep(entityId, null).detailData;
    }

    @Override
    public int getDaysToKeepDetailDiskData(long entityId) {
        return getDaysToKeep(entityId, null).detailDiskData;
    }

    @Override
    public int getDaysToKeepTenMinuteData(long entityId) {
        return getDaysToKeep(entityId, null).tenMinuteData;
    }

    @Override
    public int getDaysToKeepHourData(long entityId) {
        return getDaysToKeep(entityId, null).hourData;
    }

    @Override
    public int getDaysToKeepDayData(long entityId) {
        return getDaysToKeep(entityId, null).daysData;
    }

    @Override
    public int getCleanBatchAmount() {
        // The SQL Server family reads its own batch parameter; Oracle, MySQL and any other type
        // share CLEAN_BATCH_AMOUNT.
        DatabaseType dataBaseType = getRepositoryProperties().getDatabaseType();
        switch (dataBaseType) {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                return getRepositoryParameter(Parameter.SQL_SERVER_CLEAN_BATCH_AMOUNT).getInteger();

            case ORACLE:
            case MYSQL:
            default:
                return getRepositoryParameter(Parameter.CLEAN_BATCH_AMOUNT).getInteger();
        }
    }

    /**
     * Builds a delete of at most batchAmount rows dated before the bound parameter, on D, or
     * EVENT_DATE for the event table. With onlyNonVmData, rows with DEVICE_ID -1 are kept.
     */
    private String getDeleteQuery(String tableName, int batchAmount, boolean onlyNonVmData) {
        String dateColumnName = "D";
        if (CONV_EVENT.equals(tableName))
            dateColumnName = "EVENT_DATE";

        String appendClause = (onlyNonVmData) ? " and DEVICE_ID <> -1" : "";
        DatabaseType dataBaseType = getRepositoryProperties().getDatabaseType();
        switch (dataBaseType) {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                // Major version 8 or below caps rows with SET ROWCOUNT and resets it to 0 after
                // the delete, so later statements on the connection are not capped. Newer versions
                // use delete top, for example delete top (500) from CONV_METRIC_HOUR_42 where D <
                // ?.
                if (getRepositoryProperties().getDatabaseVersion().getMajorVersionNumber() <= 8) {
                    return "SET ROWCOUNT " + batchAmount +
                            "\n delete from " + tableName +
                            " where " + dateColumnName + " < ?" + appendClause +
                            "\n SET ROWCOUNT 0";
                } else {
                    return "delete top (" + batchAmount +
                            ") from " + tableName +
                            " where " + dateColumnName + " < ?" + appendClause;
                }
            case ORACLE:
                // Oracle caps the batch with rownum, MySQL with limit; both keep the optional
                // device clause before the cap.
                return "delete from " + tableName +
                        " where " + dateColumnName + " < ?" + appendClause +
                        " and rownum <= " + batchAmount;
            case MYSQL:
                return "delete from " + tableName +
                        " where " + dateColumnName + " < ?" + appendClause +
                        " limit " + batchAmount;
            default:
                break;
        }
        return null;
    }

    /**
     * Builds a query that returns one row with the earliest and latest day among the rows older
     * than the threshold-th most recent day. The threshold counts days that hold data, not
     * calendar days. For metric tables, the list of days combines the day table's days from this
     * table's first day onward with this table's days after the day table's last day plus one.
     */
    private String getDatesToCleanQuery(String tableName, int threshold, long entityId) {
        String dateColumnName = "D";
        boolean isEventClean = false;

        if (CONV_EVENT.equals(tableName)) {
            dateColumnName = "EVENT_DATE";
            isEventClean = true;
        }

        DatabaseType dataBaseType = getRepositoryProperties().getDatabaseType();
        String distinctDatesTableQuery;

        switch (dataBaseType) {
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
                if (isEventClean) {
                    distinctDatesTableQuery =
                            "SELECT DISTINCT Dateadd(day, Datediff(day, '20000101', " + dateColumnName + "), '20000101') D\n" +
                                    "FROM (SELECT DISTINCT " + dateColumnName + " FROM " + tableName + "\n" +
                                    " WHERE " + dateColumnName + " >= (SELECT MIN(" + dateColumnName + ") FROM " + tableName + "))i\n";
                } else {
                    String dayTableName = CONV_METRIC_DAY_ + entityId;
                    distinctDatesTableQuery =
                            "SELECT DISTINCT D\n" +
                                    "FROM " + dayTableName + "\n" +
                                    "WHERE D >= (select Dateadd(day, Datediff(day, '20000101', MIN(D)), '20000101') " + dateColumnName + " FROM " + tableName + ")\n" +
                                    "UNION\n" +
                                    "SELECT DISTINCT Dateadd(day, Datediff(day, '20000101', D), '20000101') D\n" +
                                    "FROM " + tableName + "\n" +
                                    "WHERE " + dateColumnName + " > (SELECT MAX(D)+1 FROM " + dayTableName + ")\n";
                }

                // TOP threshold of the days sorted newest first, then MIN, gives the cutoff day
                // c.D. Example: data on days 1 to 10 with threshold 3 gives cutoff 8, so rows from
                // days 1 through 7 give min 1 and max 7. Datediff and Dateadd against a fixed base
                // date cut each value to midnight.
                return "SELECT Dateadd(day, Datediff(day, '20000101', MIN(md." + dateColumnName + ")), '20000101'),\n" +
                        "Dateadd(day, Datediff(day, '20000101', MAX(md." + dateColumnName + ")), '20000101')\n" +
                        "FROM " + tableName + " md,\n" +
                        "(SELECT MIN(D) D\n" +
                        "FROM (SELECT TOP " + threshold + " *\n" +
                        "FROM (\n" + distinctDatesTableQuery + ") a\n" +
                        "ORDER BY D DESC\n" +
                        ") b\n" +
                        ") c\n" +
                        "WHERE md." + dateColumnName + " < c.D\n";


            case ORACLE:
                if (isEventClean) {
                    // Events have no day table, so their list is simply every distinct day in the
                    // event table, newest first.
                    distinctDatesTableQuery =
                            "select distinct trunc(" + dateColumnName + ", 'DDD') D from " + tableName + " order by trunc(D, 'DDD') desc\n";
                } else {
                    String dayTableName = CONV_METRIC_DAY_ + entityId;
                    distinctDatesTableQuery =
                            "select D\n" +
                                    "from (\n" +
                                    "select distinct trunc(D, 'DDD') D from " + dayTableName + "\n" +
                                    "where D >= (select distinct trunc(MIN(D), 'DDD') FROM " + tableName + ")\n" +
                                    "union\n" +
                                    "select distinct trunc(D, 'DDD') D from " + tableName + "\n" +
                                    "where D > (SELECT MAX(D)+1 FROM " + dayTableName + ")\n" +
                                    ") i\n" +
                                    "order by D desc\n";
                }
                // Numbers the newest-first days with rownum and keeps those ranked above the
                // threshold. With 10 days and threshold 3, ranks 4 to 10 remain, days 7 down to 1,
                // so the result is min 1 and max 7, taken from the day list itself.
                return "select min(D) MIN_DATE, max(D) MAX_DATE\n" +
                        "from (\n" +
                        "select D, rownum RNUM\n" +
                        "from (\n" + distinctDatesTableQuery + ") a\n" +
                        ") INNERQUERY1\n" +
                        "where RNUM > " + threshold;

            case MYSQL:
                if (isEventClean) {
                    distinctDatesTableQuery =
                            "SELECT DISTINCT cast(date(" + dateColumnName + ") as datetime) D\n" +
                                    "FROM " + tableName + "\n" +
                                    "ORDER BY D DESC\n";
                } else {
                    String dayTableName = CONV_METRIC_DAY_ + entityId;
                    distinctDatesTableQuery =
                            "select D\n" +
                                    "from (\n" +
                                    "select distinct cast(date(D) as datetime) D from " + dayTableName + "\n" +
                                    "where D >= (select cast(date(MIN(D)) as datetime) FROM " + tableName + ")\n" +
                                    "union\n" +
                                    "select distinct cast(date(D) as datetime) D from " + tableName + "\n" +
                                    "where D > (SELECT cast(date(date_add(MAX(D), interval 1 day)) as datetime) FROM " + dayTableName + ")\n" +
                                    ") i\n" +
                                    "order by i.D desc\n";
                }
                // limit threshold keeps the newest days, and their MIN is the cutoff;
                // cast(date(...) as datetime) cuts values to midnight, as in the other dialects.
                return "SELECT cast(date(MIN(md." + dateColumnName + ")) as datetime),\n" +
                        "cast(date(MAX(md." + dateColumnName + ")) as datetime)\n" +
                        "FROM " + tableName + " md,\n" +
                        "(SELECT MIN(D) D\n" +
                        "FROM (\n" + distinctDatesTableQuery +
                        "limit " + threshold +
                        ") b\n" +
                        ") c\n" +
                        "WHERE md." + dateColumnName + " < c.D\n";
            default:
                break;
        }
        return null;
    }


    @VisibleForTesting
    Map<Long, VSphereEntity> getVsphereEntityMap() {
        // Covers every entity id that entityTimesDao reports; a scheduled run works from this map.
        return getVsphereEntityMap(entityTimesDao.getEntityTimeIds());
    }

    private Map<Long, VSphereEntity> getVsphereEntityMap(List<Long> entityIds) {
        // Loads the entities together with their LRCLEAN value, the column that updateLastUpdated
        // writes after each clean.
        List<VSphereEntity> vSphereEntities = vSphereInventoryFromRepositoryDao.getVsphereEntities(entityIds, "LRCLEAN");
        // Synchronized because the executor tasks read this map from several threads; the
        // LinkedHashMap keeps the load order, and a repeated id keeps the entity loaded last.
        Map<Long, VSphereEntity> vsphereHostMap = Collections.synchronizedMap(new LinkedHashMap<>(vSphereEntities.size()));
        for (VSphereEntity vSphereHostSystem : vSphereEntities) {
            vsphereHostMap.put(vSphereHostSystem.getId(), vSphereHostSystem);
        }
        return vsphereHostMap;
    }

    private void addToEntityIdMap(Map<Long, Set<Integer>> eventIdDatabaseIdsMap, Long entityId, Integer dbId) {
        // Null maps or keys are ignored; otherwise the database id joins the entity's set, which
        // is created on first use, and a repeated id is stored once.
        if (eventIdDatabaseIdsMap != null) {
            if (dbId != null && entityId != null) {
                Set<Integer> databaseIds = eventIdDatabaseIdsMap.get(entityId);
                if (databaseIds == null)
                    databaseIds = new HashSet<>();
                databaseIds.add(dbId);
                eventIdDatabaseIdsMap.put(entityId, databaseIds);
            }
        }
    }

    private boolean isLimited() {
        // Only FREE_ONLY counts as limited. If reading the license state fails, the license is
        // treated as not limited, so callers may set the retain-history flag to true.
        try {
            RepositoryLicenseState licenseState = this.repositoryManager.getLicenseState();
            return licenseState == RepositoryLicenseState.FREE_ONLY;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Retention is looked up through the entity's server id. An unknown entity id throws, which
     * cleanMetricData catches and logs.
     */
    private DaysToKeep getDaysToKeep(Long entityId, Map<Long, VSphereEntity> vsphereEntityMap) {
        if (vsphereEntityMap == null) {
            vsphereEntityMap = getVsphereEntityMap(Collections.singletonList(entityId));
        }

        Map<Integer, VSphereVirtualMachine> databaseIdsRunningOnVM = vSphereInventoryFromRepositoryDao.getDatabaseIdsRunningOnVM();

        Map<Long, Set<Integer>> eventIdDatabaseIdsMap = new HashMap<>();    // maps entityId (Cluster, Datacenter, Host, VirtualMachine) to one or more databaseIds

        for (Map.Entry<Integer, VSphereVirtualMachine> entry : databaseIdsRunningOnVM.entrySet()) {
            Integer databaseId = entry.getKey();
            VSphereVirtualMachine vSphereVirtualMachine = entry.getValue();

            addToEntityIdMap(eventIdDatabaseIdsMap, vSphereVirtualMachine.getId(), databaseId);
            addToEntityIdMap(eventIdDatabaseIdsMap, vSphereVirtualMachine.getDatacenterId(), databaseId);
            addToEntityIdMap(eventIdDatabaseIdsMap, vSphereVirtualMachine.getContainerId(), databaseId);
            addToEntityIdMap(eventIdDatabaseIdsMap, vSphereVirtualMachine.getCurrentHostId(), databaseId);
        }

        VSphereEntity vSphereEntity = vsphereEntityMap.get(entityId);
        if (vSphereEntity == null) {
            throw new RuntimeException("Can't find VSphereEntity id=" + entityId);
        }

        Integer vsphereServerId = vSphereEntity.getServerId();

        return getDaysToKeep(vsphereServerId);
    }

    private DaysToKeep getDaysToKeep(Integer vsphereServerId) {

        // Each value is read per server, so entities under the same server share retention
        // settings.
        int detailDaysToKeep = getVsphereServerParameter(vsphereServerId, Parameter.VSPHERE_METRICS_CLEAN_DAYS_OF_DETAIL).getInteger();
        int detailDiskDaysToKeep = getVsphereServerParameter(vsphereServerId, Parameter.VSPHERE_METRICS_CLEAN_DAYS_OF_DETAIL_DISK).getInteger();
        int tenMinuteDaysToKeep = getVsphereServerParameter(vsphereServerId, Parameter.VSPHERE_METRICS_CLEAN_DAYS_OF_TEN_MINUTE).getInteger();
        int hourDaysToKeep = getVsphereServerParameter(vsphereServerId, Parameter.VSPHERE_METRICS_CLEAN_DAYS_OF_HOURLY).getInteger();
        int daysDaysToKeep = getVsphereServerParameter(vsphereServerId, Parameter.VSPHERE_METRICS_CLEAN_DAYS_OF_DAILY).getInteger();

        // ensure Detail Disk values aren't larger than main detail table
        detailDiskDaysToKeep = Math.min(detailDaysToKeep, detailDiskDaysToKeep);

        // ensure ten minute values aren't smaller than detail tables
        tenMinuteDaysToKeep = Math.max(detailDaysToKeep, tenMinuteDaysToKeep);

        // ensure hours values aren't smaller than detail tables
        hourDaysToKeep = Math.max(detailDaysToKeep, hourDaysToKeep);

        // ensure daily values aren't smaller than hours values
        daysDaysToKeep = Math.max(hourDaysToKeep, daysDaysToKeep);

        logger.trace("vsphere detailDaysToKeep    [{}] vsphereServerId [{}]", detailDaysToKeep, vsphereServerId);
        logger.trace("vsphere detailDiskDaysToKeep[{}] vsphereServerId [{}]", detailDiskDaysToKeep, vsphereServerId);
        logger.trace("vsphere tenMinuteDaysToKeep [{}] vsphereServerId [{}]", tenMinuteDaysToKeep, vsphereServerId);
        logger.trace("vsphere hoursDaysToKeep     [{}] vsphereServerId [{}]", hourDaysToKeep, vsphereServerId);
        logger.trace("vsphere daysDaysToKeep      [{}] vsphereServerId [{}]", daysDaysToKeep, vsphereServerId);

        return new DaysToKeep(detailDaysToKeep, detailDiskDaysToKeep, tenMinuteDaysToKeep, hourDaysToKeep, daysDaysToKeep);
    }

    private ParameterValue getVsphereServerParameter(Integer vsphereServerId, Parameter parameter) {
        // Server id -1 is passed through as is; cleanRepository uses it to read the settings for
        // the event table.
        return getParameterService().getVsphereServerParameterValue(vsphereServerId, parameter);
    }

    private boolean getRetainHistoryForFreeParameter() {
        // Reloaded only while missing or empty, so after a successful read the repository is not
        // queried again until updateRetainHistoryForFreeParameter replaces the value.
        if (retainFreeParamValue == null || retainFreeParamValue.isEmpty()) {
            retainFreeParamValue = getRepositoryParameter(Parameter.RETAIN_HISTORY_FOR_VM_FREE);
        }

        // A missing or empty parameter counts as false, which allows the three-day retention under
        // a free-only license.
        if (retainFreeParamValue != null && !retainFreeParamValue.isEmpty())
            return retainFreeParamValue.getBoolean();

        return false;
    }

    private void updateRetainHistoryForFreeParameter(boolean value) {
        // Stores the flag in the repository and in the cache, so the next
        // getRetainHistoryForFreeParameter call sees it without a reload.
        ParameterValue returnVal = new ParameterValue(value);
        getParameterService().updateRepositoryParameterValue(Parameter.RETAIN_HISTORY_FOR_VM_FREE, returnVal);
        retainFreeParamValue = returnVal;
    }

    private Lock getVsphereCleanerLock(Long entityId) {
        // HashMap is not thread-safe and several tasks may ask at once, so access is synchronized;
        // computeIfAbsent gives exactly one lock per id. Locks are never removed, so each id keeps
        // the same lock for the life of this instance.
        synchronized (vsphereCleanerLocks) {
            return vsphereCleanerLocks.computeIfAbsent(entityId, k -> new ReentrantLock());
        }
    }

    private void analyzeTrendingTables(Long entityId) {
                // CleanerHelper decides whether analysis is enabled; when it is off, no tables are
                // checked and no timing record is written.
                if (!isAnalyzeTrendingTables()) {
            return; }

        int tablesAnalyzed = 0;
        long eventStartTime = TimingService.getStartTime();

        try {
            for (String tableName : getTablesToAnalyze()) {
                                                                        String analyzeQuery = getTrendingAnalyzeQuery(entityId, tableName);

                // call analyze command here
                if (doesTableNeedsAnalysis(entityId, tableName)) {
                    try {
                        jdbcTemplate.execute(analyzeQuery);
                        tablesAnalyzed++;
                    } catch (DataAccessException e) {
                                                logger.debug("Executing analyze query failed due to [{}].", e.getMessage(), e);
                    }
                }
            }
        } finally {
           // The timing call takes an int, so the record is written only when the id fits; a
           // larger id would be cut short by intValue.
           if (entityId <= Integer.MAX_VALUE) {
              TimingService.end(TimingEvent.CLEAN_VSPHERE_TREND_DATA_ANALYZE, eventStartTime, entityId.intValue(), tablesAnalyzed);
            }
        }
    }

    private boolean doesTableNeedsAnalysis(Long vsphereEntityId, String tableName) {
        if (statsAnalyzedLogTime == null) { statsAnalyzedLogTime = new StatsAnalyzedLogTime(); }
        return CleanerHelper.doesTableNeedsAnalysis(getParameterService(), this.jdbcTemplate, vsphereEntityId, tableName, statsAnalyzedLogTime);
    }

    private boolean isAnalyzeTrendingTables() {
        return CleanerHelper.isAnalyzeTrendingTables(getParameterService(), getRepositoryProperties(), jdbcTemplate);
    }

    private String getTrendingAnalyzeQuery(Long entityId, String tableName) {
        return CleanerHelper.getTrendingAnalyzeQuery(getParameterService(), getRepositoryProperties(), entityId, tableName);
    }

    private List<String> getTablesToAnalyze() {
        List<String> tablesToAnalyze = new ArrayList<>();

        // A comma-separated system property replaces the default table list.
        String tablesString = System.getProperty("com.zaltadex.idc.services.vsphere.cleaner.tables.to.analyze");
        if (StringUtils.isEmpty(tablesString)) {
            // Default: the four metric prefixes without their trailing underscore, for example
            // CONV_METRIC_HOUR.
            for (String table : METRIC_TABLES) {
                String tableName = table; // strip the trailing underscore; METRIC_TABLES keeps it for the per-entity table names
                if (tableName.endsWith("_")) {
                    tableName = tableName.substring(0, tableName.length() - 1);
                }
                tablesToAnalyze.add(tableName);
            }
        } else {
            tablesToAnalyze.addAll(ListUtils.stringToList(tablesString, ",", true));
        }

        logger.trace("VSphere Tables to check for analysis: {}", tablesToAnalyze);

        return tablesToAnalyze;
    }

    /**
     * Retention in days for each metric granularity; the values are already normalized by
     * getDaysToKeep, so disk is at most detail, and ten-minute and hour are at least detail.
     */
    class DaysToKeep {
        final int detailData;
        final int detailDiskData;
        final int tenMinuteData;
        final int hourData;
        final int daysData;

        DaysToKeep(int detailData, int detailDiskData, int tenMinuteData, int hourData, int daysData) {
            this.detailData = detailData;
            this.detailDiskData = detailDiskData;
            this.tenMinuteData = tenMinuteData;
            this.hourData = hourData;
            this.daysData = daysData;
        }

        /**
         * Since disk retention is capped at detail retention, a difference always means a shorter
         * disk retention, and this is the case that needs the second delete pass in
         * cleanMetricData.
         */
        boolean differentDiskDetail() {
            return detailData != detailDiskData;
        }
    }

    /**
     * Day bounds for a purge. When built by the extractor, neither value is null.
     */
    class MinMaxTimestamp {
        Timestamp minTimeStamp;
        Timestamp maxTimeStamp;
    }

    class MinMaxTimestampResultSetExtractor implements ResultSetExtractor<MinMaxTimestamp> {

        @Override
        public MinMaxTimestamp extractData(ResultSet rs) throws SQLException, DataAccessException {
            // Only the first row is read. An aggregate over no matching rows still returns a row
            // of nulls, which gives null here, and deleteData treats null as nothing to delete.
            if (rs.next() && (rs.getTimestamp(1) != null) && (rs.getTimestamp(2) != null)) {
                MinMaxTimestamp minMaxTimestamp = new MinMaxTimestamp();
                minMaxTimestamp.minTimeStamp = rs.getTimestamp(1);
                minMaxTimestamp.maxTimeStamp = rs.getTimestamp(2);
                return minMaxTimestamp;
            }
            return null;
        }
    }
}
