/*
 * Serves Find SQL requests by joining an index-backed delegate, a details DAO and repository
 * metadata. Every search runs through one private pipeline. It validates paging, then checks the
 * per-database enable flag and index readiness. It then collects the delegate's hits into
 * insertion-ordered builders keyed by SQL hash and hands them to the details DAO with an optional
 * per-item callback, and finally runs an optional post-processing step. The list search formats,
 * escapes and optionally highlights the builders, while the CSV export writes a row from the
 * per-item callback. The class also forwards SQL name changes to Find SQL enabled databases and
 * reads or writes FIND_SQL_ENABLED per database and at repository level.
 */
package com.telletix.dpa.findsql.service;

import au.com.bytecode.opencsv.CSVWriter;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.sqlstatement.SqlNameChangeListener;
import com.zaltadex.iwc.utils.HtmlSanitizationUtils;
import com.zaltadex.iwc.utils.sql.SQLFormatter;
import com.telletix.dpa.common.data.DimensionsDao;
import com.telletix.dpa.findsql.dao.FindSqlDetailsDao;
import com.telletix.dpa.findsql.delegate.TimeLimitException;
import com.telletix.dpa.findsql.domain.FilteredDimensionDetails;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlDimensionsResult;
import com.telletix.dpa.findsql.domain.FindSqlSearchRequest;
import com.telletix.dpa.findsql.domain.FindSqlSearchResultItem;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsRequest;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsResult;
import com.telletix.dpa.findsql.domain.ScoredSql;
import com.telletix.dpa.findsql.index.FindSqlHighlight;
import com.telletix.dpa.findsql.index.FindSqlIndexInfoService;
import com.telletix.dpa.findsql.summarizer.dao.FindSqlSummarizerDao;
import com.telletix.dpa.findsql.utils.FindSqlUtils;
import com.telletix.dpa.rest.HttpStatus;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.util.Precision;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class FindSqlServiceImpl implements SqlNameChangeListener, FindSqlService {

    private static final Logger LOGGER = LoggerFactory.getLogger(FindSqlServiceImpl.class);

    /**
     * XXX prints the zone offset, e.g. +02:00, so the exported range shows which zone the
     * converted times are in.
     */
    private static final DateTimeFormatter CSV_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ssXXX");
    private static final List<String> CSV_COLUMNS = List.of("SQL hash", "SQL text", "Wait time (s)");
    /**
     * Collapses each run of CR and LF into one space so SQL fits on one CSV line; e.g. "SELECT
     * a\r\nFROM t" becomes "SELECT a FROM t".
     */
    private static final Pattern NEWLINES = Pattern.compile("[\\n\\r]+");

    /**
     * Runs the index search, the statistics lookup and the rename. The rest of this class adds
     * validation, metadata and formatting around it.
     */
    private final FindSqlDelegateService findSqlDelegateService;
    private final FindSqlDetailsDao findSqlDetailsDao;
    private final FindSqlHighlight luceneHighlight;
    private final RepositoryManager repoManager;
    private final SQLFormatter sqlFormatter;
    private final DimensionsDao dimensionsDao;
    private final FindSqlIndexInfoService findSqlIndexInfoService;
    private final IgniteParameterService igniteParameterService;

    @Autowired
    public FindSqlServiceImpl(FindSqlDelegateService findSqlDelegateService, FindSqlDetailsDao findSqlDetailsDao,
                              FindSqlHighlight luceneHighlight, RepositoryManager repoManager,
                              SQLFormatter sqlFormatter, DimensionsDao dimensionsDao,
                              FindSqlIndexInfoService findSqlIndexInfoService,
                              IgniteParameterService igniteParameterService,
                              FindSqlSummarizerDao findSqlSummarizerDao) {
        this.findSqlDelegateService = findSqlDelegateService;
        this.findSqlDetailsDao = findSqlDetailsDao;
        this.luceneHighlight = luceneHighlight;
        this.repoManager = repoManager;
        this.sqlFormatter = sqlFormatter;
        this.dimensionsDao = dimensionsDao;
        this.findSqlIndexInfoService = findSqlIndexInfoService;
        this.igniteParameterService = igniteParameterService;
    }

    @Override
    public void searchExportCsv(FindSqlSearchRequest request, Writer writer) {
        // Quote characters inside a value are escaped by doubling them, and rows end with CRLF.
        // Closing the CSV writer at the end of the block also closes the caller's Writer.
        try (CSVWriter csvWriter = new CSVWriter(writer, ',', '"', '"', "\r\n")) {
            // The following lines are simple header with all the info available in UI
            csvWriter.writeNext(new String[]{
                "Date range",
                CSV_DATE_FORMAT.format(DateTimeUtils.offsetToDpaZone(request.getFrom()))
                    + " - "
                    + CSV_DATE_FORMAT.format(DateTimeUtils.offsetToDpaZone(request.getTo()))});
            csvWriter.writeNext(new String[]{"Query type", request.getFindSqlSearchMode().name()});
            // A null search text is written as an empty cell.
            csvWriter.writeNext(new String[]{"Query text", Objects.requireNonNullElse(request.getSearchText(), "")});
            // Writes one row per dimension in EnumMap order, each holding the names found for the
            // filter ids joined by commas.
            lookupDimensionName(request.getDataDimensions(), request.getDbId())
                    .forEach((dimension, value) -> csvWriter.writeNext(new String[]{
                        "Filter " + dimension.name(), String.join(",", value)}));
            // This line is empty
            csvWriter.writeNext(new String[]{});
            // This line is header
            csvWriter.writeNext(CSV_COLUMNS.toArray(String[]::new));
            // The row writer is the per-item callback, and post-processing is null. Exported rows
            // therefore get the trimmed raw text, with no formatting, HTML escaping or
            // highlighting. Paging and the enable checks still apply, so the export holds only the
            // requested offset and limit window.
            search(request, getMonitoredDatabaseType(request.getDbId()), resultItem -> {
                var item = resultItem.withSqlText(NEWLINES.matcher(resultItem.getTrimmedSqlText()).replaceAll(" "))
                        .build();
                // Rounds wait time to three decimals, e.g. 12.34567 becomes 12.346, and turns
                // every cell into text with toString.
                csvWriter.writeNext(Stream.<Serializable>of(item.getSqlHash(), item.getSqlText(), Precision.round(item.getFilteredWaitTime(), 3))
                        .map(Objects::toString)
                        .toArray(String[]::new));
            }, null);
        } catch (IOException e) {
            // Rethrown unchecked because the interface method declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Shared search pipeline. It returns builders keyed by SQL hash in the delegate's result
     * order. The callback goes to the details DAO, and postProcessing, when not null, gets the
     * processed search text and the filled map.
     */
    private Map<Long, FindSqlSearchResultItem.Builder> search(FindSqlSearchRequest request, DatabaseType databaseType,
                                                              Consumer<FindSqlSearchResultItem.Builder> itemBuilderFunction,
                                                              BiConsumer<String, Map<Long, FindSqlSearchResultItem.Builder>> postProcessing) {
        // Validation comes first, so a bad limit or offset is reported as 400 even when the
        // feature is disabled or the index is missing.
        validateSearchRequest(request);
        int dbId = request.getDbId();
        assertFeatureEnabled(dbId);
        if (!findSqlIndexInfoService.isIndexReady(dbId)) {
            // Index for related database id not found - it may be removed, not created yet, or some other error occurs.
            throw new DpaException(ExceptionCode.FIND_SQL_INDEX_NOT_FOUND, MessageSeverity.ERROR,
                    HttpStatus.SERVICE_UNAVAILABLE);
        }
        // The processed text, not the raw input, is what the delegate searches and what
        // highlighting later receives.
        String text = FindSqlUtils.processInputText(request.getSearchText(), request.getFindSqlSearchMode());
        // Keeps the delegate's order. A repeated hash replaces the earlier builder but keeps that
        // builder's original position.
        Map<Long, FindSqlSearchResultItem.Builder> items = new LinkedHashMap<>();
        try {
            findSqlDelegateService.search(request.getDbId(), text, request.getFrom(), request.getTo(),
                            request.getDataDimensions(), request.getOffset(), request.getLimit())
                    .forEach(x -> items.put(x.getSqlHash(), FindSqlSearchResultItem.builder()
                            .withSqlHash(x.getSqlHash())
                            .withScore(x.getScore())
                            .withFilteredWaitTime(x.getWaitTimeSum())));
        } catch (IOException e) {
            // Index read failures become 503 without the IOException attached, while the timeout
            // below keeps its cause.
            throw new DpaException(ExceptionCode.FIND_SQL_INDEX_IO_EXCEPTION, MessageSeverity.ERROR,
                    HttpStatus.SERVICE_UNAVAILABLE);
        } catch (TimeLimitException e) {
            throw new DpaException(ExceptionCode.FIND_SQL_TIMEOUT, MessageSeverity.ERROR,
                    HttpStatus.SERVICE_UNAVAILABLE, e);
        }
        // Called only after the map is complete, so the DAO receives the whole page of hits in one
        // call.
        findSqlDetailsDao.fetchSqlDetails(dbId, databaseType, items, itemBuilderFunction);
        if (postProcessing != null) {
            postProcessing.accept(text, items);
        }
        return items;
    }

    @Override
    public List<FindSqlSearchResultItem> search(FindSqlSearchRequest request, final boolean highlight) {
        var databaseType = getMonitoredDatabaseType(request.getDbId());
        // Order matters here. Formatting reads getTrimmedSqlText and replaces the text set just
        // before it. Escaping then reads the formatted text, so the formatter always sees
        // unescaped SQL.
        return search(request, databaseType, null, (text, searchResults) -> {
            // generate rawSqlText
            searchResults.values().forEach(x -> x.withSqlText(x.getTrimmedSqlText()));
            // generate formatted SQL text
            searchResults.values().forEach(x -> x
                    .withSqlText(sqlFormatter.formatSQLAsString(x.getTrimmedSqlText(), databaseType)));
            // escape HTML (prevent HTML injection)
            searchResults.values().forEach(x -> {
                x.withSqlText(HtmlSanitizationUtils.escapeHtmlTags(x.getSqlText()));
                x.withProcedure(HtmlSanitizationUtils.escapeHtmlTags(x.getProcedure()));
                x.withSqlName(HtmlSanitizationUtils.escapeHtmlTags(x.getSqlName()));
            });
            // Highlighting runs last, on values that are already formatted and escaped.
            if (highlight) {
                luceneHighlight.highlight(text, searchResults.values());
            }
        }).values().stream()
                .map(FindSqlSearchResultItem.Builder::build)
                .collect(Collectors.toUnmodifiableList());
    }

    @Override
    public FindSqlStatisticsResult getSqlStatistics(int dbId, FindSqlStatisticsRequest request) {
        // Only the feature flag is checked here; unlike search there is no index-readiness check.
        // A delegate IOException is reported as FIND_SQL_INDEX_NOT_FOUND.
        assertFeatureEnabled(dbId);
        try {
            FilteredDimensionDetails findSqlStats =
                    findSqlDelegateService.getSqlDetailsForTimeframe(dbId, request);
            var dimensionNames = lookupDimensionName(findSqlStats.getDimensions(), dbId);
            FindSqlStatisticsResult metadata = getSqlStatisticsFromRepo(dbId, request, findSqlStats);
            // Totals and executions come from the repository, while last seen and dimension names
            // come from the delegate's index data.
            return FindSqlStatisticsResult.builder()
                    .withTotalWaitTime(metadata.getTotalWaitTime())
                    .withExecutions(metadata.getExecutions())
                    .withLastSeen(findSqlStats.getLastSeen() == null
                            ? null
                            : DateTimeUtils.zdtFromMillis(findSqlStats.getLastSeen()))
                    .withDimensions(dimensionNames)
                    .build();
        } catch (IOException e) {
            throw new DpaException(ExceptionCode.FIND_SQL_INDEX_NOT_FOUND, MessageSeverity.ERROR,
                    HttpStatus.SERVICE_UNAVAILABLE);
        } catch (TimeLimitException e) {
            throw new DpaException(ExceptionCode.FIND_SQL_TIMEOUT, MessageSeverity.ERROR,
                    HttpStatus.SERVICE_UNAVAILABLE, e);
        }
    }

    /**
     * Prefers the index's first and last seen times over the request range. E.g. firstSeen null
     * and lastSeen 1,700,000,000,000 give from = request start in millis and to =
     * 1,700,000,001,000.
     */
    private FindSqlStatisticsResult getSqlStatisticsFromRepo(int dbId, FindSqlStatisticsRequest request,
                                                             FilteredDimensionDetails findSqlStats) {
        long from = Objects.requireNonNullElseGet(findSqlStats.getFirstSeen(),
                () -> request.getTimeRangeFrom().toInstant().toEpochMilli());
        long to = Objects.requireNonNullElseGet(findSqlStats.getLastSeen(),
                () -> request.getTimeRangeTo().toInstant().toEpochMilli());
        // Tests the original lastSeen, so the extra second is added only when the end came from
        // the index, never to the request end.
        if (findSqlStats.getLastSeen() != null) {
            // Extend the range by one second past the last seen time
            to += 1000;
        }
        return findSqlDetailsDao.getSqlStatistics(dbId, request.getSqlHash(), from, to);
    }

    @Override
    public FindSqlDimensionsResult getDimensionsForTimeframe(int dbId, OffsetDateTime start, OffsetDateTime end) {
        LOGGER.trace("getDimensionForTimeframe(dbId = [{}], start = [{}], end = [{}])", dbId, start, end);
        var monitoredDatabaseType = getMonitoredDatabaseType(dbId);
        return findSqlDetailsDao.getAllDimensionsForTimeframe(dbId, monitoredDatabaseType, start, end);
    }

    private void validateSearchRequest(FindSqlSearchRequest request) {
        // E.g. limit 0 fails with ILLEGAL_ARGUMENT carrying the context parameter "limit"; offset
        // 0 with limit 1 passes.
        assertOrThrowDpaException(request.getLimit() < 1, "limit", "Minimum value for 'limit' is 1.");
        assertOrThrowDpaException(request.getOffset() < 0, "offset", "Minimum value for 'offset' is 0.");
    }

    /**
     * The message given as value becomes the context parameter's value on a 400 response.
     */
    private void assertOrThrowDpaException(boolean condition, String name, Object value) {
        if (condition) {
            throw new DpaException(ExceptionCode.ILLEGAL_ARGUMENT, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST)
                    .addContextInfo(new DpaContextParameter(name, ParameterType.STRING, value));
        }
    }

    private void assertFeatureEnabled(int dbId) {
        // Checks the per-database value only. setEnableGlobal affects it only through the
        // per-database copies it writes.
        if (!igniteParameterService.getDatabaseParameterValue(dbId, Parameter.FIND_SQL_ENABLED).getBoolean()) {
            throw new DpaException(ExceptionCode.FIND_SQL_FEATURE_DISABLED, MessageSeverity.ERROR,
                    HttpStatus.SERVICE_UNAVAILABLE);
        }
    }

    @Override
    public Map<FindSqlDimension, List<String>> lookupDimensionName(Map<FindSqlDimension, Set<Long>> dimensionIds,
                                                                   int dbId) {
        // The database type is read once and reused for every dimension in the map.
        var monitoredDatabaseType = getMonitoredDatabaseType(dbId);
        // An EnumMap iterates in enum declaration order, which fixes the order of the Filter rows
        // in the CSV export.
        Map<FindSqlDimension, List<String>> result = new EnumMap<>(FindSqlDimension.class);
        dimensionIds.forEach((findSqlDimension, filteredIds) ->
                result.put(findSqlDimension,
                        lookupDimensionName(findSqlDimension, filteredIds, dbId, monitoredDatabaseType)));
        return result;
    }

    @Override
    public LocalDateTime getBackfillCutoff(int dbId) {
        return findSqlDelegateService.getBackfillCutoff(dbId);
    }

    private List<String> lookupDimensionName(FindSqlDimension dimension, Collection<Long> filteredHashes,
                                             int dbId, DatabaseType databaseType) {
        // A null entry means the dimension is unfiltered. An empty id set yields an empty list
        // instead.
        if (filteredHashes == null) {
            // no filter
            return null;
        }
        // Loads every name of the dimension once and resolves ids against that map, so each
        // dimension costs one DAO call whatever the id count.
        Map<Long, String> dimensionLookup = dimensionsDao.getAllDimensionNames(dimension, dbId, databaseType);
        return filteredHashes.stream()
                .map(id -> {
                    // Unknown ids are logged and dropped, as are ids whose stored name is null, so
                    // the list can be shorter than the id set.
                    if (dimensionLookup.containsKey(id)) {
                        return dimensionLookup.get(id);
                    } else {
                        LOGGER.info("Could not lookup dimension [{}] with ID {}", dimension.name(), id);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * Package-visible for tests. Both checked repository exceptions are wrapped in the unchecked
     * RepositoryException.
     */
    @VisibleForTesting
    DatabaseType getMonitoredDatabaseType(int dbId) {
        try {
            return repoManager.getRepository().getDatabaseById(dbId).getDatabaseType();
        } catch (RepositoryNotAccessibleException e) {
            throw new RepositoryException(e);
        } catch (RepositoryAccessException e) {
            throw new RepositoryException(e);
        }
    }

    @Override
    public void sqlNameChanged(String sqlHash, String newName) {
        try {
            // Passes only databases whose per-database flag is true, as id to type. Duplicate ids
            // would make toMap throw IllegalStateException.
            Map<Integer, DatabaseType> monitoredInstances = Arrays.stream(repoManager.getRepository().getDatabases())
                    .filter(db -> igniteParameterService.getDatabaseParameterValue(db.getId(), Parameter.FIND_SQL_ENABLED)
                            .getBoolean())
                    .collect(Collectors.toMap(MonitoredDatabase::getId, MonitoredDatabase::getDatabaseType));
            findSqlDelegateService.renameSql(monitoredInstances, sqlHash, newName);
        } catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
            // Repository access failures are logged rather than rethrown, so they do not reach
            // whoever reported the name change.
            LOGGER.error("Error updating SQL hash [{}] name to [{}].", sqlHash, newName, e);
        }
    }

    @Override
    @NotNull
    public List<LocalDateTime> getSummarizedHours(int dbId) throws IOException {
        return findSqlDelegateService.getSummarizedHours(dbId);
    }

    @Override
    public boolean isFindSqlEnabled(int dbId) {
        return igniteParameterService.getDatabaseParameterValue(dbId, Parameter.FIND_SQL_ENABLED).getBoolean();
    }

    @Override
    public boolean isDisplayOracleSqlIdEnabled(int dbId) {
        return igniteParameterService.getDatabaseParameterValue(dbId, Parameter.ORACLE_DISPLAY_SQL_ID).getBoolean();
    }

    @Override
    public void enableForDb(int dbId) {
        // Sets only this database's flag; the repository-level value is untouched.
        igniteParameterService.updateDatabaseParameterValue(dbId, Parameter.FIND_SQL_ENABLED, ParameterValue.TRUE_VALUE);
    }

    @Override
    public void setEnableGlobal(boolean value) {
        var parameterValue = value ? ParameterValue.TRUE_VALUE : ParameterValue.FALSE_VALUE;
        // The repository-level value is written before the database list is read. If reading the
        // list fails, the global value has changed but no per-database value has, and the failure
        // is only logged.
        igniteParameterService.updateRepositoryParameterValue(Parameter.FIND_SQL_ENABLED, parameterValue);
        try {
            Arrays.stream(repoManager.getRepository().getDatabases())
                    .map(MonitoredDatabase::getId)
                    .forEach(dbId -> igniteParameterService
                            .updateDatabaseParameterValue(dbId, Parameter.FIND_SQL_ENABLED, parameterValue));
        } catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
            LOGGER.error("Error enabling find SQL for all the monitored instances.", e);
        }
    }

    @Override
    public long getDisabledInstancesCount() {
        try {
            // A database counts as disabled when isFindSqlEnabled returns false for its id.
            return Arrays.stream(repoManager.getRepository().getDatabases())
                    .map(MonitoredDatabase::getId)
                    .filter(Predicate.not(this::isFindSqlEnabled))
                    .count();
        } catch (RepositoryNotAccessibleException | RepositoryAccessException e) {
            LOGGER.error("Error getting the number of monitored instanced which have find sql disabled.", e);
            // On repository failure it reports 0, the same answer as when every database is
            // enabled.
            return 0;
        }
    }

    @Override
    public Map<Long, Integer> getExistingTexts(int dbId, Set<Long> hashes) throws IOException {
        // Straight delegation; an IOException from the delegate propagates unchanged.
        return findSqlDelegateService.getExistingTexts(dbId, hashes);
    }
}
