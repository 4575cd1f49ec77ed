/*
 * Builds three diagnostic reports and hands each one to DiagnosticsDao twice: once as a JSON
 * serialization and once as a formatted text file. The system report covers the JVM runtime, heap
 * and non-heap memory, threads, OS memory and load, and DpaBean counts; the timing report covers
 * the top repository poll and cleaner times; the stats report covers the top SQL statistics. Each
 * report has a private factory that returns a Runnable. The Runnable checks a shared per-report
 * timestamp, collects data if the caller supplied none, renders both forms, and writes them only
 * if it wins a compare-and-set on that timestamp. writeDiagnosticLog runs all three Runnables on
 * the caller's thread, while each single-report method starts one on a new thread.
 */
package com.zaltadex.iwc.diagnostics.service;

import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.database.DatabaseManager;
import com.zaltadex.idc.database.service.Service;
import com.zaltadex.idc.database.service.support.ServiceSupport;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.ByteUtils;
import com.zaltadex.ignite.common.utils.JSONUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.diagnostics.DpaBean;
import com.zaltadex.iwc.diagnostics.DpaConTime;
import com.zaltadex.iwc.diagnostics.DpaConTimes;
import com.zaltadex.iwc.diagnostics.MemoryBean;
import com.zaltadex.iwc.diagnostics.OperatingSystemBean;
import com.zaltadex.iwc.diagnostics.RuntimeBean;
import com.zaltadex.iwc.diagnostics.StatsInfo;
import com.zaltadex.iwc.diagnostics.StatsIssue;
import com.zaltadex.iwc.diagnostics.StatsRow;
import com.zaltadex.iwc.diagnostics.StatsTime;
import com.zaltadex.iwc.diagnostics.SystemInfo;
import com.zaltadex.iwc.diagnostics.ThreadBean;
import com.zaltadex.iwc.diagnostics.TimingInfo;
import com.zaltadex.iwc.diagnostics.dao.DiagnosticsDao;
import com.zaltadex.iwc.utils.IWC;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.management.MBeanServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dependencies arrive through setters, and repositoryProperties and getParameterService are
 * not declared in this class. The getters and writers therefore need the setters to have been
 * called first, or they fail when they dereference a null field.
 */
public class DiagnosticsServiceImpl extends ServiceSupport implements Service, DiagnosticsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosticsServiceImpl.class);

    /**
     * getSystemInfo passes this field into the SystemInfo constructor together with mbeanServer.
     */
    private DatabaseManager databaseManager;
    /**
     * The DAO does two jobs: it supplies the timing and SQL-stats data, and it writes every report
     * file. Both go through this one field.
     */
    private DiagnosticsDao diagnosticsDao;

    private MBeanServer mbeanServer;

    /**
     * Each field holds the epoch-millisecond time of the last write for one report and starts at
     * 0. With a start of 0, the first run always passes the window check, because the current time
     * minus 0 is far above 600000. The AtomicLong lets concurrent Runnables of the same report
     * race safely, and only one of them wins the compare-and-set.
     */
    private final AtomicLong lastLoggedSystemInfo = new AtomicLong();
    private final AtomicLong lastLoggedTimingInfo = new AtomicLong();
    private final AtomicLong lastLoggedStatsInfo = new AtomicLong();

    /**
     * 600000 ms is ten minutes, so each report is written at most once per window. The check uses
     * <=, so a run exactly 600000 ms after the last write is still skipped.
     */
    private static final long LOG_SYSTEM_SUMMARY_TOLERANCE = 600000L;

    /**
     * The names come in pairs per report, a JSON file and a text file. Both are passed unchanged
     * to DiagnosticsDao.writeDiagnosticLog together with the rendered content.
     */
    private static final String DIAGNOSTIC_SYSTEM_JSON_FILE_NAME = "diagnosticSystem.json";
    private static final String DIAGNOSTIC_SYSTEM_LOG_FILE_NAME = "diagnosticSystem.log";
    private static final String DIAGNOSTIC_TIMING_JSON_FILE_NAME = "diagnosticTiming.json";
    private static final String DIAGNOSTIC_TIMING_LOG_FILE_NAME = "diagnosticTiming.log";
    private static final String DIAGNOSTIC_STATS_TIMING_JSON_FILE_NAME = "diagnosticStatsTiming.json";
    private static final String DIAGNOSTIC_STATS_TIMING_LOG_FILE_NAME = "diagnosticStatsTiming.log";

    public void setDatabaseManager(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public void setMbeanServer(MBeanServer mbeanServer) {
        this.mbeanServer = mbeanServer;
    }

    public void setDiagnosticsDao(DiagnosticsDao diagnosticsDao) {
        this.diagnosticsDao = diagnosticsDao;
    }

    /**
     * Runs the system, timing and stats Runnables in that order, synchronously on the calling
     * thread, and each collects fresh data because the input is empty. Each report still obeys its
     * own ten-minute window, so a report written recently by any path is skipped here. Only
     * rendering and writing sit inside each Runnable's try block. An exception while collecting
     * data therefore leaves run() and ends the remaining reports in this sequence.
     */
    @Override
    public void writeDiagnosticLog() {
        writeSystemInfoLog(Optional.empty()).run();
        writeTimingInfoLog(Optional.empty()).run();
        writeStatsInfoLog(Optional.empty()).run();
    }

    /**
     * Starts a new, unpooled thread for each call and returns at once. A caller that already holds
     * a SystemInfo can pass it in to skip collection, and an empty Optional makes the thread call
     * getSystemInfo itself.
     */
    @Override
    public void writeDiagnosticSystemInfoLog(Optional<SystemInfo> systemInfo) {
        new Thread(writeSystemInfoLog(systemInfo)).start();
    }

    @Override
    public void writeDiagnosticTimingInfoLog(Optional<TimingInfo> timingInfo) {
        // Same threading and Optional rules as the system variant, applied to the timing report
        // and its own timestamp.
        new Thread(writeTimingInfoLog(timingInfo)).start();
    }

    @Override
    public void writeDiagnosticStatsInfoToLog(Optional<StatsInfo> statsInfo) {
        // Same threading and Optional rules as the system variant, applied to the SQL-stats report
        // and its own timestamp.
        new Thread(writeStatsInfoLog(statsInfo)).start();
    }

    /**
     * Builds a new SystemInfo on every call from the repository properties, the database manager
     * and the MBean server, with no caching.
     */
    @Override
    public SystemInfo getSystemInfo() {
        return new SystemInfo(repositoryProperties, databaseManager, mbeanServer);
    }

    @Override
    public TimingInfo getTimingInfo() {
        // The repository database type is passed to both DAO queries, which return separate top
        // lists for poll jobs and cleaner jobs.
        DatabaseType databaseType = repositoryProperties.getDatabaseType();

        DpaConTimes topRepoPollTimes = diagnosticsDao.getTopRepoPollTimes(databaseType);
        DpaConTimes topRepoCleanTimes = diagnosticsDao.getTopRepoCleanTimes(databaseType);

        return new TimingInfo(topRepoPollTimes, topRepoCleanTimes);
    }

    @Override
    public StatsInfo getStatsInfo() {
        DatabaseType databaseType = repositoryProperties.getDatabaseType();
        // The same database type drives the top SQL stats query. The result is then analyzed with
        // the parameter service before the same instance is returned, so callers and the stats
        // writer only ever see analyzed data.
        StatsInfo statsInfo = diagnosticsDao.getTopSqlStats(databaseType);

        statsInfo.analyze(getParameterService());

        return statsInfo;
    }

    /**
     * Returns the work as a Runnable so that callers choose the thread. The timestamp read here is
     * the expected value for the later compare-and-set. If another Runnable writes in between,
     * this one discards its rendered output and writes nothing. Example: two threads both read 0
     * at time 1,000,000, both pass the check and both render. Only the first compare-and-set
     * succeeds, so the files are written once.
     */
    private Runnable writeSystemInfoLog(Optional<SystemInfo> sysInfo) {
        return () -> {
            long lastLogged = lastLoggedSystemInfo.get();

            // Skips all collection and rendering while inside the window. Example: last write at
            // 1,000,000 and now 1,500,000 gives a gap of 500,000, so the run returns; at 1,700,001
            // it proceeds.
            if (System.currentTimeMillis() - lastLogged <= LOG_SYSTEM_SUMMARY_TOLERANCE) {
                return;
            }

            // Data is collected only when the caller gave none, and this happens before the try,
            // so a collection failure is not caught by the handler below.
            SystemInfo systemInfo = sysInfo.orElseGet(this::getSystemInfo);

            try {

                String jsonSystemFile = JSONUtils.getJSONStringFromObject(systemInfo);
                // The header already ends with line separators, so a single separator follows it.
                // Every later section is separated by two separators, which leaves one blank line,
                // and the sections appear in a fixed order ending with the DpaBean details.
                String logSystemFile = getDiagnosticSystemHeader(systemInfo) + System.lineSeparator()
                        + getRuntimeAsText(systemInfo) + System.lineSeparator() + System.lineSeparator()
                        + getHeapMemoryAsText(systemInfo) + System.lineSeparator() + System.lineSeparator()
                        + getNonHeapMemoryAsText(systemInfo) + System.lineSeparator() + System.lineSeparator()
                        + getThreadInfoAsText(systemInfo) + System.lineSeparator() + System.lineSeparator()
                        + getOsInfoAsText(systemInfo) + System.lineSeparator() + System.lineSeparator()
                        + getOsMemoryAsText(systemInfo) + System.lineSeparator() + System.lineSeparator()
                        + getOsSystemLoadAsText(systemInfo) + System.lineSeparator() + System.lineSeparator()
                        + getDPAInfoAsText(systemInfo);

                // The timestamp is advanced before the DAO writes. If a write then throws, the
                // error is logged, but the report still counts as written for the next ten
                // minutes.
                if (lastLoggedSystemInfo.compareAndSet(lastLogged, System.currentTimeMillis())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Write the System Info to logs {}", new Date());
                    }
                    // The JSON file is written before the text file. If the first write throws,
                    // the second is not attempted.
                    diagnosticsDao.writeDiagnosticLog(DIAGNOSTIC_SYSTEM_JSON_FILE_NAME, jsonSystemFile);
                    diagnosticsDao.writeDiagnosticLog(DIAGNOSTIC_SYSTEM_LOG_FILE_NAME, logSystemFile);
                }
            } catch (Exception e) {
                // Catches failures from JSON serialization, text rendering and both DAO writes.
                // Each failure is logged with its stack trace and not rethrown, so a thread
                // running this Runnable ends normally.
                LOGGER.error("Error occurred writing System Info to logs: ", e);
            }
        };
    }

    /**
     * Follows the same throttle, collect, render and compare-and-set sequence as the system
     * report, using lastLoggedTimingInfo.
     */
    private Runnable writeTimingInfoLog(Optional<TimingInfo> tmInfo) {
        return () -> {
            long lastLogged = lastLoggedTimingInfo.get();

            if (System.currentTimeMillis() - lastLogged <= LOG_SYSTEM_SUMMARY_TOLERANCE) {
                return;
            }

            TimingInfo timingInfo = tmInfo.orElseGet(this::getTimingInfo);

            try {
                String jsonTimingFile = JSONUtils.getJSONStringFromObject(timingInfo);
                // The text contains the header followed by two titled sections, poll job times and
                // then cleaner times. Each section is rendered as a table by getTopDpaTimesAsText.
                String logTimingFile = getDiagnosticTimingHeader() + System.lineSeparator() + "#### TOP POLL JOB TIMES ####"
                        + System.lineSeparator() + System.lineSeparator()
                        + getTopDpaTimesAsText(timingInfo.getTopPollTimes()) + System.lineSeparator()
                        + System.lineSeparator() + "#### TOP CLEANER TIMES ####" + System.lineSeparator()
                        + System.lineSeparator() + getTopDpaTimesAsText(timingInfo.getTopCleanTimes());

                // As in the system report, the timestamp moves first, and a losing thread drops
                // its rendered text.
                if (lastLoggedTimingInfo.compareAndSet(lastLogged, System.currentTimeMillis())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Write the Timing Info to logs {}", new Date());
                    }
                    diagnosticsDao.writeDiagnosticLog(DIAGNOSTIC_TIMING_JSON_FILE_NAME, jsonTimingFile);
                    diagnosticsDao.writeDiagnosticLog(DIAGNOSTIC_TIMING_LOG_FILE_NAME, logTimingFile);
                }
            } catch (Exception e) {
                LOGGER.error("Error occurred writing Timing Info to logs: ", e);
            }
        };
    }

    /**
     * Follows the same throttle, collect, render and compare-and-set sequence as the other
     * reports, using lastLoggedStatsInfo.
     */
    private Runnable writeStatsInfoLog(Optional<StatsInfo> stInfo) {
        return () -> {
            long lastLogged = lastLoggedStatsInfo.get();

            if (System.currentTimeMillis() - lastLogged <= LOG_SYSTEM_SUMMARY_TOLERANCE) {
                return;
            }

            StatsInfo statsInfo = stInfo.orElseGet(this::getStatsInfo);

            try {

                String jsonStatsFile = JSONUtils.getJSONStringFromObject(statsInfo);

                // Chooses which databases get detailed sections. It keeps only SQLSTATS_TOTAL
                // entries, sorts them by average time from slowest down, takes at most five and
                // keeps their database ids. Example: totals averaging 50, 40, 30, 20, 10 and 5
                // keep the first five ids in that order and drop the one at 5. With fewer than
                // five totals, all of them are kept.
                List<Integer> cachedIds = statsInfo.getStatsTimes()
                        .stream()
                        .filter(st -> st.getEvent() == TimingEvent.SQLSTATS_TOTAL)
                        .sorted(Comparator.comparing(StatsTime::getAvgTime).reversed())
                        .limit(5)
                        .map(StatsTime::getDbId)
                        .collect(Collectors.toList());

                // For each chosen id, in slowest-first order, the analysis table and the
                // all-timings table are joined with three separators. Different databases are also
                // separated by three separators. With no chosen ids, only the header is written.
                String logStatsFile = getDiagnosticStatsHeader(statsInfo)
                        + System.lineSeparator()
                        + cachedIds.stream()
                        .map(
                                dbId -> getStatsAnalysisByDbIdText(statsInfo.getStatsAnalysisByDbId(dbId))
                                        + System.lineSeparator() + System.lineSeparator() + System.lineSeparator()
                                        + getStatsTimeByDbIdText(statsInfo.getStatsTimeByDbId(dbId)))
                        .collect(Collectors.joining(System.lineSeparator() + System.lineSeparator()
                                + System.lineSeparator()));

                // Same compare-and-set ordering as the other reports, with the JSON file again
                // written before the text file.
                if (lastLoggedStatsInfo.compareAndSet(lastLogged, System.currentTimeMillis())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Write the SQL Stats Timing Info to logs {}", new Date());
                    }
                    diagnosticsDao.writeDiagnosticLog(DIAGNOSTIC_STATS_TIMING_JSON_FILE_NAME, jsonStatsFile);
                    diagnosticsDao.writeDiagnosticLog(DIAGNOSTIC_STATS_TIMING_LOG_FILE_NAME, logStatsFile);
                }
            } catch (Exception e) {
                LOGGER.error("Error occurred writing SQL Stats Timing Info to logs: ", e);
            }
        };
    }

    /**
     * Renders the summary table of all stats rows, followed by the title for the per-database
     * section and the optional underpowered warning.
     */
    private String getDiagnosticStatsHeader(StatsInfo statsInfo) {

        final List<StatsRow> statsRows = statsInfo.getStatsRows();

        // The database column is 10 wider than the longest non-null name. Example: names "sales"
        // (5) and "inventory01" (11) give a width of 21. With no rows or only null names, the
        // width is 10.
        final int dbNameWidth = statsRows.stream()
                .map(StatsRow::getDbName)
                .filter(Objects::nonNull)
                .mapToInt(String::length)
                .max()
                .orElse(0) + 10;

        final int dbTypeWidth = 30;
        final int avgRowsWidth = 30;
        final int limStatsWidth = 30;

        // The dash rule is dbNameWidth + 90 long, which is the database column plus the three
        // fixed 30-wide columns. The Limited Stats column shows "Limited Stats (n)" only for rows
        // flagged by isLimitedStats, and other rows get blank padding.
        return "#### Diagnostic SQLSTATS Timing Information written by DPA Server version ["
                    + IWC.getVersion() + "] ####" + System.lineSeparator() + System.lineSeparator()
                    +  "#### TOP MONITORS BY STATS ROWS ####"
                + System.lineSeparator() + System.lineSeparator() + StringUtils.rightPad("Database", dbNameWidth)
                + StringUtils.rightPad("Database Type", dbTypeWidth)
                + StringUtils.rightPad("Avg Rows", avgRowsWidth)
                + StringUtils.rightPad("Limited Stats", limStatsWidth)
                 + System.lineSeparator()
                + IntStream.range(0, dbNameWidth + 90).mapToObj(c -> "-").collect(Collectors.joining(""))
                + System.lineSeparator()
                + statsRows.stream().map(row -> StringUtils.rightPad(row.getDbName(), dbNameWidth)
                + StringUtils.rightPad(row.getDbType(), dbTypeWidth)
                + StringUtils.rightPad(row.getAvgRowsStr(), avgRowsWidth)
                + StringUtils.rightPad((row.isLimitedStats()
                ? "Limited Stats (" + row.getLimitedStatsRows() + ")" : ""), limStatsWidth)
                ).collect(Collectors.joining(System.lineSeparator()))
                + System.lineSeparator() + System.lineSeparator() + System.lineSeparator()
                + "#### SQLSTATS TIMING INFORMATION FOR TOP 5 DATABASES ####" + System.lineSeparator()
                + System.lineSeparator()
                + getUnderPoweredRepoMessage(statsInfo);
    }

    /**
     * Returns the warning followed by two separators only when the analysis flagged the repository
     * as underpowered. Otherwise it returns an empty string, so the header ends right after the
     * section title.
     */
    private String getUnderPoweredRepoMessage(StatsInfo statsInfo) {
        return statsInfo.isRepoUnderPowered()
                ? "!!!! There are issues that suggest the repository may be underpowered !!!!"
                + System.lineSeparator() + System.lineSeparator() : "";
    }

    /**
     * Renders the analysis table for one database. The title line takes the name and id from
     * whichever element findAny returns, so the title is meaningful only if every element in the
     * list belongs to the same database. For an empty list, both the title block and the rows are
     * empty, and the result is an empty string.
     */
    private String getStatsAnalysisByDbIdText(List<StatsTime> stats) {
        final int stepWidth = 30;
        final int avgTimeWidth = 35;
        final int avgRowsWidth = 35;

        // Rows are ordered by getAnalysisSort rather than by time. A row with a null issue shows
        // an empty Analysis column instead of a StatsIssue display.
        return stats.stream().findAny().map(act -> "**** Database Name: "
                + act.getDbName() + "(ID: " + act.getDbId() + ") *****" + System.lineSeparator()
                + System.lineSeparator() + "ANALYSIS" + System.lineSeparator() + System.lineSeparator()
                + StringUtils.rightPad("Step", stepWidth) + StringUtils.rightPad("Avg Time", avgTimeWidth)
                + StringUtils.rightPad("Avg Rows",  avgRowsWidth)
                + "Analysis" + System.lineSeparator()
                + IntStream.range(0, 130).mapToObj(c -> "-").collect(Collectors.joining(""))
                + System.lineSeparator()).orElse("") + stats.stream()
                .sorted(Comparator.comparingInt(StatsTime::getAnalysisSort))
                .map(st -> StringUtils.rightPad(st.getActivity(), stepWidth)
                        + StringUtils.rightPad(st.getAvgTimeStr(), avgTimeWidth)
                        + StringUtils.rightPad(st.getAvgRowsStr(), avgRowsWidth)
                        + Optional.ofNullable(st.getIssue())
                        .map(StatsIssue::getDisplay).orElse(""))
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Unlike the analysis table, this table always prints its title, column headings and 160-dash
     * rule, even for an empty list. Rows are ordered by getAllSort, and executions are converted
     * with String.valueOf.
     */
    private String getStatsTimeByDbIdText(List<StatsTime> stats) {
        final int stepWidth = 30;
        final int execsWidth = 25;
        final int avgTimePerExecWidth = 25;
        final int avgRowsPerExecWidth = 25;
        final int avgTimeWidth = 25;
        return "ALL TIMINGS" + System.lineSeparator() + System.lineSeparator()
                + StringUtils.rightPad("Step", stepWidth) + StringUtils.rightPad("Executions", execsWidth)
                + StringUtils.rightPad("Avg Time Per Exec",  avgTimePerExecWidth)
                + StringUtils.rightPad("Avg Row Per Exec",  avgRowsPerExecWidth)
                + StringUtils.rightPad("Avg Time",  avgTimeWidth) + "AVG Rows"
                + System.lineSeparator()
                + IntStream.range(0, 160).mapToObj(c -> "-").collect(Collectors.joining(""))
                + System.lineSeparator()
                + stats.stream().sorted(Comparator.comparingInt(StatsTime::getAllSort))
                .map(act -> StringUtils.rightPad(act.getActivity(), stepWidth)
                        + StringUtils.rightPad(String.valueOf(act.getExecs()), execsWidth)
                        + StringUtils.rightPad(act.getAvgTimePerExecStr(), avgTimePerExecWidth)
                        + StringUtils.rightPad(act.getAvgRowsPerExecStr(), avgRowsPerExecWidth)
                        + StringUtils.rightPad(act.getAvgTimeStr(), avgTimeWidth)
                        + act.getAvgRowsStr())
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * The version inside the header comes from IWC.getVersion at render time, so it reflects the
     * running server.
     */
    private String getDiagnosticTimingHeader() {
        return "#### Diagnostic Timing Information written by DPA Server version ["
                    + IWC.getVersion() + "] ####" + System.lineSeparator() + System.lineSeparator()
                    + "#### TIMING INFORMATION ####"
                + System.lineSeparator() + System.lineSeparator();
    }

    /**
     * Renders one DpaConTimes list as a table under a "Since" line taken from its start time. Rows
     * are sorted by average time from slowest down.
     */
    private String getTopDpaTimesAsText(DpaConTimes dpaTimes) {
        final List<DpaConTime> dpaTimeList = dpaTimes.getList();

        // The activity column is the longest activity plus 2. Example: activities "POLL" (4) and
        // "CLEANUP" (7) give a width of 9. The DB name column works the same way, except that
        // entries without a name count as length 0. With an empty list, both widths are 2.
        final int activityWidth = dpaTimeList.stream()
                .map(DpaConTime::getActivity)
                .mapToInt(String::length)
                .max()
                .orElse(0)
                + 2;
        final int dbNameWidth = dpaTimeList.stream()
                .map(DpaConTime::getDbNameOptional)
                .mapToInt(option -> option.orElse("").length())
                .max()
                .orElse(0) + 2;

        final int dbIdWidth = 7;
        final int execWidth = 11;
        final int rowsWidth = 11;

        // The fixed heading text matches the fixed row widths. "DB ID " plus a space is 7
        // characters for dbIdWidth, "Executions " and "Rows       " are 11 each, and both time
        // headings are 29. The dash rule therefore adds 7 + 11 + 11 + 29 + 29 = 87 to the two
        // computed widths.
        String header = "Since:  " + dpaTimes.getStartTime() + System.lineSeparator() + System.lineSeparator()
                + StringUtils.rightPad("Activity", activityWidth) + "DB ID " + " "
                + StringUtils.rightPad("DB Name", dbNameWidth) + "Executions Rows       "
                + "Total Time (HH:MM:SS:mil)    Average Time (HH:MM:SS:mil)  " + System.lineSeparator()
                + IntStream.range(0, activityWidth + dbNameWidth + 87).mapToObj(c -> "-")
                .collect(Collectors.joining("")) + System.lineSeparator();
        // Values are padded to the same widths as the heading so the columns line up. A missing DB
        // name is printed as blank padding.
        return header + dpaTimeList.stream().sorted(Comparator.comparing(DpaConTime::getAvgTime).reversed())
                .map(dpaTime ->  StringUtils.rightPad(String.valueOf(dpaTime.getActivity()), activityWidth)
                + StringUtils.rightPad(String.valueOf(dpaTime.getDbId()), dbIdWidth)
                + StringUtils.rightPad(dpaTime.getDbNameOptional().orElse(""), dbNameWidth)
                + StringUtils.rightPad(String.valueOf(dpaTime.getExecs()), execWidth)
                + StringUtils.rightPad(String.valueOf(dpaTime.getRows()), rowsWidth)
                + StringUtils.rightPad(String.valueOf(dpaTime.getTotalTimeStr()), 29)
                + StringUtils.rightPad(String.valueOf(dpaTime.getAvgTimeStr()), 29))
                .collect(Collectors.joining(System.lineSeparator()));
    }

    /**
     * Starts with the version banner and section title, then appends at most one warning chosen by
     * the heap memory status.
     */
    private String getDiagnosticSystemHeader(SystemInfo systemInfo) {
        String servHeader =
                "#### Diagnostic System Information written by DPA Server version ["
                    + IWC.getVersion() + "] ####" + System.lineSeparator() + System.lineSeparator()
                    + "#### SYSTEM INFORMATION ####" + System.lineSeparator() + System.lineSeparator();

        // Only three statuses add text, and any other value falls through the empty default.
        // Because this is a switch on an enum, a null status throws NullPointerException here.
        switch (systemInfo.getMemoryBean().getHeapMemoryStatus()) {

            case HEAP_MEMORY_IS_EXHAUSTED:
                // Both heap figures are formatted through ByteUtils.formatKB. Each warning ends
                // with two separators, so the caller's single separator still leaves a blank line
                // before the runtime section.
                servHeader +=
                        "**** WARNING! DPA is currently close to allocating its limit on heap memory ("
                                + ByteUtils.formatKB(systemInfo.getMemoryBean().getHeapUsed()) + " used,"
                        + ByteUtils.formatKB(systemInfo.getMemoryBean().getHeapMax())
                                + " max). ****" + System.lineSeparator() + System.lineSeparator();
                break;
            case HEAP_MEMORY_IS_SET_TO_LOW:
                servHeader +=
                        "**** WARNING! DPA Max Heap Memory setting ("
                                + ByteUtils.formatKB(systemInfo.getMemoryBean().getHeapMax())
                                + ") is insufficient to monitor "
                                + systemInfo.getDpaBean().getNumberOfRunningMonitors()
                                + " database instances. ****" + System.lineSeparator() + System.lineSeparator();
                break;
            case HEAP_MEMORY_IS_SET_LOW_TOO_MANY_DATABASES:
                // This branch reports the running monitor count against the maximum from DpaBean
                // rather than a memory figure.
                servHeader +=
                        "**** WARNING! The number of monitored instances ("
                                + systemInfo.getDpaBean().getNumberOfRunningMonitors()
                                + ") exceeds the recommended maximum ("
                                + systemInfo.getDpaBean().getMaxNumberOfMonitors()
                                + ") for a single instance of DPA. ****" + System.lineSeparator() + System.lineSeparator();
                break;
            default:
        }

        return servHeader;

    }

    private String getRuntimeAsText(final SystemInfo systemInfo) {
        // Labels are right-aligned within 25 characters. Each multi-valued field (class path
        // entries, input arguments, and both property maps) prints its first value on the label
        // line and every further value on its own line. The indent function pads a value to 25
        // plus its own length, which adds exactly 25 leading spaces. Example: a 14-character jar
        // path is padded to 39 characters. String.split treats the separator as a regular
        // expression. The other fields fall back to an empty string through findFirst().orElse,
        // but the input-argument line reads element 0 directly, so at least one argument is
        // required.
        final RuntimeBean runtimeBean = systemInfo.getRuntimeBean();

        // The CLASS name is fairly long and the system properties keys are quite long, so allow a specific width for the labels
        final int labelWidth = 25;

        // This will indent a multi-line value
        final Function<String, String> indent = (String s) -> StringUtils.leftPad(s, labelWidth + s.length());

        // Each map entry renders as key=value. The line order follows the map's own iteration
        // order.
        final Function<Map.Entry, String> entryToString =
                (Map.Entry entry) -> entry.getKey() + "=" + entry.getValue();

        // Build the string
        return "#### Runtime ####" + System.lineSeparator()
                + StringUtils.leftPad("JVM: ", labelWidth) + runtimeBean.getVmName()
                + " version: " + runtimeBean.getVmVersion()
                + " [" + runtimeBean.getJavaVersion() + "]" + System.lineSeparator()
                + StringUtils.leftPad("Vendor: ", labelWidth) + runtimeBean.getVmVendor()
                + System.lineSeparator()
                + StringUtils.leftPad("Start Time: ", labelWidth) + runtimeBean.getStartTime()
                + System.lineSeparator()
                + StringUtils.leftPad("Uptime: ", labelWidth) + runtimeBean.getUptime()
                + System.lineSeparator()
                + System.lineSeparator()
                + StringUtils.leftPad("JVM Class Path: ", labelWidth)
                + Stream.of(runtimeBean.getClassPath().split(runtimeBean.getClassPathSeparator()))
                .findFirst().orElse("") + System.lineSeparator()
                + Stream.of(runtimeBean.getClassPath().split(runtimeBean.getClassPathSeparator()))
                .skip(1).map(indent)
                .collect(Collectors.joining(System.lineSeparator()))
                + System.lineSeparator() + System.lineSeparator()
                + StringUtils.leftPad("JVM Input Args: ", labelWidth)
                + runtimeBean.getInputArguments().get(0) + System.lineSeparator()
                + runtimeBean.getInputArguments()
                .stream().skip(1).map(indent).collect(Collectors.joining(System.lineSeparator()))
                + System.lineSeparator() + System.lineSeparator()
                + StringUtils.leftPad("System Properties DPA: ", labelWidth)
                + runtimeBean.getSystemPropertiesDpa()
                .entrySet().stream().map(entryToString).findFirst().orElse("") + System.lineSeparator()
                + runtimeBean.getSystemPropertiesDpa()
                .entrySet().stream().skip(1).map(entryToString).map(indent)
                .collect(Collectors.joining(System.lineSeparator()))
                + System.lineSeparator() + System.lineSeparator()
                + StringUtils.leftPad("System Properties Other: ", labelWidth)
                + runtimeBean.getSystemPropertiesOther()
                .entrySet().stream().map(entryToString).findFirst().orElse("") + System.lineSeparator()
                + runtimeBean.getSystemPropertiesOther()
                .entrySet().stream().skip(1).map(entryToString).map(indent)
                .collect(Collectors.joining(System.lineSeparator()))
                + System.lineSeparator() + System.lineSeparator()
                + StringUtils.leftPad("Garbage Collector: ", labelWidth)
                + systemInfo.getMemoryBean().getGcCollectionCount()
                + " collections, " + systemInfo.getMemoryBean().getGcCollectionTime();
    }

    /**
     * The four heap values are formatted once and reused. The continuation line for the percentage
     * of max is padded to 11 plus the widest of the four formatted values. Example: a widest value
     * of 9 characters gives 20 characters of padding before "     (".
     */
    private String getHeapMemoryAsText(final SystemInfo systemInfo) {
        final MemoryBean memoryBean = systemInfo.getMemoryBean();

        //Some spacing is needed to nice formatting
        final int labelWidth = 11; // Based on length of "Committed: " label

        // Variables used repeatedly
        String heapInit = ByteUtils.formatKB(memoryBean.getHeapInit());
        String heapUsed = ByteUtils.formatKB(memoryBean.getHeapUsed());
        String heapCommitted = ByteUtils.formatKB(memoryBean.getHeapCommitted());
        String heapMax = ByteUtils.formatKB(memoryBean.getHeapMax());

        // Remember the widest value
        final int valWidth =
                Stream.of(heapInit, heapUsed, heapCommitted, heapMax).mapToInt(String::length).max()
                        .orElse(0);

        return "#### Heap Memory ####" + System.lineSeparator()
                + StringUtils.leftPad("Init: ", labelWidth) + heapInit + System.lineSeparator()
                + StringUtils.leftPad("Used: ", labelWidth)
                + heapUsed + "     (" + memoryBean.getUsedPercentOfCommitted() + " of committed)"
                + System.lineSeparator()
                // Indent the used percent of max below the used percent of committed
                + StringUtils.leftPad(" ", labelWidth + valWidth)
                + "     (" + memoryBean.getUsedPercentOfMax() + " of max)" + System.lineSeparator()
                + StringUtils.leftPad("Committed: ", labelWidth) + heapCommitted + "     ("
                + memoryBean.getCommittedPercentOfMax() + " of max)" + System.lineSeparator()
                + StringUtils.leftPad("Max: ", labelWidth) + heapMax;
    }

    /**
     * Uses the same 11-wide labels as the heap section but prints only the four formatted values,
     * without percentages.
     */
    private String getNonHeapMemoryAsText(final SystemInfo systemInfo) {
        final MemoryBean memoryBean = systemInfo.getMemoryBean();

        //Some spacing is needed to nice formatting
        final int labelWidth = 11; // Based on length of "Committed: " label

        // Build the string
        return "#### Non Heap Memory ####" + System.lineSeparator()
                + StringUtils.leftPad("Init: ", labelWidth) + ByteUtils
                .formatKB(memoryBean.getNonHeapInit()) + System.lineSeparator()
                + StringUtils.leftPad("Used: ", labelWidth) + ByteUtils
                .formatKB(memoryBean.getNonHeapUsed()) + System.lineSeparator()
                + StringUtils.leftPad("Committed: ", labelWidth) + ByteUtils
                .formatKB(memoryBean.getNonHeapCommitted()) + System.lineSeparator()
                + StringUtils.leftPad("Max: ", labelWidth) + ByteUtils
                .formatKB(memoryBean.getNonHeapMax());
    }

    /**
     * The five counts are printed exactly as ThreadBean reports them, right-aligned under 23-wide
     * labels.
     */
    private String getThreadInfoAsText(final SystemInfo systemInfo) {
        final ThreadBean threadBean = systemInfo.getThreadBean();

        //Some spacing is needed to nice formatting
        final int labelWidth = 23; // Based on length of "Total Threads Started: " label

        // Build the string
        return "#### Thread Information ####" + System.lineSeparator()
                + StringUtils.leftPad("Live Threads: ", labelWidth) + threadBean.getThreadCount()
                + System.lineSeparator()
                + StringUtils.leftPad("Peak Threads: ", labelWidth) + threadBean.getPeakThreadCount()
                + System.lineSeparator()
                + StringUtils.leftPad("Daemon Threads: ", labelWidth) + threadBean
                .getDaemonThreadCount() + System.lineSeparator()
                + StringUtils.leftPad("Active Threads: ", labelWidth) + threadBean
                .getRunningThreadCount() + System.lineSeparator()
                + StringUtils.leftPad("Total Threads Started: ", labelWidth) + threadBean
                .getTotalStartedThreadCount();
    }

    /**
     * A descriptor count of -1 or lower is treated as unavailable.
     */
    private String getOsInfoAsText(final SystemInfo systemInfo) {
        final OperatingSystemBean operatingSystemBean = systemInfo.getOperatingSystemBean();

        //Some spacing is needed to nice formatting
        int labelWidth = 14; // Based on length of "Architecture: " label

        // The descriptor labels are a bit longer than the next longest item
        if (operatingSystemBean.getOpenFileDescriptorCount() > -1
                || operatingSystemBean.getMaxFileDescriptorCount() > -1) {
            // The wider label width applies when either descriptor count is present. It has to be
            // decided before the base lines are built, because the descriptor lines appended later
            // are not padded.
            labelWidth = 23; // Based on length of "Open File Descriptors: " label
        }

        // Build the string
        String string = "#### Operating System ####" + System.lineSeparator()
                + StringUtils.leftPad("OS: ", labelWidth) + operatingSystemBean.getName()
                + "(" + operatingSystemBean.getVersion() + ")" + System.lineSeparator()
                + StringUtils.leftPad("Architecture: ", labelWidth) + operatingSystemBean
                .getArchitecture() + System.lineSeparator()
                + StringUtils.leftPad("Processors: ", labelWidth) + operatingSystemBean
                .getProcessors();

        // Only show the following if the information is present
        if (operatingSystemBean.getOpenFileDescriptorCount() > -1) {
            // The 23-character "Open File Descriptors: " label fills exactly the 23-wide label
            // space. Each descriptor line is appended independently, so either one can appear
            // without the other.
            string = string + System.lineSeparator() + "Open File Descriptors: " + operatingSystemBean
                    .getOpenFileDescriptorCount();
        }

        if (operatingSystemBean.getMaxFileDescriptorCount() > -1) {
            string = string + System.lineSeparator() + "Max File Descriptors: " + operatingSystemBean
                    .getMaxFileDescriptorCount();
        }

        return string;
    }

    /**
     * The width of 24 is one more than the 23-character "Total Physical Memory: " label, so every
     * label in this section has at least one leading space. All four sizes go through
     * ByteUtils.formatKB.
     */
    private String getOsMemoryAsText(final SystemInfo systemInfo) {
        final OperatingSystemBean operatingSystemBean = systemInfo.getOperatingSystemBean();

        //Some spacing is needed to nice formatting
        final int labelWidth = 24;

        return "#### Operating System Memory ####" + System.lineSeparator()
                + StringUtils.leftPad("Total Physical Memory: ", labelWidth) + ByteUtils
                .formatKB(operatingSystemBean.getTotalPhysicalMemorySize()) + System.lineSeparator()
                + StringUtils.leftPad("Free Physical Memory: ", labelWidth) + ByteUtils
                .formatKB(operatingSystemBean.getFreePhysicalMemorySize()) + System.lineSeparator()
                + StringUtils.leftPad("Total Swap Space: ", labelWidth) + ByteUtils
                .formatKB(operatingSystemBean.getTotalSwapSpaceSize()) + System.lineSeparator()
                + StringUtils.leftPad("Free swap space: ", labelWidth) + ByteUtils
                .formatKB(operatingSystemBean.getFreeSwapSpaceSize());
    }

    private String getOsSystemLoadAsText(final SystemInfo systemInfo) {
        final OperatingSystemBean operatingSystemBean = systemInfo.getOperatingSystemBean();

        //Some spacing is needed to nice formatting
        final int labelWidth = 17; // Based on length of "System CPU Load: " label

        // Both CPU loads are concatenated exactly as OperatingSystemBean returns them, with no
        // rounding or percent formatting.
        return "#### Operating System Load (Recent) ####" + System.lineSeparator()
                + StringUtils.leftPad("JVM CPU Load: ", labelWidth) + operatingSystemBean
                .getProcessCpuLoad() + System.lineSeparator()
                + StringUtils.leftPad("System CPU Load: ", labelWidth) + operatingSystemBean
                .getSystemCpuLoad();
    }

    private String getDPAInfoAsText(final SystemInfo systemInfo) {
        final DpaBean dpaBean = systemInfo.getDpaBean();

        //Some spacing is needed to nice formatting
        final int labelWidth = 19; // Based on length of "Repository Server: " label

        // Monitors print as running count / total count. Co-Located prints the boolean from
        // isCoLocated as true or false.
        return "#### DPA ####" + System.lineSeparator()
                + StringUtils.leftPad("Monitors: ", labelWidth) + dpaBean.getNumberOfRunningMonitors()
                + " / " + dpaBean.getNumberOfMonitors() + System.lineSeparator()
                + StringUtils.leftPad("DPA Server: ", labelWidth) + dpaBean.getDpaServer()
                + System.lineSeparator()
                + StringUtils.leftPad("DPA Time Zone: ", labelWidth) + dpaBean.getDpaTimeZone()
                + System.lineSeparator()
                + StringUtils.leftPad("Repository Server: ", labelWidth) + dpaBean.getRepoServer()
                + System.lineSeparator()
                + StringUtils.leftPad("Repository Type: ", labelWidth) + dpaBean.getRepoInfo()
                + System.lineSeparator()
                + StringUtils.leftPad("Co-Located: ", labelWidth) + dpaBean.isCoLocated();
    }


}
