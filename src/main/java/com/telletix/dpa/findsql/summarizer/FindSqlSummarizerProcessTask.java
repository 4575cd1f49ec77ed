/*
 * Runs one hour of back-fill for one database and indexes what it finds. Under a per-database
 * index lock, the DAO back-fill streams dimension data into the dimension index and returns the
 * SQL hashes it saw. Their texts are then added to the text index, and texts already indexed with
 * 1 to 10 updates are re-indexed. Each task handles the first entry of a mutable hour list, then
 * removes it and submits a successor for the remaining hours to the same executor. The hour list
 * and the hash-to-update-count map are shared along that chain, and the task that empties the list
 * commits and closes both index writers.
 */
package com.telletix.dpa.findsql.summarizer;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.idc.core.timing.domain.TimingEvent;
import com.zaltadex.idc.core.timing.service.TimingService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.telletix.dpa.findsql.delegate.FindSqlLuceneServiceImpl;
import com.telletix.dpa.findsql.domain.DimensionData;
import com.telletix.dpa.findsql.domain.TextData;
import com.telletix.dpa.findsql.index.FindSqlIndexManager;
import com.telletix.dpa.findsql.service.FindSqlStateService;
import com.telletix.dpa.findsql.summarizer.dao.FindSqlSummarizerDao;
import com.telletix.dpa.logging.PeriodicLogger;
import com.telletix.dpa.rest.HttpStatus;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.lucene.index.IndexWriter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ordering puts later hours before earlier ones and breaks ties by ascending database ID; equality
 * and hash use the same two fields.
 */
public class FindSqlSummarizerProcessTask implements Comparable<FindSqlSummarizerProcessTask>, Runnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlSummarizerProcessTask.class);
    /**
     * Error logs through this logger are keyed by database ID and throttled by the given interval,
     * so a failure that repeats every hour does not flood the log.
     */
    private static final PeriodicLogger PERIODIC_LOGGER = new PeriodicLogger(LOGGER);
    private final int databaseId;
    private final DatabaseType databaseType;
    /**
     * Shared with every successor task; scheduleNextHour removes this task's hour from it, and its
     * first element becomes the next task's hour.
     */
    private final List<LocalDateTime> hours;
    private final LocalDateTime dateTime;
    private final int topSqlLimit;
    /**
     * Maps SQL hash to the number of times its text has been written to the text index; shared
     * across the chain, and an empty map means it must be reloaded from the index.
     */
    private final Map<Long, Integer> indexedSqlTextsState;
    private final FindSqlSummarizerDao findSqlSummarizerDao;
    private final FindSqlLuceneServiceImpl findSqlLuceneService;
    private final FindSqlIndexManager findSqlIndexManager;
    private final ThreadPoolExecutor processThreadPoolExecutor;
    private final FindSqlStateService findSqlStateService;
    private final ClockService clockService;

    @VisibleForTesting
    FindSqlSummarizerProcessTask(int databaseId,
                                 DatabaseType databaseType,
                                 List<LocalDateTime> hours,
                                 int topSqlLimit,
                                 Map<Long, Integer> indexedSqlTextsState,
                                 FindSqlSummarizerDao findSqlSummarizerDao,
                                 FindSqlLuceneServiceImpl findSqlLuceneService,
                                 FindSqlIndexManager findSqlIndexManager,
                                 ThreadPoolExecutor processThreadPoolExecutor,
                                 FindSqlStateService findSqlStateService,
                                 ClockService clockService) {
        this.databaseId = databaseId;
        this.databaseType = databaseType;
        // The hour processed is the list's first entry, so an empty list fails here with
        // IndexOutOfBoundsException.
        this.dateTime = hours.get(0);
        this.hours = hours;
        this.topSqlLimit = topSqlLimit;
        this.indexedSqlTextsState = indexedSqlTextsState;
        this.findSqlSummarizerDao = findSqlSummarizerDao;
        this.findSqlLuceneService = findSqlLuceneService;
        this.findSqlIndexManager = findSqlIndexManager;
        this.processThreadPoolExecutor = processThreadPoolExecutor;
        this.findSqlStateService = findSqlStateService;
        this.clockService = clockService;
    }

    @Override
    public void run() {
        final long startTime = TimingService.getStartTime();
        final Lock lock = findSqlIndexManager.getLock(databaseId);

        // tryLock does not wait; when another job holds the lock this hour is dropped from the
        // list without commit and the chain moves on, and no unlock is needed because the lock was
        // never acquired.
        if (!lock.tryLock()) {
            LOGGER.debug("Index lock is being held by another job. Index summarizer for database ID {} and datetime [{}] will be skipped, the hour will be served with next run of summarizers.",
                    databaseId, dateTime);
            scheduleNextHour();
            return;
        }

        try {
            if (!terminateInLastMinuteOfInterval()) {
                LOGGER.trace("Summarizer for database {} processing {}", databaseId, dateTime);
                // Starts empty so that a failed back-fill still lets the text step run; with no
                // new hashes it can still re-index existing entries with 1 to 10 updates.
                Set<Long> sqlHashes = new HashSet<>();
                try {
                    IndexWriter dimensionIndexWriter = findSqlIndexManager.getDimensionIndexWriter(this.databaseId);
                    // The consumer writes each DimensionData to the dimension writer and turns an
                    // IOException into DpaException, which lands in the first catch below.
                    sqlHashes = findSqlSummarizerDao.runBackFill(databaseId, databaseType, dateTime, topSqlLimit,
                            new DimensionDataConsumer(dimensionIndexWriter));
                } catch (DpaException e) {
                    PERIODIC_LOGGER.atError().atInterval(3600000L)
                                   .withId(databaseId)
                                   .withArguments(new Object[]{databaseId, e})
                                   .log("Error when getting index writer or when adding documents to dimension index for database ID {}.");
                } catch (Exception e) {
                    PERIODIC_LOGGER.atError().atInterval(3600000L)
                                   .withId(databaseId)
                                   .withArguments(new Object[]{databaseId, e})
                                   .log("Error when running back-fill for database ID {}.");
                }

                try {
                    // Getting the text writer can throw DpaException, and adding documents can
                    // throw IOException; each is handled separately below.
                    updateTextIndex(findSqlIndexManager.getTextIndexWriter(this.databaseId), sqlHashes);
                    LOGGER.trace("Summarizer for database {} finished {}", databaseId, dateTime);
                } catch (DpaException e) {
                    // The cached counts may no longer match the index, so they are dropped; with
                    // more than two hours left (for example three) the full map is reloaded now,
                    // otherwise it stays empty and the next updateTextIndex reloads only the
                    // hashes it needs.
                    indexedSqlTextsState.clear();
                    if (hours.size() > 2) {
                        try {
                            indexedSqlTextsState.putAll(findSqlLuceneService.getExistingTexts(databaseId));
                        } catch (IOException ex) {
                            PERIODIC_LOGGER.atError().atInterval(3600000L)
                                           .withId(databaseId)
                                           .withArguments(new Object[]{databaseId, ex})
                                           .log("Error when reading sql hashes from text index for database ID {}.");
                            //this task terminates, when a major index problem occurs
                            commitDimensionsAndCloseWriter();
                            // Returning here still runs the finally block, so the next hour is
                            // scheduled and the lock released after the dimension writer is
                            // committed and closed.
                            return;
                        }
                    }
                    PERIODIC_LOGGER.atError().atInterval(3600000L)
                                   .withId(databaseId)
                                   .withArguments(new Object[]{databaseId, e})
                                   .log("Error when getting index writer or index directory for text index and database ID {}.");
                } catch (IOException e) {
                    PERIODIC_LOGGER.atError().atInterval(3600000L)
                                   .withId(databaseId)
                                   .withArguments(new Object[]{databaseId, e})
                                   .log("Error when adding document to text index for database ID {}.");
                } catch (Exception e) {
                    PERIODIC_LOGGER.atError().atInterval(3600000L)
                                   .withId(databaseId)
                                   .withArguments(new Object[]{databaseId, e})
                                   .log("Error when processing sql texts for database ID {}.");
                }
            } else {
                PERIODIC_LOGGER.atTrace().atInterval(600000L)
                               .withArguments(new Object[]{databaseId})
                               .log("Summarizer for database {} terminated - not allowed to run in the last minute of 10 minute interval.");
                // Dimension documents added by earlier hours are committed even though this hour
                // does no work; the finally block still passes the hour on.
                commitDimensionsAndCloseWriter();
            }
        } finally {
            // Scheduling, and the final commit on the last hour, run while the lock is still held;
            // unlock comes after so both writers are committed under the lock.
            scheduleNextHourOrCommit();
            lock.unlock();
            TimingService.end(TimingEvent.FIND_SQL_SUMMARIZER_PROCESS, startTime, databaseId, 0L);
        }
    }

    /**
     * Indexes texts of sql hashes not yet present in the text index and re-indexes texts having 1-10 updates.
     *
     * @param sqlTextIndexWriter writer of the text index
     * @param sqlHashes          sqlHashes to update in the text index
     * @return whether any texts were sent to be indexed
     * @throws IOException when there is an issue with the text index
     */
    @VisibleForTesting
    boolean updateTextIndex(IndexWriter sqlTextIndexWriter, Set<Long> sqlHashes) throws IOException {
        // Changes the caller's set, because hashes that are already indexed are removed from it.
        boolean indexChanged = false;

        // Lazy load limited to this hour's hashes, used when the chain starts or after the map was
        // cleared on an error.
        if (indexedSqlTextsState.isEmpty()) {
            indexedSqlTextsState.putAll(getAlreadyIndexedHashes(databaseId, sqlHashes));
        }

        //remove hashes of already indexed texts, so indexed sql texts consumer update only new texts
        sqlHashes.removeAll(indexedSqlTextsState.keySet());
        // Hashes left after the removal are new to the index and start with an update count of 1.
        Map<Long, TextData.Builder> newIndexedSqlTextsState = sqlHashes.stream()
                                                               .collect(Collectors.toMap(
                                                                       sqlHash -> sqlHash,
                                                                       sqlHash -> TextData.builder(sqlHash)
                                                                                          .withNumberOfTextUpdates(1)));

        //select records for update from indexed texts state, include only records with 1-10 updates
        Map<Long, TextData.Builder> updateSqlHashStates = indexedSqlTextsState.entrySet()
                                                                      .stream()
                                                                      .filter(e -> e.getValue() > 0 && e.getValue() <= 10)
                                                                      .collect(Collectors.toMap(
                                                                              Map.Entry::getKey,
                                                                              e -> TextData.builder(e.getKey())
                                                                                           .withNumberOfTextUpdates(e.getValue() + 1)));
        // Fetched texts are added, and the consumer stores each written hash's count in the shared
        // map. Hash 42 absent from the map is written with count 1; later runs re-index it with
        // counts 2 up to 11, and at 11 the filter above stops selecting it.
        if (!newIndexedSqlTextsState.isEmpty()) {
            findSqlSummarizerDao.fetchSqlHashData(databaseId, new AddSqlHashDataConsumer(sqlTextIndexWriter),
                    newIndexedSqlTextsState);
            indexChanged = true;
        }

        // The update map was built before the add above, so texts added in this call are not
        // re-indexed in the same call.
        if (!updateSqlHashStates.isEmpty()) {
            findSqlSummarizerDao.fetchSqlHashData(databaseId, new UpdateSqlHashDataConsumer(sqlTextIndexWriter),
                    updateSqlHashStates);
            indexChanged = true;
        }

        return indexChanged;
    }

    /**
     * Exceptions from scheduling or committing are logged and swallowed here so the finally block
     * in run still unlocks and records timing.
     */
    private void scheduleNextHourOrCommit() {
        try {
            scheduleNextHour(true);
        } catch (Exception e) {
            PERIODIC_LOGGER.atError().atInterval(3600000L)
                           .withId(databaseId)
                           .withArguments(new Object[]{databaseId, e})
                           .log("Error when committing or scheduling next FindSqlSummarizerProcessTask for database ID {}.");
        }
    }

    private void scheduleNextHour() {
        scheduleNextHour(false);
    }

    /**
     * Called with false on the lock-busy path, so when the last hour is skipped there the writers
     * are not committed or closed by this task.
     */
    private void scheduleNextHour(boolean commitOnLastHour) {
        // List.remove(Object) drops the first entry equal to this hour, which is this task's hour
        // at index 0.
        hours.remove(dateTime);
        // A copy is passed so the state service does not see later removals made by successor
        // tasks.
        findSqlStateService.updateBackFillMissingCount(databaseId, new ArrayList<>(hours));
        if (!hours.isEmpty()) {
            // The successor reuses the same list and map instances, so its hour is whatever is now
            // at index 0.
            processThreadPoolExecutor.execute(new FindSqlSummarizerProcessTask(
                    databaseId,
                    databaseType,
                    hours,
                    topSqlLimit,
                    indexedSqlTextsState,
                    findSqlSummarizerDao,
                    findSqlLuceneService,
                    findSqlIndexManager,
                    processThreadPoolExecutor,
                    findSqlStateService,
                    clockService
            ));
        } else if (commitOnLastHour) {
            // Dimensions are committed before texts; each method returns early only if its own
            // writer cannot be obtained.
            commitDimensionsAndCloseWriter();
            commitTextsAndCloseWriter();
        }
    }

    // true in the last minute of each 10 minute interval, unless this task processes the previous hour
    private boolean terminateInLastMinuteOfInterval() {
        // Minute modulo 10 above 8 means minutes 9, 19, 29 and so on. At 14:39 a task for 13:00
        // still runs, because 13:00 is the hour before the current one, but a task for 12:00
        // stops. The clock is read twice, so the two reads can fall on different minutes.
        return clockService.getZonedDateTime().getMinute() % 10 > 8 &&
                       !dateTime.isEqual(clockService.getZonedDateTime()
                                                     .toLocalDateTime()
                                                     .truncatedTo(ChronoUnit.HOURS)
                                                     .minusHours(1));
    }

    /**
     * Commit then refresh the searcher so new dimensions become searchable; close is attempted
     * even if the commit failed, but not when no writer could be obtained.
     */
    private void commitDimensionsAndCloseWriter() {
        IndexWriter dimensionIndexWriter;
        try {
            dimensionIndexWriter = findSqlIndexManager.getDimensionIndexWriter(databaseId);
        } catch (DpaException e) {
            PERIODIC_LOGGER.atError().atInterval(3600000L)
                           .withId(databaseId)
                           .withArguments(new Object[]{databaseId, e})
                           .log("Error when getting index writer or index directory for dimension index and database ID {}.");
            return;
        }

        try {
            dimensionIndexWriter.commit();
            findSqlIndexManager.refreshDimensionIndexSearcher(databaseId);
        } catch (IOException e) {
            LOGGER.error("Error when committing changes to dimension index for database ID {}.", databaseId, e);
        }

        try {
            dimensionIndexWriter.close();
        } catch (IOException e) {
            LOGGER.error("Error when closing dimension index for database ID {}.", databaseId, e);
        }
    }

    /**
     * Same commit, refresh and close order as for dimensions, applied to the text index writer.
     */
    private void commitTextsAndCloseWriter() {
        IndexWriter textIndexWriter;
        try {
            textIndexWriter = findSqlIndexManager.getTextIndexWriter(databaseId);
        } catch (DpaException e) {
            PERIODIC_LOGGER.atError().atInterval(3600000L)
                           .withId(databaseId)
                           .withArguments(new Object[]{databaseId, e})
                           .log("Error when getting index writer or index directory for text index and database ID {}.");
            return;
        }

        try {
            textIndexWriter.commit();
            findSqlIndexManager.refreshTextIndexSearcher(databaseId);
        } catch (IOException e) {
            LOGGER.error("Error when committing changes to text index for database ID {}.", databaseId, e);
        }

        try {
            textIndexWriter.close();
        } catch (IOException e) {
            LOGGER.error("Error when closing text index for database ID {}.", databaseId, e);
        }
    }

    @VisibleForTesting
    Map<Long, Integer> getAlreadyIndexedHashes(int databaseId, Set<Long> backfillHashes) throws IOException {
        return findSqlLuceneService.getExistingTexts(databaseId, backfillHashes);
    }

    @Override
    public int compareTo(@NotNull FindSqlSummarizerProcessTask o) {
        // Arguments are reversed, so a later dateTime compares as smaller and sorts first.
        int diff = o.dateTime.compareTo(dateTime);
        if (diff == 0) {
            return Integer.compare(databaseId, o.databaseId);
        }
        return diff;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FindSqlSummarizerProcessTask that = (FindSqlSummarizerProcessTask) o;
        return databaseId == that.databaseId &&
                       Objects.equals(dateTime, that.dateTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databaseId, dateTime);
    }

    /**
     * Base for the consumers; holds the index writer that every accepted batch is written to.
     */
    static class IndexDataConsumer {

        private final IndexWriter indexWriter;

        IndexDataConsumer(IndexWriter indexWriter) {
            this.indexWriter = indexWriter;
        }

        IndexWriter getIndexWriter() {
            return indexWriter;
        }
    }

    /**
     * Passed to runBackFill; an inner class because it uses the enclosing task's Lucene service.
     */
    class DimensionDataConsumer extends IndexDataConsumer implements Consumer<DimensionData> {

        DimensionDataConsumer(IndexWriter indexWriter) {
            super(indexWriter);
        }

        @Override
        public void accept(DimensionData dim) {
            try {
                // IOException is wrapped in unchecked DpaException because Consumer.accept cannot
                // throw checked exceptions.
                findSqlLuceneService.addDimension(getIndexWriter(), dim);
            } catch (IOException e) {
                throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION,
                        MessageSeverity.ERROR,
                        HttpStatus.SERVICE_UNAVAILABLE, e);
            }
        }
    }

    class AddSqlHashDataConsumer extends IndexDataConsumer implements Consumer<List<TextData>> {

        AddSqlHashDataConsumer(IndexWriter indexWriter) {
            super(indexWriter);
        }

        @Override
        public void accept(List<TextData> t) {
            try {
                // The callback runs for each written text and records its update count in the
                // shared map, so state only reflects texts handed to the index writer.
                findSqlLuceneService.addTexts(getIndexWriter(), t,
                        d -> indexedSqlTextsState.put(d.getSqlHash(),
                                d.getNumberOfTextUpdates()));
            } catch (IOException e) {
                throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION,
                        MessageSeverity.ERROR,
                        HttpStatus.SERVICE_UNAVAILABLE, e);
            }
        }
    }

    class UpdateSqlHashDataConsumer extends IndexDataConsumer implements Consumer<List<TextData>> {

        UpdateSqlHashDataConsumer(IndexWriter indexWriter) {
            super(indexWriter);
        }

        @Override
        public void accept(List<TextData> t) {
            try {
                // Old documents for these hashes are deleted first so re-adding does not leave two
                // copies of the same text.
                findSqlLuceneService.deleteTextsBySqlHashes(getIndexWriter(),
                        t.stream().map(TextData::getSqlHash).collect(Collectors.toSet()));
                // Written counts replace the earlier values, so an entry read as 5 becomes 6 in
                // the map.
                findSqlLuceneService.addTexts(getIndexWriter(), t,
                        d -> indexedSqlTextsState.put(d.getSqlHash(),
                                d.getNumberOfTextUpdates()));
            } catch (IOException e) {
                throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION,
                        MessageSeverity.ERROR,
                        HttpStatus.SERVICE_UNAVAILABLE, e);
            }
        }
    }
}
