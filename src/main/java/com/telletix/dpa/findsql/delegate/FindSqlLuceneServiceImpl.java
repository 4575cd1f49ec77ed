/*
 * Answers FindSQL searches against two per-database Lucene indexes. A text index is queried for
 * relevance scores, and a dimension index is then filtered by the matched SQL hashes, a time range
 * and dimension values. The dimension hits are grouped per SQL hash with their wait times, then
 * scored, sorted and paged. Each searcher borrowed from the index manager is handed back in a
 * finally block, and both search phases share one start tick from the clock thread, so together
 * they count against one timeout. Other methods list existing texts and summarized hours, pass
 * document writes to the index DAO, and rename an SQL on a background thread that holds each
 * database's index lock while rewriting its text document.
 */
package com.telletix.dpa.findsql.delegate;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.findsql.collector.DimensionDetailsCollector;
import com.telletix.dpa.findsql.collector.DocValueFieldMapper;
import com.telletix.dpa.findsql.collector.ValuesSourcesCollector;
import com.telletix.dpa.findsql.dao.FindSqlDetailsDao;
import com.telletix.dpa.findsql.dao.FindSqlIndexDao;
import com.telletix.dpa.findsql.domain.DimensionData;
import com.telletix.dpa.findsql.domain.FilteredDimensionDetails;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsRequest;
import com.telletix.dpa.findsql.domain.ScoredSql;
import com.telletix.dpa.findsql.domain.TextData;
import com.telletix.dpa.findsql.index.FindSqlIndexManager;
import com.telletix.dpa.findsql.index.config.IndexConfig;
import com.telletix.dpa.findsql.index.config.LuceneClockThread;
import com.telletix.dpa.findsql.service.FindSqlCommonDelegateService;
import com.telletix.dpa.rest.HttpStatus;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.lucene.document.LongPoint;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.queries.function.valuesource.LongFieldSource;
import org.apache.lucene.queries.function.valuesource.QueryValueSource;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TimeLimitingCollector;
import org.apache.lucene.search.Weight;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FindSqlLuceneServiceImpl extends FindSqlCommonDelegateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlLuceneServiceImpl.class);

    private LuceneClockThread luceneClockThread;
    private IgniteParameterService parameterService;
    private FindSqlIndexManager findSqlIndexManager;
    private FindSqlDetailsDao findSqlDetailsDao;
    private FindSqlIndexDao indexDao;

    @Autowired
    public void setLuceneClockThread(LuceneClockThread luceneClockThread) {
        this.luceneClockThread = luceneClockThread;
    }

    @Autowired
    public void setParameterService(IgniteParameterService parameterService) {
        this.parameterService = parameterService;
    }

    @Autowired
    public void setFindSqlIndexManager(FindSqlIndexManager findSqlIndexManager) {
        this.findSqlIndexManager = findSqlIndexManager;
    }

    @Autowired
    public void setFindSqlDetailsDao(FindSqlDetailsDao findSqlDetailsDao) {
        this.findSqlDetailsDao = findSqlDetailsDao;
    }

    @Autowired
    public void setIndexDao(FindSqlIndexDao indexDao) {
        this.indexDao = indexDao;
    }

    /**
     * Reads the search timeout from repository parameters on every call and converts it to clock
     * ticks with tickCountForSeconds, so a changed parameter applies to the next time-limited
     * collector created.
     */
    private int getTimeoutMaxTicksAllowed() {
        return LuceneClockThread.tickCountForSeconds(parameterService
                .getRepositoryParameterValue(Parameter.FIND_SQL_SEARCH_TIMEOUT).getInteger());
    }

    /**
     * Queries our current text index, and computes relevance score for all matching documents.
     * @param text The string sent as search criteria.
     * @return Map from sqlHash to score. Note the map is as wide as the number of matching texts in
     *         the index, so it might not fit into memory and lead to OutOfMemory error.
     */
    private Map<Long, Float> queryTextsIndex(int dbId, String text, long searchStartTimeTicks) throws IOException {

        // Parse failures and illegal arguments in the user's search text become a BAD_REQUEST
        // error whose stack trace is not logged, instead of a server error.
        Query textQuery;
        try {
            textQuery = findSqlIndexManager.getConfig().multiFieldQueryParser().parse(text);
        } catch (ParseException | IllegalArgumentException e) {
            throw new DpaException(ExceptionCode.FIND_SQL_SEARCH_REQUEST_PARSING_ERROR, MessageSeverity.ERROR,
                    HttpStatus.BAD_REQUEST, e).setLogStackTrace(false);
        }

        // If getTextIndexSearcher throws, searcher is still null when releaseTextIndexSearcher
        // runs in the finally block.
        IndexSearcher searcher = null;
        try {
            searcher = findSqlIndexManager.getTextIndexSearcher(dbId);
            if (searcher == null) {
                throw new DpaException(ExceptionCode.FIND_SQL_INDEX_NOT_FOUND, MessageSeverity.ERROR,
                        HttpStatus.SERVICE_UNAVAILABLE);
            }
            // Runs textQuery on a time-limited searcher over the same reader and maps each hit's
            // SQL hash doc value to the score from QueryValueSource; -1f is the value
            // QueryValueSource gives documents the query does not match. When a hash occurs twice,
            // the merge function logs it and keeps n.
            Map<Long, Float> collected = ValuesSourcesCollector.groupByKeyAndCollectComputedValues(
                    newSearcherWithTimeout(searcher.getIndexReader(), searchStartTimeTicks),
                    textQuery,
                    new LongFieldSource(IndexConfig.DimField.FIELD_SQL_HASH.fieldName()),
                    new QueryValueSource(textQuery, -1f),
                    (k, i, n) -> {
                        LOGGER.error("duplicate sqlHash '{}' in Lucene text index for dbId={}", k, dbId);
                        return n;
                    });
            // The tick difference is the time spent since the search started, measured on the
            // clock thread's counter.
            LOGGER.debug("FindSQL[dbId={}], ticks={} SQL_texts_matched_count={}", dbId,
                    luceneClockThread.getClock().get() - searchStartTimeTicks, collected.size());
            return collected;
        } finally {
            findSqlIndexManager.releaseTextIndexSearcher(dbId, searcher);
        }
    }

    /**
     * Builds one query for each dimension that has a non-null, non-empty value set. Dimensions
     * with null or empty sets are dropped, so they put no limit on the results instead of matching
     * nothing.
     */
    private Stream<Query> getDimensionsCriteria(Map<FindSqlDimension, Set<Long>> dimensionValues) {
        return dimensionValues.entrySet().stream()
                .filter(e -> e.getValue() != null && !e.getValue().isEmpty())
                .map(e -> IndexConfig.DimField.queryOnSearchDimension(e.getKey(), e.getValue()));
    }

    /**
     * Returns empty only when both ends are null; an open end falls back to Long.MIN_VALUE or
     * Long.MAX_VALUE.
     */
    private Optional<Query> getDateTimeCriterion(OffsetDateTime from, OffsetDateTime to) {
        if(from == null && to == null){
            return Optional.empty();
        } else {
            // get millis for from/to and substract to to emulate <> boundaries
            long lowerMillis = from != null ? from.toInstant().toEpochMilli() : Long.MIN_VALUE;
            // LongPoint range queries include both bounds, so subtracting 1 ms from `to` makes the
            // upper bound exclusive: from=10:00 and to=11:00 matches 10:00:00.000 through
            // 10:59:59.999.
            long upperMillis = to != null ? to.toInstant().toEpochMilli() - 1 : Long.MAX_VALUE;
            return Optional.of(LongPoint.newRangeQuery(IndexConfig.DimField.FIELD_DATE.fieldName(), lowerMillis,
                    upperMillis));
        }
    }

    /**
     * Creates a searcher whose collectors are limited by the configured search timeout, counted
     * from the given clock tick.
     */
    private IndexSearcher newSearcherWithTimeout(IndexReader reader, long searchStartTickCount) {
        // An anonymous subclass intercepts each leaf search so the caller's collector is wrapped
        // before any document is collected.
        return new IndexSearcher(reader) {

            // Keyed by the caller's collector, so repeated leaf-search calls for the same
            // collector reuse one TimeLimitingCollector and its elapsed-time state.
            private final Map<Collector, TimeLimitingCollector> collectorsMap = new HashMap<>();

            @Override
            protected void search(List<LeafReaderContext> leaves, Weight weight, Collector collector)
                    throws IOException {
                TimeLimitingCollector timedCollector = collectorsMap.computeIfAbsent(collector, c -> {
                    TimeLimitingCollector t = new TimeLimitingCollector(c,
                            luceneClockThread.getClock(), getTimeoutMaxTicksAllowed());
                    // The baseline is the search's start tick and not the moment this collector is
                    // built, so time already spent (for example in the text phase) counts toward
                    // the same limit.
                    t.setBaseline(searchStartTickCount);
                    return t;
                });
                try {
                    super.search(leaves, weight, timedCollector);
                } catch (TimeLimitingCollector.TimeExceededException e) {
                    // Converts Lucene's tick-based TimeExceededException into the unchecked
                    // TimeLimitException, with both values in milliseconds.
                    throw new TimeLimitException(
                            LuceneClockThread.msFromTicks(e.getTimeAllowed()),
                            LuceneClockThread.msFromTicks(e.getTimeElapsed()));
                }
            }
        };
    }

    @Override
    public Collection<ScoredSql> search(int dbId, String text, OffsetDateTime from, OffsetDateTime to,
            Map<FindSqlDimension, Set<Long>> dimensions, int skip, int limit) throws IOException {

        // One start tick is shared by the text phase and the dimension phase, so the timeout
        // covers the whole request.
        long searchStartTimeTicks = luceneClockThread.getClock().get();

        Map<Long, Float> relevantSqls;
        Query relevantSqlsHashesQuery; // will be used only if *text* query isn't empty
        // With empty text there is no relevance map and no hash filter, and each result keeps the
        // score it was constructed with.
        if (!StringUtils.isEmpty(text)) {
            relevantSqls = queryTextsIndex(dbId, text, searchStartTimeTicks);
            // Limits the dimension search to SQLs whose text matched; if no text matched, the set
            // query is empty and matches no documents.
            relevantSqlsHashesQuery = LongPoint.newSetQuery(IndexConfig.DimField.FIELD_SQL_HASH.fieldName(),
                    relevantSqls.keySet());
        } else {
            relevantSqls = null;
            relevantSqlsHashesQuery = null;
        }

        // Joins the optional hash filter, the optional time range and each dimension criterion as
        // MUST clauses, so a document must satisfy all of them. If there is no criterion at all,
        // the BooleanQuery has no clauses, and Lucene matches no documents for that.
        Query dimsQuery = Stream.of(
                Optional.ofNullable(relevantSqlsHashesQuery).stream(),
                getDateTimeCriterion(from, to).stream(),
                getDimensionsCriteria(dimensions)
        )
                .flatMap(Function.identity())
                .map(q -> new BooleanClause(q, BooleanClause.Occur.MUST))
                .reduce(
                        new BooleanQuery.Builder(),
                        BooleanQuery.Builder::add,
                        (l, r) -> l)
                .build();

        IndexSearcher searcher = null;
        Collection<ScoredSql> atomicResult;
        try {
            searcher = findSqlIndexManager.getDimensionIndexSearcher(dbId);
            if (searcher == null) {
                throw new DpaException(ExceptionCode.FIND_SQL_INDEX_NOT_FOUND, MessageSeverity.ERROR,
                        HttpStatus.SERVICE_UNAVAILABLE);
            }
            // Groups matching dimension documents by the SQL hash value source, creating each
            // group with ScoredSql::new and passing wait-time values through
            // ScoredSql::addWaitTime, so each SQL hash appears once in resultMap.
            Map<Long, ScoredSql> resultMap = ValuesSourcesCollector.groupByKeyAndCollectComputeGroups(
                    newSearcherWithTimeout(searcher.getIndexReader(), searchStartTimeTicks),
                    dimsQuery,
                    IndexConfig.DimField.FIELD_SQL_HASH.valueSource(), IndexConfig.DimField.FIELD_WAIT_TIME.valueSource(),
                    ScoredSql::new, ScoredSql::addWaitTime
            );
            atomicResult = resultMap.values();
        } finally {
            findSqlIndexManager.releaseDimensionIndexSearcher(dbId, searcher);
        }

        LOGGER.debug("FindSQL[dbId={}], ticks={} results_count={}", dbId,
                luceneClockThread.getClock().get() - searchStartTimeTicks, atomicResult.size());

        // Every hash here passed the MUST set query built from relevantSqls.keySet(), so each
        // lookup finds the score from the text phase.
        if (relevantSqls != null) {
            atomicResult.forEach(s -> s.setScore(relevantSqls.get(s.getSqlHash())));
        }
        // reversed() applies to the whole chained comparator, so the order is score descending,
        // then summed wait time descending. skip=20 with limit=10 returns positions 21 to 30.
        return atomicResult.stream()
                .sorted(Comparator.comparingDouble(ScoredSql::getScore)
                        .thenComparingDouble(ScoredSql::getWaitTimeSum)
                        .reversed())
                .skip(skip)
                .limit(limit)
                .collect(Collectors.toList());
    }

    @Override
    public FilteredDimensionDetails getSqlDetailsForTimeframe(
            int dbId, FindSqlStatisticsRequest request) throws IOException {
        Query sqlHashQuery = LongPoint.newExactQuery(
                IndexConfig.DimField.FIELD_SQL_HASH.fieldName(), request.getSqlHash());

        // Null request sets become empty sets, because Map.of rejects null values.
        // getDimensionsCriteria then drops the empty sets, so an unspecified dimension is not
        // filtered.
        Map<FindSqlDimension, Set<Long>> dimensions = Map.of(
                FindSqlDimension.DATABASE, Objects.requireNonNullElseGet(request.getDatabases(), Set::of),
                FindSqlDimension.DB_USER, Objects.requireNonNullElseGet(request.getDbUsers(), Set::of),
                FindSqlDimension.PROGRAM, Objects.requireNonNullElseGet(request.getPrograms(), Set::of),
                FindSqlDimension.MACHINE, Objects.requireNonNullElseGet(request.getMachines(), Set::of));

        // Same MUST combination as in search, but the SQL hash clause is always present, so the
        // query is never empty.
        Query dimsQuery = Stream.of(
                Stream.of(sqlHashQuery),
                getDateTimeCriterion(request.getTimeRangeFrom(), request.getTimeRangeTo()).stream(),
                getDimensionsCriteria(dimensions)
        )
                .flatMap(Function.identity())
                .map(q -> new BooleanClause(q, BooleanClause.Occur.MUST))
                .reduce(
                        new BooleanQuery.Builder(),
                        BooleanQuery.Builder::add,
                        (l, r) -> l)
                .build();

        IndexSearcher searcher = null;
        try {
            searcher = findSqlIndexManager.getDimensionIndexSearcher(dbId);
            FilteredDimensionDetails atomicResult = new FilteredDimensionDetails();

            // For each matching document, every mapper reads one doc-value field and adds it to
            // atomicResult: the date through addDate, and the four dimension fields under their
            // FindSqlDimension keys.
            DimensionDetailsCollector.collectComputeGroups(searcher, dimsQuery,
                    new DocValueFieldMapper<>(IndexConfig.DimField.FIELD_DATE.valueSource(),
                            atomicResult::addDate),
                    new DocValueFieldMapper<>(IndexConfig.DimField.FIELD_DATABASE.valueSource(), d ->
                        atomicResult.addDimension(FindSqlDimension.DATABASE, d)),
                    new DocValueFieldMapper<>(IndexConfig.DimField.FIELD_DB_USER.valueSource(), d ->
                        atomicResult.addDimension(FindSqlDimension.DB_USER, d)),
                    new DocValueFieldMapper<>(IndexConfig.DimField.FIELD_MACHINE.valueSource(), d ->
                        atomicResult.addDimension(FindSqlDimension.MACHINE, d)),
                    new DocValueFieldMapper<>(IndexConfig.DimField.FIELD_PROGRAM.valueSource(), d ->
                        atomicResult.addDimension(FindSqlDimension.PROGRAM, d))
            );
            return atomicResult;
        } finally {
            findSqlIndexManager.releaseDimensionIndexSearcher(dbId, searcher);
        }

    }

    @Override
    public void renameSql(Map<Integer, DatabaseType> dbsToRename, String sqlHash, String sqlName) {
        long hash;
        try {
            // An unparseable hash is logged and the method returns without an exception, so the
            // caller gets no sign that the rename did not happen.
            hash = Long.parseLong(sqlHash);
        } catch (NumberFormatException e) {
            LOGGER.error("SQL hash [{}] could not be parsed to a number. Failed to rename SQL hash [{}] to [{}] in "
                    + "the find sql index. ", sqlHash, sqlHash, sqlName, e);
            return;

        }
        // The rename runs on a new thread, so this method returns before any index is changed and
        // rename failures are only logged.
        new Thread(new SqlRenameRunnable(dbsToRename , hash, sqlName)).start();
    }

    @Override
    public List<LocalDateTime> getSummarizedHours(int dbId) throws IOException {
        IndexSearcher searcher = null;
        try {
            searcher = findSqlIndexManager.getDimensionIndexSearcher(dbId);
            if (searcher == null) {
                // we return empty list even if there's an instance, but no existing indices
                return List.of();
            } else {
                return indexDao.getUniqueHours(searcher);
            }
        } finally {
            findSqlIndexManager.releaseDimensionIndexSearcher(dbId, searcher);
        }
    }

    @Override
    public Map<Long, Integer> getExistingTexts(int dbId) throws IOException {
        IndexSearcher searcher = null;
        try {
            searcher = findSqlIndexManager.getTextIndexSearcher(dbId);
            if (searcher == null) {
                // we return empty map even if there's an instance, but no existing index
                return Map.of();
            }
            // Maps every SQL hash in the text index to its text-updated value. Because put is
            // used, a later duplicate hash overwrites an earlier one.
            Map<Long, Integer> existingTexts = new HashMap<>();
            searcher.search(new MatchAllDocsQuery(),
                    new ValuesSourcesCollector<>(IndexConfig.TextsField.FIELD_SQL_HASH.valueSource(),
                            IndexConfig.TextsField.FIELD_TEXT_UPDATED.valueSource(),
                            existingTexts::put));

            return existingTexts;
        } finally {
            findSqlIndexManager.releaseTextIndexSearcher(dbId, searcher);
        }
    }

    @Override
    public Map<Long, Integer> getExistingTexts(int dbId, Set<Long> sqlHashes) throws IOException {
        IndexSearcher searcher = null;
        try {
            searcher = findSqlIndexManager.getTextIndexSearcher(dbId);
            if (searcher == null) {
                // we return empty map even if there's an instance, but no existing index
                return Map.of();
            }

            // Same collection as the overload above, but restricted to the given hashes through a
            // point set query instead of matching all documents.
            Query sqlHashesQuery = LongPoint.newSetQuery(IndexConfig.TextsField.FIELD_SQL_HASH.fieldName(), sqlHashes);
            Map<Long, Integer> existingTexts = new HashMap<>();
            searcher.search(sqlHashesQuery,
                    new ValuesSourcesCollector<>(IndexConfig.TextsField.FIELD_SQL_HASH.valueSource(),
                            IndexConfig.TextsField.FIELD_TEXT_UPDATED.valueSource(),
                            existingTexts::put));

            return existingTexts;
        } finally {
            findSqlIndexManager.releaseTextIndexSearcher(dbId, searcher);
        }
    }

    public void addDimension(IndexWriter writer, DimensionData dimData) throws IOException {
        indexDao.addDimensionDocument(writer, dimData);
    }

    public void addText(IndexWriter writer, TextData textData) throws IOException {
        indexDao.addTextDocument(writer, textData);
    }

    /**
     * afterAdded runs after each text is written, and a null list does nothing. If addText throws,
     * the texts before it stay added, the rest are skipped and the exception propagates.
     */
    public void addTexts(IndexWriter writer, List<TextData> textsData, Consumer<TextData> afterAdded)
            throws IOException {
        if (textsData != null) {
            for (TextData textData : textsData) {
                addText(writer, textData);
                afterAdded.accept(textData);
            }
        }
    }

    /**
     * Returns the count the DAO reports; deleteOldDocs uses it to decide whether a rename rewrites
     * the document.
     */
    public long deleteTextDocumentBySqlHash(IndexWriter writer, long sqlHash) throws IOException {
        return indexDao.deleteTextDocumentBySqlHash(writer, sqlHash);
    }

    public long deleteTextsBySqlHashes(IndexWriter writer, Set<Long> sqlHashes) throws IOException {
        return indexDao.deleteTextDocumentsBySqlHashes(writer, sqlHashes);
    }

    /**
     * An inner, non-static class, so run() uses the outer service's index manager and DAOs.
     */
    public class SqlRenameRunnable implements Runnable {
        private final Map<Integer, DatabaseType> dbsToRename;
        private final long sqlHash;
        private final String newName;

        /**
         * How long to wait for each database's index lock: 10 minutes.
         */
        public final int DEFAULT_TIMEOUT = 10;
        public final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.MINUTES;

        public SqlRenameRunnable(Map<Integer, DatabaseType> dbsToRename, long sqlHash, String newName) {
            this.dbsToRename = dbsToRename;
            this.sqlHash = sqlHash;
            this.newName = newName;
        }

        @Override
        public void run() {
            // Databases are handled one at a time. A lock timeout or interruption on one is
            // logged, and the next database is still tried.
            dbsToRename.forEach((dbId, dbType) -> {

                Lock lock = findSqlIndexManager.getLock(dbId);
                try {
                    // On success, renameSqlHash takes over the held lock and releases it in its
                    // finally block; after a timeout there is nothing to unlock.
                    if (lock.tryLock(DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_UNIT)) {
                        renameSqlHash(lock, dbId, dbType);
                    } else {
                        LOGGER.error("Failed to acquire the index lock within {} {}. Failed to rename SQL hash [{}] to"
                                + " [{}] on DB ID [{}].", DEFAULT_TIMEOUT, DEFAULT_TIMEOUT_UNIT, sqlHash, dbId, newName);
                    }
                } catch (InterruptedException e) {
                    LOGGER.error("Failed to acquire the index lock. Failed to rename SQL hash [{}] to [{}] on DB ID "
                            + "[{}].", sqlHash, dbId, newName, e);
                }
            });
        }

        private void renameSqlHash(Lock lock, int dbId, DatabaseType dbType) {
            // try-with-resources closes the writer before the finally block runs, so the lock is
            // released only after the writer is closed.
            try (IndexWriter writer = findSqlIndexManager.getTextIndexWriter(dbId)) {
                // The document is re-added only if an old one was deleted, so renaming an SQL
                // missing from this database's text index changes nothing. The delete and the add
                // go through the same writer before commit.
                if(deleteOldDocs(writer, dbId)) {
                    // Rebuilds the text document from the details DAO and then overrides only the
                    // SQL name.
                    TextData textData = findSqlDetailsDao.getDetailsForSingleSql(dbId, dbType, sqlHash);
                    textData.setSqlName(newName);
                    indexDao.addTextDocument(writer, textData);
                    writer.commit();
                    LOGGER.trace("Successfully renamed the SQL hash [{}] to [{}] on DB ID [{}]", sqlHash, newName, dbId);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to rename SQL hash [{}] to [{}] on DB ID [{}].", sqlHash, newName, dbId, e);
            } finally {
                lock.unlock();
            }
        }

        private boolean deleteOldDocs(IndexWriter writer, int dbId) throws IOException {
            long deletedCount = deleteTextDocumentBySqlHash(writer, sqlHash);
            // More than one deleted document is logged as a warning, but the rename still goes
            // ahead with a single new document.
            if (deletedCount > 1) {
                LOGGER.warn("Deleted multiple documents text index for SQL hash [{}] DB ID [{}].",
                        sqlHash, dbId);
            }
            return deletedCount > 0;
        }
    }
}
