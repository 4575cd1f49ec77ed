/*
 * Works out which hours of a database still need to be loaded into the Lucene index and hands them
 * to a single process task. It takes every hour the database has data for since the back fill
 * cutoff and removes the hours the index already holds, along with the current, unfinished hour.
 * It records the result with FindSqlStateService, then queues one process task on the shared
 * process pool with the missing hours, newest first. When more than one hour is missing, the task
 * also receives the existing sql texts from the index.
 */
package com.telletix.dpa.findsql.summarizer;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.telletix.dpa.findsql.delegate.FindSqlLuceneServiceImpl;
import com.telletix.dpa.findsql.index.FindSqlIndexManager;
import com.telletix.dpa.findsql.service.FindSqlStateService;
import com.telletix.dpa.findsql.summarizer.dao.FindSqlSummarizerDao;
import com.telletix.dpa.logging.PeriodicLogger;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FindSqlSummarizerPreprocessTask implements Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlSummarizerPreprocessTask.class);
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(LOGGER);

    private final int databaseId;
    private final FindSqlSummarizerDao findSqlSummarizerDao;
    private final FindSqlLuceneServiceImpl findSqlLuceneService;
    private final FindSqlIndexManager findSqlIndexManager;
    private final IgniteParameterService parameterService;
    private final ThreadPoolExecutor processThreadPoolExecutor;
    private final DatabaseType databaseType;
    private final FindSqlStateService findSqlStateService;
    private final ClockService clockService;

    FindSqlSummarizerPreprocessTask(int databaseId,
                                    DatabaseType databaseType,
                                    FindSqlSummarizerDao findSqlSummarizerDao,
                                    FindSqlLuceneServiceImpl findSqlLuceneService,
                                    FindSqlIndexManager findSqlIndexManager,
                                    IgniteParameterService parameterService,
                                    ThreadPoolExecutor processThreadPoolExecutor,
                                    FindSqlStateService findSqlStateService,
                                    ClockService clockService) {
        this.databaseId = databaseId;
        this.findSqlSummarizerDao = findSqlSummarizerDao;
        this.findSqlLuceneService = findSqlLuceneService;
        this.findSqlIndexManager = findSqlIndexManager;
        this.parameterService = parameterService;
        this.processThreadPoolExecutor = processThreadPoolExecutor;
        this.databaseType = databaseType;
        this.findSqlStateService = findSqlStateService;
        this.clockService = clockService;
    }

    /**
     * 1. Fetch the hours to back fill since the back fill cutoff from database.
     * 2. Omit all that have already been summarized to Lucene and the current hour.
     * 3. Queue the remaining hours to be pulled into Lucene.
     */
    @Override
    public void run() {
        // The timing event is recorded only when the method reaches its end; each early return
        // skips it.
        long startTime = TimingService.getStartTime();
        LocalDateTime backFillCutoff = findSqlLuceneService.getBackfillCutoff(databaseId);
        // A null cutoff returns before any progress is recorded, so the state service keeps
        // whatever it held before.
        if (null == backFillCutoff) {
            LOGGER.trace("No data to summarize for database {}", databaseId);
            return;
        }

        LOGGER.trace("Summarizer for database {} will queue data since {}", databaseId, backFillCutoff);
        // The SQL limit is read per run and passed to the process task unchanged.
        final int sqlLimit = parameterService.getDatabaseParameterValue(databaseId, Parameter.TREND_DIMENSION_SQL_LIMIT).getInteger();
        // Truncated to the hour, so at 14:37 this is 14:00, and the filter below drops 14:00 and
        // any later hour.
        LocalDateTime currentHour = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);

        // Get all hours to back fill from database.
        final List<LocalDateTime> hoursFromDatabase = findSqlSummarizerDao.getBackFillHours(databaseId, backFillCutoff);
        List<LocalDateTime> hours;

        // Get all the hours from the Lucene index.
        try {
            // If the index cannot be read, the run ends without updating progress or queuing work;
            // the error is logged at most once an hour per database id.
            hours = findSqlLuceneService.getSummarizedHours(databaseId);
        } catch (IOException | DpaException e) {
            PERIODIC_LOGGER.atError()
                    .atInterval(3600000L)
                    .withId(databaseId)
                    .withArguments(databaseId, e)
                    .log("Error when reading from dimension index for database ID {}.");
            return;
        }

        // Counted before the indexed hours are removed, so the total covers every database hour
        // since the cutoff. For example, 24 database hours with 20 already indexed and one being
        // the current hour give total 24 and three missing hours.
        final int hourCount = hoursFromDatabase.size();
        // Remove the hours we already have in the index.
        hoursFromDatabase.removeAll(hours);
        // Sorted in reverse so the newest missing hour is at the head of the list.
        final LinkedList<LocalDateTime> missingHours = hoursFromDatabase.stream()
                .filter(hour -> hour.isBefore(currentHour))
                .sorted(Comparator.reverseOrder())
                .collect(Collectors.toCollection(LinkedList::new));

        // Progress is recorded even when nothing is missing, which stores a missing count of zero
        // and a null latest hour.
        findSqlStateService.setBackFillProgress(databaseId, hourCount, new ArrayList<>(missingHours));
        if (!missingHours.isEmpty()) {
            // Left empty when only one hour is missing; the process task then receives an empty
            // map.
            Map query = new HashMap<>();
            // With more than one hour to back fill, load all existing sql hashes up front so that
            // queries repeated across hours are not parsed again.
            if (missingHours.size() > 1) {
                try {
                    var dedupeSearchesHashes = findSqlLuceneService.getExistingTexts(databaseId);
                    query.putAll(dedupeSearchesHashes);
                } catch (IOException e) {
                    // Progress has already been recorded above, so the missing hours stay in the
                    // state service without being queued until the next run.
                    LOGGER.error("Error when reading sql hashes from text index for database ID {}.", databaseId, e);
                    return;
                }
            }
            // All missing hours go to one task rather than one task per hour.
            processThreadPoolExecutor.execute(new FindSqlSummarizerProcessTask(databaseId,
                    databaseType,
                    missingHours,
                    sqlLimit,
                    query,
                    findSqlSummarizerDao,
                    findSqlLuceneService,
                    findSqlIndexManager,
                    processThreadPoolExecutor,
                    findSqlStateService,
                    clockService));
        }

        // Logged even when no hours were missing and nothing was queued.
        LOGGER.trace("Summarizer for database {} queued data for processing", databaseId);

        TimingService.end(TimingEvent.FIND_SQL_SUMMARIZER_PREPROCESS, startTime, databaseId, 0L);
    }
}
