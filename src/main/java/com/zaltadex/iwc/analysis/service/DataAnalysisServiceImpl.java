/*
 * Schedules and serves database advisor analyses for monitored databases, and caches alarm levels
 * for each database. A scheduled call to runDatabaseDataAnalysis builds tasks for up to four
 * monitored days per enabled database. It sorts them so the task with the longest time since the
 * last analysis runs first, then hands them to TaskQueue. TaskQueue submits them to the thread
 * pool and tracks them until they report completion or abort. Single-query analyses run on demand
 * and are kept in an in-memory map keyed by a digest, which getDatabaseProblem checks before the
 * results DAO. Two caches hold alarm levels: one is reloaded when analysis tasks complete, the
 * other holds timed entries that parameter changes and anomaly updates evict.
 */
package com.zaltadex.iwc.analysis.service;

import com.zaltadex.idc.database.anomalies.domain.AnomalyDetectionRecord;
import com.zaltadex.idc.database.anomalies.service.AnomalyDetectionListener;
import com.zaltadex.ignite.common.crypto.utils.CryptoDigestUtils;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.ParameterChangeListener;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.TimeoutHashMap;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.analysis.AnalysisEngine;
import com.zaltadex.iwc.analysis.DatabaseAnalysisSummary;
import com.zaltadex.iwc.analysis.ItemAnalysisResults;
import com.zaltadex.iwc.analysis.ProblemAlarmLevel;
import com.zaltadex.iwc.analysis.dao.results.AnalysisResultsDao;
import com.zaltadex.iwc.analysis.problem.AbstractProblem;
import com.zaltadex.iwc.analysis.problem.Problem;
import com.zaltadex.iwc.analysis.problem.ProblemCategory;
import com.zaltadex.iwc.analysis.problem.ProblemSummary;
import com.zaltadex.iwc.analysis.task.AnalysisTaskListener;
import com.zaltadex.iwc.analysis.task.DatabaseAnalysisTask;
import com.zaltadex.iwc.anomaly.AnomalyData;
import com.zaltadex.iwc.anomaly.AnomalyDataUtils;
import com.zaltadex.iwc.anomaly.dao.AnomalyDao;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.TrendDataRange;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.SqlStatementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectFactory;
import org.springframework.core.task.TaskRejectedException;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class DataAnalysisServiceImpl extends AbstractRepositoryService implements AnomalyDetectionListener,
        ParameterChangeListener, DataAnalysisService, InitializingBean {

    private IgniteParameterService parameterService;
    private AnalysisEngine analysisEngine;
    private AnalysisResultsDao analysisResultsDao;
    private SqlStatementService sqlService;
    private AnomalyDao anomalyDao;

    /**
     * Source of new DatabaseAnalysisTask instances. getDatabaseAnalysisTasksToRun asks it for one
     * task per day that needs analysis and casts the result, so it must yield DatabaseAnalysisTask
     * objects.
     */
    private ObjectFactory databaseAnalysisTaskFactory;
    /**
     * Pool that runs the analysis tasks. TaskQueue reads the remaining capacity of its work queue
     * before each submit and drops tasks when it is full.
     */
    private ThreadPoolTaskExecutor databaseAnalysisTaskExecutor;
    /**
     * Orders tasks by descending time since last run, so the database and day left unanalyzed
     * longest is submitted first.
     */
    private final Comparator<DatabaseAnalysisTask> taskComparator = new DatabaseAnalysisTaskComparator();

    /**
     * Tracks every task accepted by the executor until it completes or aborts. Scheduling uses it
     * to skip duplicates and to hold off while full-day work is pending.
     */
    private final TaskQueue taskQueue = new TaskQueue();
    /**
     * Alarm levels from stored analysis results. It is also registered as a listener on every
     * submitted task, so a finished analysis reloads its database's level.
     */
    private final ProblemAlarmLevelCache problemAlarmLevelCache = new ProblemAlarmLevelCache();
    /**
     * Alarm levels from anomaly detection, held in entries that expire. It is invalidated by
     * parameter changes and by anomalyUpdated.
     */
    private final AnomalyAlarmLevelCache anomalyAlarmLevelCache = new AnomalyAlarmLevelCache();

    /**
     * Put in front of each SQL name to build the item description shown on SQL problem summaries,
     * e.g. name "orders" becomes "Query orders".
     */
    public static final String ITEM_DESCRIPTION_PREFIX = "Query ";
    // Adhoc analysis results keyed by problem id
    private final Map<String, ItemAnalysisResults> adhocAnalysisResultsCache =
            new TimeoutHashMap<String, ItemAnalysisResults>(TimeUnit.MINUTES.toMillis(15),
                                                            TimeUnit.HOURS.toMillis(1));


    public void setDatabaseAnalysisTaskFactory(ObjectFactory databaseAnalysisTaskFactory) {
        this.databaseAnalysisTaskFactory = databaseAnalysisTaskFactory;
    }

    public void setDatabaseAnalysisTaskExecutor(ThreadPoolTaskExecutor databaseAnalysisTaskExecutor) {
        this.databaseAnalysisTaskExecutor = databaseAnalysisTaskExecutor;
    }

    public void setIgniteParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    public void setSqlStatementService(SqlStatementService sqlService) {
        this.sqlService = sqlService;
    }

    public void setAnalysisEngine(AnalysisEngine analysisEngine) {
        this.analysisEngine = analysisEngine;
    }

    public void setAnalysisResultsDao(AnalysisResultsDao analysisResultsDao) {
        this.analysisResultsDao = analysisResultsDao;
    }

    public void setAnomalyDao(AnomalyDao anomalyDao) {
        this.anomalyDao = anomalyDao;
    }

    /**
     * Registers this service for parameter change callbacks, so the anomaly cache can be evicted
     * when anomaly parameters change. The parameter service must already be injected when this
     * runs.
     */
    public void afterPropertiesSet() {
        parameterService.addParameterChangeListener(this);
    }

    /**
     * Returns results for one SQL statement over one day-bounded window. Previously stored results
     * are used when the DAO knows a problem for that window. Otherwise an ad hoc analysis is run
     * once and reused from the in-memory map.
     */
    public ItemAnalysisResults runSqlStatementDataAnalysis(MonitoredDatabase database, String sqlId, long endTime) {
        // Callers without performance-data rights get an exception before any work is done.
        if (!database.getUserCanViewPerformanceData()) {
            throw new InsufficientDatabasePrivilegesException("Run Query Advisor Analysis", database
                    .getRepository().getName(), "N/A", database.getName());
        }

        // An end time of zero means "latest": Long.MAX_VALUE is then capped by the trend limit
        // below. Any other value is cut to the top of its hour, e.g. 14:37 becomes 14:00.
        endTime = (endTime == 0L) ? Long.MAX_VALUE : DateTimeUtils.truncateToTopOfHour(endTime);
        // The newest analyzable end is one hour past the last trend publish time. Example: last
        // publish at 12:00 gives 13:00, so a requested 14:00 is lowered to 13:00 and the window
        // runs from that day's midnight to 13:00.
        long lastTrendingEndTime = database.getTrendDataDateRanges().getLastTrendPublishTime() +
                                   TimeUnit.HOURS.toMillis(1);
        endTime = Math.min(endTime, lastTrendingEndTime);
        long startTime = DateTimeUtils.getTimeAtMidnight(endTime);

        // An end time exactly at midnight analyzes the previous full day
        if (startTime == endTime) {
            startTime = endTime - TimeUnit.DAYS.toMillis(1);
        }

        // Looks for a stored problem with exactly this database, statement and window. Only when
        // none exists is an ad hoc analysis considered.
        String problemId = analysisResultsDao.getProblemId(database, sqlId, startTime, endTime);
        ItemAnalysisResults itemAnalysisResults;

        if (problemId != null) {
            Problem problem = analysisResultsDao.getProblem(database, problemId);
            itemAnalysisResults = new ItemAnalysisResults(problem);
        } else {
            // The cache key joins database id, SQL id, start and end with "|" separators and is
            // hashed. The same request always maps to the same id, and that id becomes the problem
            // id that getDatabaseProblem can look up.
            StringBuilder sbKey = new StringBuilder(database.getId().toString() );
            sbKey.append("|").append(sqlId).append("|").append(startTime).append("|").append(endTime);
            String id = CryptoDigestUtils.generateSHADigestWithHexadecimalOutput(sbKey.toString());
            itemAnalysisResults = adhocAnalysisResultsCache.get(id);
            if (itemAnalysisResults == null) {
                // Runs the engine only on a cache miss. The result is given the digest id and
                // flagged as ad hoc before it is stored, so later hits return the same object.
                Problem problem = analysisEngine.runItemAnalysis(database, ProblemCategory.SQL, sqlId, startTime,
                        endTime, true);
                ((AbstractProblem)problem).setId(id);
                ((AbstractProblem)problem).markAsAdhocAnalysis();
                itemAnalysisResults = new ItemAnalysisResults(problem);
                adhocAnalysisResultsCache.put(id, itemAnalysisResults);
            }

            // Checked on both fresh and cached results. An ad hoc problem whose window ends at the
            // current trend limit is flagged as the most recent one.
            if (lastTrendingEndTime == itemAnalysisResults.getEndTime()) {
                ((AbstractProblem)itemAnalysisResults.getProblem()).markAsMostRecentProblem();
            }
        }

        return itemAnalysisResults;
    }

    /**
     * Entry point for periodic analysis of a repository. It stops early when analysis is disabled,
     * the repository is in demo mode, or full-day tasks are still pending. Otherwise it queues new
     * tasks for every enabled database, and any exception is logged rather than thrown.
     */
    public void runDatabaseDataAnalysis(Repository repository) {
        try {

            if (!parameterService.getRepositoryParameterValue(Parameter.PROBLEM_ANALYSIS_ENABLED).getBoolean()) {
                logger.debug("Database Advisor Analysis not run because Repository parameter " +
                        "[PROBLEM_ANALYSIS_ENABLED] is set to false.");
                return;
            }

            if (repository.isDemoMode()) {
                logger.debug("Database Advisor Analysis not run because DPA is in demo mode");
                return;
            }

            // A pending full-day task blocks the whole round. Nothing new is queued until earlier
            // full-day analyses finish or abort.
            if (taskQueue.containsFullDayAnalysisTasks()) {
                logger.info("Database Advisor Analysis not run due to presence of full day analysis in queue");
                return;
            }

            // Cutoff is half an hour past the current time
            long analysisCutoffTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
            // Tasks from all databases are gathered first, so the sort below orders them across
            // the whole repository and not per database.
            List<DatabaseAnalysisTask> tasksToQueue = new ArrayList<DatabaseAnalysisTask>();

            for (MonitoredDatabase database : repository.getDatabases()) {
                if (!parameterService.getDatabaseParameterValue(database.getId(),
                        Parameter.PROBLEM_ANALYSIS_ENABLED).getBoolean()) {
                    logger.debug("Database Advisor Analysis not run for database [{}] because database-specific " +
                            "parameter [PROBLEM_ANALYSIS_ENABLED] is set to false.", database.getName());
                } else {
                    tasksToQueue.addAll(getDatabaseAnalysisTasksToRun(database));
                }
            }

            // Queue the tasks, longest time since last run first
            if (!tasksToQueue.isEmpty()) {
                // Because of the comparator, a task with 48 hours since its last run is queued
                // ahead of one with 2 hours.
                Collections.sort(tasksToQueue, taskComparator);
                logger.debug("Database Advisor Analysis tasks being queued to run [analysisCutoffTime={}]",
                       new Date(analysisCutoffTime));

                for (DatabaseAnalysisTask task : tasksToQueue) {
                    // Every task in this round gets the same cutoff, set just before submission.
                    // It is a different value from the trend-based cutoff that
                    // getDatabaseAnalysisTasksToRun uses locally.
                    task.setAnalysisCutoffTime(analysisCutoffTime);
                    taskQueue.addTask(task);
                }
            }
        } catch (Exception e) {
            logger.error("Error processing scheduled database analysis tasks", e);
        }
    }

    /**
     * Decides which day windows of one database still need analysis. It looks at no more than the
     * first four entries of the monitored-day array. Each returned task has no stored analysis for
     * its exact window and no equal task tracked in the queue. On any exception it logs and
     * returns an empty list, so one bad database does not stop the others.
     */
    private List<DatabaseAnalysisTask> getDatabaseAnalysisTasksToRun(MonitoredDatabase database) {
        logger.debug("Determining advisor analysis tasks to run for database [{}]", database.getName());

        try {
            List<DatabaseAnalysisTask> analysesToRun = new ArrayList<DatabaseAnalysisTask>();
            TrendDataRange trendDataDateRanges = database.getTrendDataDateRanges();
            // Analysis may only cover data up to one hour past the last trend publish. Example:
            // last publish at 09:00 allows windows ending at 10:00.
            long analysisCutoffTime = trendDataDateRanges.getLastTrendPublishTime() + TimeUnit.HOURS.toMillis(1);

            if (analysisCutoffTime == 0L) {
                logger.debug("Database Advisor Analysis not run for database [{}] because no trending exists.",
                        database.getName());
                return analysesToRun;
            }

            MonitoredDay[] monitoredDays = database.getMonitoredDays();

            if (monitoredDays.length == 0) {
                logger.debug("Database Advisor Analysis not run for database [{}] because no monitoring days exist.",
                        database.getName());
                return analysesToRun;
            }

            // Used below to compute each task's time since last run. A value of zero or less is
            // treated as "never analyzed" for logging.
            long endTimeOfLastAnalysis = analysisResultsDao.getEndTimeOfLastAnalysis(database);

            if (endTimeOfLastAnalysis > 0L) {
                logger.debug("Last advisor analysis run for database [{}]: {}",
                        database.getName(), new Date(endTimeOfLastAnalysis));
            } else {
                logger.debug("No advisor analyzes have run for database [{}].", database.getName());
            }

            logger.trace("Determining advisor analysis tasks by day for database [{}]", database.getName());
            int numMonitoredDays = Math.min(4, monitoredDays.length);
            long midnightToday = DateTimeUtils.getTimeAtMidnight(System.currentTimeMillis());

            for (int x = 0; x < numMonitoredDays; x++) {
                MonitoredDay monitoredDay = monitoredDays[x];
                logger.trace("Determining advisor analysis tasks for day [{}] for database [{}]",
                        new Date(monitoredDay.getTime()), database.getName());
                boolean dataAvailable = false;
                boolean fullDayAnalysis = false;

                if (monitoredDay.getNumberOfRecords() != 0) {

                    // For monitoring day that is today's date determine if data available to run the analysis
                    long endTime = 0L;
                    long startTime = monitoredDay.getTime();
                    // A day counts as today when its start equals the local midnight of the
                    // current time. Today gets a partial window and every other day needs a full
                    // 24 hours.
                    boolean today = (startTime == midnightToday);

                    if (today) {
                        if (startTime < analysisCutoffTime) {
                            boolean singleDayAdjustment = false;

                            // The special case is a database with a single monitored day and no
                            // analysis yet. Today is analyzed only when trending spans more than
                            // one publish, that is, when the last publish is later than the
                            // oldest.
                            if (monitoredDays.length == 1 && endTimeOfLastAnalysis == 0L) {
                                singleDayAdjustment = true;

                                if (trendDataDateRanges.getLastTrendPublishTime() > trendDataDateRanges
                                    .getOldestTrendPublishTime()) {

                                    // First day analysis after monitoring enabled, but trending data exists
                                    dataAvailable = true;
                                    endTime = analysisCutoffTime;
                                }
                            }

                            // In every other case today is analyzable from midnight to the trend
                            // cutoff. Example: cutoff 10:00 gives the window 00:00 to 10:00.
                            if (!singleDayAdjustment) {
                                dataAvailable = true;
                                endTime = analysisCutoffTime;
                            }

                            if (dataAvailable) {
                                logger.trace("Data exists to run advisor analysis up to [{}] for database [{}]",
                                        new Date(endTime), database.getName());
                            }
                        } else {
                            logger.trace("Insufficient data to run advisor analysis for day [{}] for database [{}]",
                                    new Date(monitoredDay.getTime()), database.getName());
                        }

                    // Otherwise for monitoring day that is not today's date determine if a
                    // full day of data is available to run the analysis
                    } else {
                        // A past day needs its whole 24 hours covered. Example: yesterday's window
                        // ends at today's midnight, which is not after a 10:00 cutoff, so it
                        // qualifies as a full-day analysis.
                        endTime = startTime + TimeUnit.DAYS.toMillis(1);
                        fullDayAnalysis = true;

                        if (endTime <= analysisCutoffTime) {
                            logger.trace("Data exists to run full day advisor analysis for [{}] for database [{}]",
                                    new Date(monitoredDay.getTime()), database.getName());
                            dataAvailable = true;
                        }
                    }

                    if (dataAvailable) {
                        // An analysis with this exact start and end already stored means the day
                        // is skipped. A partial window for today that ends at a different hour
                        // still counts as new.
                        if (!analysisPerformed(database, startTime, endTime)) {
                            DatabaseAnalysisTask analysisTask =
                                    (DatabaseAnalysisTask)databaseAnalysisTaskFactory.getObject();
                            analysisTask.setDatabase(database);
                            analysisTask.setStartTime(startTime);
                            analysisTask.setEndTime(endTime);
                            // With no earlier analysis the subtracted value is zero, so the gap
                            // equals the end time itself. Such tasks sort ahead of databases that
                            // have history.
                            analysisTask.setTimeSinceLastRun(endTime - endTimeOfLastAnalysis);
                            analysisTask.setFullDayAnalysis(fullDayAnalysis);

                            // Relies on the task's equality to detect a duplicate already
                            // submitted and not yet completed or aborted.
                            if (!taskQueue.taskQueuedOrRunning(analysisTask)) {
                                analysesToRun.add(analysisTask);
                            }
                        } else {
                            logger.trace("Database advisor analysis will not be run for [{}] for database [{}] " +
                                    "because this analysis has already been performed.",
                                    new Date(monitoredDay.getTime()), database.getName());
                        }
                    }
                } else {
                    logger.trace("No monitoring data available for day [{}] for database [{}]",
                            new Date(monitoredDay.getTime()), database.getName());
                }
            }

            return analysesToRun;
        } catch (Exception e) {
            logger.error("Error determining analyses to perform for database [{}]", database.getName(), e);
            return Collections.emptyList();
        }
    }

    /**
     * True when the DAO holds an analysis id for exactly this database, start and end.
     */
    private boolean analysisPerformed(MonitoredDatabase database, long startTime, long endTime) {
        return analysisResultsDao.getAnalysisId(database, startTime, endTime) != null;
    }

    /**
     * Picks a start day by position in the list of days that have analyses, then returns summaries
     * from that day on with no end bound. Example: days [d0, d1, d2] and index 2 give start d1.
     * When the list is not longer than the index, the start is 0L.
     */
    public DatabaseAnalysisSummary[] getDatabaseAnalysisSummaries(MonitoredDatabase database, int monitoredDayIndex,
                                                               boolean removeAnalysisOnSameMonitoredDay,
                                                               boolean excludeSqlRules) {
        Long[] sortedMonitoredDays = analysisResultsDao.getAllDaysWithAnalyses(database);

        if (sortedMonitoredDays.length > 0) {
            long startTime = 0L;
            if (sortedMonitoredDays.length > monitoredDayIndex) {
                startTime = sortedMonitoredDays[monitoredDayIndex - 1];
            }

            return getDatabaseAnalysisSummaries(database, startTime, 0L, removeAnalysisOnSameMonitoredDay,
                    excludeSqlRules);
        } else {
            return new DatabaseAnalysisSummary[0];
        }
    }

    public DatabaseAnalysisSummary[] getDatabaseAnalysisSummaries(MonitoredDatabase database, long startTime,
                                                               long endTime,
                                                               boolean removeAnalysisOnSameMonitoredDay,
                                                               boolean excludeSqlRules) {
        // The DAO decides order and range. The filter below only compares each summary with the
        // last one it kept.
        List<DatabaseAnalysisSummary> analysisHistory = analysisResultsDao.getAnalysisSummaries(database, startTime,
                endTime, excludeSqlRules);

        // Skip analyses that share the start time of the previous one if necessary
        if (removeAnalysisOnSameMonitoredDay) {
            // Keeps the first summary of each run of equal start times. Example: starts [A, A, B,
            // A] keep the first A, B and the last A.
            long previousMonitoredDayTime = 0L;
            List<DatabaseAnalysisSummary> filteredHistory = new ArrayList<DatabaseAnalysisSummary>();
            for (DatabaseAnalysisSummary analysisSummary : analysisHistory) {
                if (analysisSummary.getStartTime() != previousMonitoredDayTime) {
                    filteredHistory.add(analysisSummary);
                    previousMonitoredDayTime = analysisSummary.getStartTime();
                }
            }

            analysisHistory = filteredHistory;
        }

        // SQL item descriptions are filled in on the summaries in place before the list is turned
        // into an array.
        setProblemItemDescriptionsOnSummaries(database, analysisHistory);
        return analysisHistory.toArray(new DatabaseAnalysisSummary[analysisHistory.size()]);
    }

    private void setProblemItemDescriptionsOnSummaries(MonitoredDatabase database,
                                                       List<DatabaseAnalysisSummary> analysisSummaries) {

        // Get unique list of SQL problem items
        Set<String> uniqueProblems = new HashSet<String>();
        for (DatabaseAnalysisSummary summary : analysisSummaries) {
            for (ProblemSummary problem : summary.getProblemSummaries()) {
                if (problem.getCategory() == ProblemCategory.SQL) {
                    uniqueProblems.add(problem.getItem());
                }
            }
        }

        String[] uniqueProblemsArray = uniqueProblems.toArray(new String[uniqueProblems.size()]);

        // Get SQL names from problem item IDs and create descriptions map
        String[] sqlNames = sqlService.getSQLNames(database, uniqueProblemsArray, database.getDisplaySqlId());
        Map<String, String> descriptions = new HashMap<String, String>();

        for (int x = 0; x < uniqueProblemsArray.length; x++) {
            descriptions.put(uniqueProblemsArray[x], ITEM_DESCRIPTION_PREFIX + sqlNames[x]);
        }

        // Set the proper descriptions on each summary
        for (DatabaseAnalysisSummary summary : analysisSummaries) {
            for (ProblemSummary problem : summary.getProblemSummaries()) {
                if (problem.getCategory() == ProblemCategory.SQL) {
                    // Only SQL-category problem summaries are changed. Other categories keep
                    // whatever description they already had.
                    problem.setItemDescription(descriptions.get(problem.getItem()));
                }
            }
        }
    }

    public Problem getDatabaseProblem(MonitoredDatabase database, String id) {
        // Ad hoc results from runSqlStatementDataAnalysis are found here by their digest id. Any
        // other id goes to the stored results.
        ItemAnalysisResults itemAnalysisResults = adhocAnalysisResultsCache.get(id);
        return (itemAnalysisResults != null) ? itemAnalysisResults.getProblem() :
               analysisResultsDao.getProblem(database, id);
    }

    public void deleteAnalysisResults(MonitoredDatabase database, long endTime) {
        analysisResultsDao.deleteAnalysisResults(database, endTime);
    }

    public ProblemAlarmLevel getCurrentProblemAlarmLevel(MonitoredDatabase database) {
        return getCurrentAlarmLevelImpl(database, this.problemAlarmLevelCache);
    }

    public ProblemAlarmLevel getCurrentAnomalyAlarmLevel(MonitoredDatabase database) {
        return getCurrentAlarmLevelImpl(database, this.anomalyAlarmLevelCache);
    }

    public ProblemAlarmLevel getCurrentAutoAlarmLevel(MonitoredDatabase database) {
            return getCurrentAlarmLevelImpl(database,
                    (AnomalyDataUtils.isUsingAnomalyDetection(parameterService)) ?
                         anomalyAlarmLevelCache : problemAlarmLevelCache);
    }

    /**
     * Databases that are not running, outside demo mode, report UNKNOWN with time 0. Their cached
     * entry is evicted, so the next query after monitoring resumes reloads it.
     */
    private ProblemAlarmLevel getCurrentAlarmLevelImpl(MonitoredDatabase database, final AlarmLevelCacheIF alcif) {

        if (database.getMonitorStatus() != MonitorStatus.RUNNING && !database.getRepository().isDemoMode()) {
            ProblemAlarmLevel pal = new ProblemAlarmLevel(AlarmLevel.UNKNOWN, 0L);
            alcif.removeFromCache(database.getId());
            return pal;
        } else {
            return alcif.getProblemAlarmLevel(database);
        }
    }

    public void disableProblemItem(MonitoredDatabase database, ProblemCategory category, String item, Integer days) {
        if (!database.getUserCanManageMonitoring()) {
            throw new InsufficientDatabasePrivilegesException("Disable Problem", database.getRepository().getName(),
                    database.getRepository().getUserName(), database.getName());
        }

        // A null day count leaves the value null, logged as permanent. Otherwise it holds the
        // midnight after the target day. Example: days = 3 on a Tuesday afternoon gives Friday
        // midnight plus one day, i.e. Saturday 00:00.
        Long duration = null;
        if (days != null) {
            duration = DateTimeUtils.getTimeAtMidnight(System.currentTimeMillis() +
                    TimeUnit.DAYS.toMillis(days)) + TimeUnit.DAYS.toMillis(1);
        }

        String daysText = (days == null) ? "permanently." : ("for " + days + " days.");
        logger.info("Silencing problem item [{}] for category [{}] in database [{}] {}",
                new Object[] {item, category, database.getName(), daysText});
        analysisResultsDao.disableProblemItem(database, category, item, duration);
    }

    public void removeProblemItemFromDisabled(MonitoredDatabase database, ProblemCategory category, String item) {
        if (!database.getUserCanManageMonitoring()) {
            throw new InsufficientDatabasePrivilegesException("Enable Problem", database.getRepository().getName(),
                    database.getRepository().getUserName(), database.getName());
        }

        logger.info("Removing problem item [{}] for category [{}] in database [{}]",
                new Object[] {item, category, database.getName()});
        analysisResultsDao.removeProblemItemFromDisabled(database, category, item);
    }

    public boolean isProblemAnalysisEnabled(MonitoredDatabase database, ProblemCategory category, String item) {
        return analysisResultsDao.isProblemAnalysisEnabled(database, category, item);
    }

    /**
     * Deletes old analysis results for each database of the repository. Each database has its own
     * try block, so a failure is logged and the loop goes on with the next database.
     */
    public void purgeAnalysisResults(Repository repository) {
        try {
            logger.info("Start the purge of problem analysis data");

            for (MonitoredDatabase database : repository.getDatabases()) {
                try {
                    Long[] pastAnalysisDays = analysisResultsDao.getAllDaysWithAnalyses(database);

                    if (pastAnalysisDays.length != 0) {
                        // Takes the last element of the DAO's day list and compares it with the
                        // first entry of the detailed data range. Purging happens only when that
                        // element is not after it.
                        long lastAnalysisDay = pastAnalysisDays[pastAnalysisDays.length - 1];
                        long lastMonitoredDay = database.getDetailedDataDateRange()[0];

                        if (lastAnalysisDay <= lastMonitoredDay) {
                            long purgeTime = 0L;
                            int numAnalysisDaysToKeep = parameterService.getDatabaseParameterValue(database.getId(),
                                    Parameter.PROBLEM_ANALYSIS_DAYS_TO_KEEP).getInteger();

                            // With more monitored days than the retention setting, the cut is the
                            // analysis day at the retention index. Example: keep = 2 and days
                            // [a0..a4] purge up to a2. With too few analysis days the database is
                            // skipped.
                            if (database.getMonitoredDays().length > numAnalysisDaysToKeep) {
                                if (pastAnalysisDays.length > numAnalysisDaysToKeep) {
                                    purgeTime = pastAnalysisDays[numAnalysisDaysToKeep];
                                } else {
                                    continue;
                                }
                            } else {
                                // With no more monitored days than the retention setting, results
                                // are deleted up to the detailed-data boundary instead.
                                purgeTime = lastMonitoredDay;
                            }

                            logger.debug("Purging all problem analysis results in database [{}] with endtime <= {}",
                                    database.getName(), new Date(purgeTime));
                            analysisResultsDao.deleteAnalysisResults(database, purgeTime);
                        }
                    }
                } catch (Exception e) {
                    logger.error("Error cleaning problem analysis results for database [{}]", database.getName(), e);
                }
            }
        } catch (Exception e) {
            logger.error("Error cleaning problem analysis results", e);
        }

    }

    /**
     * Any repository-level change to anomaly enablement or thresholds can alter every database's
     * level, so the whole anomaly cache is cleared.
     */
    public void onRepositoryParameterChange(Parameter parameter, ParameterValue parameterValue) {
        if (parameter == Parameter.ANOMALY_DETECTION_ENABLED ||
                parameter == Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING ||
                parameter == Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL) {
                this.anomalyAlarmLevelCache.clearCache();
        }
    }

    /**
     * A database-level change to the same parameters only evicts that database's entry.
     */
    public void onDatabaseParameterChange(Integer dbid, Parameter parameter, ParameterValue parameterValue) {
        if (parameter == Parameter.ANOMALY_DETECTION_ENABLED ||
                parameter == Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING ||
                parameter == Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL) {
            this.anomalyAlarmLevelCache.removeFromCache(dbid);
        }
    }

    @Override
    public void onVsphereParameterChange(Integer vspherId, Parameter parameter, ParameterValue value) {
    }

    @Override
    public void anomalyUpdated(AnomalyDetectionRecord record) {
        this.anomalyAlarmLevelCache.removeFromCache(record.getDbId());
        this.anomalyAlarmLevelCache.pruneCache();
    }

    private class DatabaseAnalysisTaskComparator implements Comparator<DatabaseAnalysisTask> {
        public int compare(DatabaseAnalysisTask analysisTask, DatabaseAnalysisTask analysisTask2) {
            // Returns only the sign of the difference rather than casting it to int. A larger time
            // since last run sorts first.
            long diff = analysisTask.getTimeSinceLastRun() - analysisTask2.getTimeSinceLastRun();

            if (diff > 0L) {
                return -1;
            } else if (diff < 0L) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Records tasks from submission until their listener callbacks remove them. Every use of the
     * list holds queueLock, because the callbacks come from executor threads while scheduling
     * reads and writes the list.
     */
    private class TaskQueue implements AnalysisTaskListener {
        private final Object queueLock = new Object();
        private final List<DatabaseAnalysisTask> queue = new ArrayList<DatabaseAnalysisTask>();

        public void taskAborted(DatabaseAnalysisTask task) {
            synchronized (queueLock) {
                queue.remove(task);
            }
            logger.warn("{} aborted", task);
        }

        public void taskCompleted(DatabaseAnalysisTask task) {
            synchronized (queueLock) {
                queue.remove(task);
            }
            logger.debug("{} completed", task);
        }

        void addTask(DatabaseAnalysisTask task) {
            synchronized (queueLock) {
                logger.debug("Submitting for execution: {}", task);

                // Checks the executor's work queue for free space before submitting. A full queue
                // means the task is only logged and dropped; it is not retried.
                if (databaseAnalysisTaskExecutor.getThreadPoolExecutor().getQueue().remainingCapacity() > 0) {
                    try {
                        // The task is recorded and given its listeners only after execute returns
                        // normally. A rejected or failing submit leaves no trace in the queue.
                        databaseAnalysisTaskExecutor.execute(task);
                        task.addTaskListener(this);
                        // Registering the problem alarm cache makes a completed analysis reload
                        // that database's alarm level.
                        task.addTaskListener(problemAlarmLevelCache);
                        queue.add(task);
                    } catch (TaskRejectedException e) {
                        logger.warn("{} rejected: {}", task, e);
                    } catch (Exception e) {
                        logger.warn("Error queueing {}: {}", task, e);
                    }
                } else {
                    logger.warn("{} could not be queued to run due to maximum queue size reached", task);
                }
            }
        }

        boolean containsFullDayAnalysisTasks() {
            synchronized (queueLock) {
                for (DatabaseAnalysisTask task : queue) {
                    // Completed tasks are ignored even if their completion callback has not yet
                    // removed them.
                    if (task.isFullDayAnalysis() && !task.isCompleted()) {
                        return true;
                    }
                }
            }
            return false;
        }

        boolean taskQueuedOrRunning(DatabaseAnalysisTask task) {
            synchronized (queueLock) {
                return queue.contains(task);
            }
        }
    }

    /**
     * Holds one alarm level per database id, taken from stored analysis results, with no expiry.
     * An entry is replaced when a task for that database completes and removed when the database
     * is not running.
     */
    private class ProblemAlarmLevelCache implements AlarmLevelCacheIF, AnalysisTaskListener {

        private final Map<Integer, ProblemAlarmLevel> cacheMap = new ConcurrentHashMap<Integer, ProblemAlarmLevel>();

        public void taskAborted(DatabaseAnalysisTask task) {
        }

        public void taskCompleted(DatabaseAnalysisTask task) {
            cacheProblemAlarmLevel(task.getDatabase());
        }

        public ProblemAlarmLevel getProblemAlarmLevel(MonitoredDatabase db) {
            ProblemAlarmLevel pal = cacheMap.get(db.getId());
            if (pal == null) {
                // On a miss the level is loaded from the DAO. If loading fails, callers get
                // UNKNOWN with time 0 and nothing is cached.
                pal = cacheProblemAlarmLevel(db);
            }
            return ((pal != null) ? pal : new ProblemAlarmLevel(AlarmLevel.UNKNOWN, 0L));
        }

        /**
         * Synchronized so concurrent misses and task completions write the map one at a time. A
         * DAO exception, or a null level that the ConcurrentHashMap refuses, drops the entry and
         * returns null.
         */
        private synchronized ProblemAlarmLevel cacheProblemAlarmLevel(MonitoredDatabase database) {
            try {
                ProblemAlarmLevel pal = analysisResultsDao.getCurrentAlarmLevel(database);
                cacheMap.put(database.getId(), pal);
                return pal;
            } catch (Exception e) {
                logger.error("Error updating problem alarm level cache for database [{}]", database.getName(), e);
                removeFromCache(database.getId());
                return null;
            }
        }

        public void removeFromCache(Integer dbid) {
            cacheMap.remove(dbid);
        }

        public void clearCache() {
            cacheMap.clear();
        }
    }


    /**
     * Holds one timed anomaly alarm level per database id. Expired entries are reloaded on read
     * and swept by pruneCache.
     */
    private class AnomalyAlarmLevelCache implements AlarmLevelCacheIF {

        long entryTimeout = 1200000L; // Default cache timeout is 20 minutes

        Map<Integer, ProblemAlarmLevelTimed> cacheMap = new ConcurrentHashMap<Integer, ProblemAlarmLevelTimed>();

        /**
         * The first sweep cannot happen until one timeout after creation, and each sweep pushes
         * this forward by another timeout.
         */
        long nextPrune = System.currentTimeMillis() + entryTimeout;

        public ProblemAlarmLevel getProblemAlarmLevel(MonitoredDatabase db) {

            ProblemAlarmLevel pal = null;
            ProblemAlarmLevelTimed palt = cacheMap.get(db.getId());
            if (null != palt) {
                // An expired entry is removed and then reloaded below, so callers never get a
                // stale level.
                if (!palt.isExpired()) {
                    pal = palt.problemAlarmLevel;
                    if (logger.isDebugEnabled()) {
                        logger.debug("[{}] Found Cached Anomaly AlarmLevel [{}], expires {}",
                                new Object[] { db.getId(), pal.getAlarmLevel(), new Date(palt.expires) });
                    }
                } else {
                    this.removeFromCache(db.getId());
                }
            } else {
                logger.debug("[{}] No Cached Anomaly AlarmLevel found", db.getId());
            }
            if (null == pal) {
                pal = cacheProblemAlarmLevel(db);
            }
            return pal;
        }

        private synchronized ProblemAlarmLevel cacheProblemAlarmLevel(MonitoredDatabase database) {
            Integer dbid = database.getId();
            // With detection off the level is NORMAL, stamped with the current time. It is still
            // cached for the normal timeout, until a parameter change evicts it.
            if (!this.isAnomalyDetectionEnabled(dbid)) {
                // Cache a NORMAL level while anomaly detection is disabled
                ProblemAlarmLevel pal = new ProblemAlarmLevel(AlarmLevel.NORMAL, System.currentTimeMillis());
                ProblemAlarmLevelTimed palt = new ProblemAlarmLevelTimed(pal, entryTimeout);
                cacheMap.put(dbid, palt);
                if (logger.isDebugEnabled()) {
                    logger.debug("[{}] Cached disabled, Anomaly AlarmLevel {}, expires {}",
                            new Object[] { dbid, pal.getAlarmLevel(), new Date(palt.expires) });
                }
                return pal;
            }

            long now = System.currentTimeMillis();
            try {

                AlarmLevel al = AlarmLevel.NORMAL;
                // No current anomaly data means NORMAL at the current time. Otherwise the level
                // comes from the database's warning and critical thresholds and is stamped with
                // the anomaly's own time.
                AnomalyData anomaly = anomalyDao.getCurrentAnomalyData(database.getId());
                if (null != anomaly) {
                    al = AnomalyDataUtils.getAnomalyAlarmLevel(anomaly,
                            parameterService.getDatabaseParameterValue(dbid,
                                    Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING).getDouble(),
                            parameterService.getDatabaseParameterValue(dbid,
                                    Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL).getDouble()).toAlarmLevel();
                    now = anomaly.getTime();
                }
                ProblemAlarmLevel pal = new ProblemAlarmLevel(al, now);
                ProblemAlarmLevelTimed palt = new ProblemAlarmLevelTimed(pal, entryTimeout);
                if (logger.isDebugEnabled()) {
                    logger.debug("[{}] Cached Anomaly AlarmLevel {}, expires {}",
                            new Object[] { dbid, pal.getAlarmLevel(), new Date(palt.expires) });
                }
                cacheMap.put(database.getId(), palt);
                return pal;
            } catch (Exception e) {
                logger.error("Error updating Anomaly AlarmLevel cache for database [{}]", database.getName(), e);
                // On failure NORMAL is returned without caching, so the next request tries the
                // lookup again.
                return new ProblemAlarmLevel(AlarmLevel.NORMAL, now);
            }
        }

        private boolean isAnomalyDetectionEnabled(Integer dbid) {
            return parameterService.getDatabaseParameterValue(dbid,
                    Parameter.ANOMALY_DETECTION_ENABLED).getBoolean();
        }

        public void removeFromCache(Integer dbid) {
            logger.debug("[{}] Remove Anomaly AlarmLevel from cache.", dbid);
            cacheMap.remove(dbid);
        }

        public void clearCache() {
            logger.debug("Anomaly AlarmLevel cache cleared.");
            cacheMap.clear();
        }

        /**
         * Runs its sweep only when the prune time has passed. Expired keys are gathered first and
         * removed in a second pass.
         */
        private synchronized void pruneCache() {
            if (nextPrune < System.currentTimeMillis()) {
                nextPrune = System.currentTimeMillis() + entryTimeout;
                List<Integer> keys = new ArrayList<Integer>();
                for (Map.Entry<Integer, ProblemAlarmLevelTimed> entry : cacheMap.entrySet()) {
                    if (entry.getValue().isExpired()) {
                        keys.add(entry.getKey());
                    }
                }
                if (!keys.isEmpty()) {
                    for (Integer key : keys) {
                        this.removeFromCache(key);
                    }
                }
            }
        }
    }

    /**
     * Pairs an alarm level with an absolute expiry set at construction. Example: created at time T
     * with 1,200,000 ms, it counts as expired from T plus 20 minutes.
     */
    private class ProblemAlarmLevelTimed {

        private final long expires;
        private final ProblemAlarmLevel problemAlarmLevel;

        ProblemAlarmLevelTimed(ProblemAlarmLevel problemAlarmLevel, long entryTimeout) {
            this.problemAlarmLevel = problemAlarmLevel;
            this.expires = System.currentTimeMillis() + entryTimeout;
        }

        boolean isExpired() {
            return System.currentTimeMillis() >= this.expires;
        }
    }
}
