/*
 * Exposes the Find SQL feature over REST under one path: searching stored SQL text for a database,
 * exporting the same search as CSV, per-query statistics, dimension values for a time range,
 * saving and reloading shared searches, and admin switches for enabling and freeing resources.
 * Search, export and share turn the incoming DTO into one search request through a shared private
 * helper, so they apply the same limit and dimension rules. Each endpoint runs an access or admin
 * check before calling the service layer. Search results can carry INFO messages about incomplete
 * back-fill or a time range that crosses the back-fill cutoff, while the response itself stays OK.
 */
package com.zaltadex.iwc.rest.internal.findsql;

import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.findsql.domain.DimensionSearchRequestDto;
import com.zaltadex.iwc.rest.internal.findsql.domain.DimensionSearchResultDto;
import com.zaltadex.iwc.rest.internal.findsql.domain.FindSqlFeatureConfigurationDto;
import com.zaltadex.iwc.rest.internal.findsql.domain.FindSqlRequestDto;
import com.zaltadex.iwc.rest.internal.findsql.domain.FindSqlResultDto;
import com.zaltadex.iwc.rest.internal.findsql.domain.FindSqlStatisticsDto;
import com.zaltadex.iwc.rest.internal.findsql.domain.FindSqlStatisticsRequestDto;
import com.telletix.dpa.findsql.dao.FindSqlShareDao;
import com.telletix.dpa.findsql.domain.FindSqlBackFillStats;
import com.telletix.dpa.findsql.domain.FindSqlDimension;
import com.telletix.dpa.findsql.domain.FindSqlDimensionsResult;
import com.telletix.dpa.findsql.domain.FindSqlSearchRequest;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsRequest;
import com.telletix.dpa.findsql.domain.FindSqlStatisticsResult;
import com.telletix.dpa.findsql.index.FindSqlIndexManager;
import com.telletix.dpa.findsql.service.FindSqlService;
import com.telletix.dpa.findsql.service.FindSqlStateService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.math3.util.Precision;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Inherits the access checks, repository lookup and response builders used by every endpoint from
 * the base controller.
 */
@RestController
@RequestMapping("/find-sql")
@Api(tags = "Sql Query Finder Controller")
public final class FindSqlController extends RepositoryRestController {

    /**
     * Declares the charset on the content type so the servlet writer encodes the CSV body as
     * UTF-8.
     */
    private static final MediaType CSV_MEDIA_TYPE = new MediaType("text", "csv", StandardCharsets.UTF_8);
    /**
     * Pattern for the export file name, giving year, month and day joined by underscores and then
     * hours and minutes, for example findSql_ followed by that stamp and .csv.
     */
    private static final DateTimeFormatter CSV_FILE_NAME_FORMAT = DateTimeFormatter.ofPattern("yyyy_MM_dd_HHmm");

    /**
     * Runs searches, exports, statistics and the per-database and global enable settings.
     */
    private final FindSqlService findSqlService;
    /**
     * Persists search requests under numeric share IDs and loads them back by database and ID.
     */
    private final FindSqlShareDao findSqlShareDao;
    /**
     * Supplies back-fill progress for a database, read after every search.
     */
    private final FindSqlStateService findSqlStateService;
    private final FindSqlIndexManager findSqlIndexManager;

    /**
     * Qualifier picks the bean named findSqlShareDao when more than one share DAO bean exists.
     */
    @Autowired
    public FindSqlController(final FindSqlService findSqlService,
                             @Qualifier("findSqlShareDao") FindSqlShareDao findSqlShareDao, FindSqlStateService findSqlStateService,
                             FindSqlIndexManager findSqlIndexManager) {
        this.findSqlService = findSqlService;
        this.findSqlShareDao = findSqlShareDao;
        this.findSqlStateService = findSqlStateService;
        this.findSqlIndexManager = findSqlIndexManager;
    }

    @PostMapping("/{databaseId}")
    @ApiOperation(value = "Submits find sql request.")
    public ResponseEntity<RestResponse<List<FindSqlResultDto>>> findSql(@PathVariable("databaseId") final int databaseId,
                                                                        @RequestBody final FindSqlRequestDto dto) {
        // The access check runs before the request is built or any search work starts.
        this.preventUserManagerAccess("Find sql");

        // A limit of -1 in the DTO becomes Integer.MAX_VALUE here, so the search is not capped.
        final FindSqlSearchRequest findSqlSearchRequest = getFindSqlSearchRequest(databaseId, dto);
        // Each hit becomes a DTO; when no highlighted hash exists the plain hash is used as text,
        // and wait time is rounded to three decimals, so 12.34567 becomes 12.346.
        final List<FindSqlResultDto> items = findSqlService.search(findSqlSearchRequest, true).stream()
            .map(item -> new FindSqlResultDto(
                    item.getSqlHash(),
                    null == item.getHighlightedHash() ? String.valueOf(item.getSqlHash()) : item.getHighlightedHash(),
                    item.getSqlText(),
                    item.getProcedure(),
                    Precision.round(item.getFilteredWaitTime(), 3),
                    item.getScore(),
                    item.getSqlName(),
                    item.getOracleId()))
            .collect(Collectors.toList());

        // When back-fill is not done, an INFO message is attached to the response, but the results
        // are still returned.
        FindSqlBackFillStats backFillProgress = findSqlStateService.getBackFillProgress(databaseId);
        if (!backFillProgress.isDone()) {
            List<DpaContextParameter> parameters = new ArrayList<>();
            parameters.add(new DpaContextParameter("totalHours", ParameterType.NUMBER, backFillProgress.getTotalHours()));
            parameters.add(new DpaContextParameter("missingHours", ParameterType.NUMBER, backFillProgress.getMissingHours()));
            // The newest missing date is optional, so that parameter is only added when the
            // service has one.
            if (backFillProgress.getNewestMissingDate() != null) {
                parameters.add(new DpaContextParameter("newestMissingDate", ParameterType.DATE,
                        DateTimeUtils.zdtToIsoOffsetString(backFillProgress.getNewestMissingDate())));
            }
            RestMessageHandler.addMessage(ExceptionCode.FIND_SQL_BACK_FILL_PROGRESS,
                    "Find SQL data summarization is still in progress. Search results may not match repository data.",
                    MessageSeverity.INFO, parameters.toArray(new DpaContextParameter[0]));
        }

        // A null cutoff skips the interval check entirely and adds no message.
        LocalDateTime backfillCutoff = findSqlService.getBackfillCutoff(databaseId);
        if (backfillCutoff != null) {
            // Both ends are moved to the server's local time before comparing; both comparisons
            // are strict, so a range starting exactly at the cutoff does not count as spanning it.
            boolean spansBackfillCutoff =
                    LocalDateTime.ofInstant(findSqlSearchRequest.getFrom().toInstant(), ZoneId.systemDefault())
                            .isBefore(backfillCutoff)
                    && LocalDateTime.ofInstant(findSqlSearchRequest.getTo().toInstant(), ZoneId.systemDefault()).isAfter(backfillCutoff);
            // Compares the cutoff with today's midnight; only a cutoff that is exactly midnight
            // today counts as today, and any cutoff with a time of day counts as not today.
            boolean cutoffIsNotToday =
                    !LocalDateTime.now().truncatedTo(ChronoUnit.DAYS).isEqual(backfillCutoff);

            // The warning needs both conditions, so a range crossing a cutoff that falls at
            // midnight today gets no message.
            if (spansBackfillCutoff && cutoffIsNotToday) {
                // Only the date part of the cutoff is sent as the cutoffDate parameter.
                RestMessageHandler.addMessage(ExceptionCode.FIND_SQL_INTERVAL_NOT_COVERED,
                        "Data is not available for part of the selected interval.", MessageSeverity.INFO,
                        new DpaContextParameter("cutoffDate", ParameterType.DATE,
                                backfillCutoff.toLocalDate().toString())
                );
            }
        }

        return buildOkResponse(items);
    }

    /**
     * Streams the CSV straight into the servlet response instead of returning a body.
     */
    @PostMapping(value = "/{databaseId}/export/csv")
    public void searchExportCsv(@PathVariable("databaseId") final int databaseId,
                                @RequestBody final FindSqlRequestDto dto,
                                final HttpServletResponse response) {
        this.preventUserManagerAccess("Find sql export");

        // Content type and headers are set before getWriter is called, because a charset set after
        // the writer is obtained no longer changes the writer's encoding.
        response.setContentType(CSV_MEDIA_TYPE.toString());
        response.setHeader("Content-Disposition",
                String.format("attachment; filename=%s", "findSql_" + CSV_FILE_NAME_FORMAT.format(OffsetDateTime.now()) + ".csv"));

        // Uses the same conversion as the search endpoint, so the export matches an on-screen
        // search with the same DTO.
        final FindSqlSearchRequest findSqlSearchRequest = getFindSqlSearchRequest(databaseId, dto);

        try {
            findSqlService.searchExportCsv(findSqlSearchRequest, response.getWriter());
        } catch (final IOException e) {
            // Wrapped as unchecked because this method declares no checked exceptions.
            throw new UncheckedIOException(e);
        }
    }

    @PostMapping("/{databaseId}/stats")
    @ApiOperation(value = "Submits query statistics request.")
    public ResponseEntity<RestResponse<FindSqlStatisticsDto>> getQueryStatistics(@PathVariable("databaseId") final int databaseId,
                                                                                 @RequestBody final FindSqlStatisticsRequestDto dto) {

        this.preventUserManagerAccess("Get Find SQL query statistics");

        // Copies the hash, time range and the four dimension filters from the DTO unchanged.
        final FindSqlStatisticsRequest request = new FindSqlStatisticsRequest(
                dto.getSqlHash(),
                dto.getTimeRangeFrom(),
                dto.getTimeRangeTo(),
                dto.getDatabases(),
                dto.getDbUsers(),
                dto.getMachines(),
                dto.getPrograms());

        final FindSqlStatisticsResult sqlStatistics = findSqlService.getSqlStatistics(databaseId, request);

        // A missing last-seen time becomes an empty string; the dimension lookups yield null for
        // any dimension absent from the result map.
        final FindSqlStatisticsDto findSqlStatisticsDto = new FindSqlStatisticsDto(
                Precision.round(sqlStatistics.getTotalWaitTime(), 3),
                sqlStatistics.getExecutions(),
                sqlStatistics.getLastSeen() == null ? "" : DateTimeUtils.zdtToIsoOffsetString(sqlStatistics.getLastSeen()),
                sqlStatistics.getDimensions().get(FindSqlDimension.DATABASE),
                sqlStatistics.getDimensions().get(FindSqlDimension.DB_USER),
                sqlStatistics.getDimensions().get(FindSqlDimension.MACHINE),
                sqlStatistics.getDimensions().get(FindSqlDimension.PROGRAM)
        );

        return buildOkResponse(findSqlStatisticsDto);
    }

    /**
     * Shares the Java name findSql with the search endpoint; the path and the request body type
     * tell the two overloads apart.
     */
    @PostMapping("/{databaseId}/dimensions")
    @ApiOperation(value = "Submits a request to get all the dimension values for a certain timeframe.")
    public ResponseEntity<RestResponse<DimensionSearchResultDto>> findSql(@PathVariable("databaseId") final int databaseId,
                                                                          @RequestBody final DimensionSearchRequestDto dto) {
        this.preventUserManagerAccess("Find sql");
        // Only the time range from the DTO is passed on; no other filter from the body is used
        // here.
        final FindSqlDimensionsResult dimensionsForTimeframe = findSqlService.getDimensionsForTimeframe(databaseId, dto.getTimeRangeFrom(), dto.getTimeRangeTo());
        return buildOkResponse(new DimensionSearchResultDto(dimensionsForTimeframe));
    }

    @PostMapping("/share")
    @ApiOperation(value = "Generate share ID")
    public ResponseEntity<RestResponse<Long>> getShareId(@RequestParam("databaseId") final int databaseId,
                                                        @RequestBody final FindSqlRequestDto dto) {
        // Besides the access check, the caller must have rights to the target database before the
        // request is stored.
        this.preventUserManagerAccess("Generate share ID");
        this.userHasRightsToDatabase(databaseId);

        final FindSqlSearchRequest findSqlSearchRequest = getFindSqlSearchRequest(databaseId, dto);
        // The stored object is the converted search request, so a -1 limit is saved as
        // Integer.MAX_VALUE.
        final long shareId = findSqlShareDao.save(findSqlSearchRequest);

        // The new ID goes back in a created response.
        return buildCreatedResponse(shareId);
    }

    @GetMapping("/share")
    @ApiOperation(value = "Get share request by ID")
    public ResponseEntity<RestResponse<FindSqlRequestDto>> getShareRequest(@RequestParam("databaseId") final int databaseId,
                                                                           @RequestParam("shareId") final long shareId) {
        this.preventUserManagerAccess("Get share by ID");
        this.userHasRightsToDatabase(databaseId);

        // A null result means no share with this ID exists for this database, and a not-found
        // response is returned.
        final FindSqlSearchRequest request = findSqlShareDao.load(databaseId, shareId);
        if (request == null) {
            return buildNotFoundResponse();
        }
        final Map<FindSqlDimension, Set<Long>> dataDimensions = request.getDataDimensions();
        // Rebuilds the request DTO from the stored request; any dimension missing from the stored
        // map becomes an empty set.
        final FindSqlRequestDto findSqlRequestDto = new FindSqlRequestDto(
                request.getSearchText(),
                request.getFrom(),
                request.getTo(),
                request.getFindSqlSearchMode(),
                request.getOffset(),
                request.getLimit(),
                dataDimensions.getOrDefault(FindSqlDimension.DATABASE, Set.of()),
                dataDimensions.getOrDefault(FindSqlDimension.DB_USER, Set.of()),
                dataDimensions.getOrDefault(FindSqlDimension.MACHINE, Set.of()),
                dataDimensions.getOrDefault(FindSqlDimension.PROGRAM, Set.of()));

        return buildOkResponse(findSqlRequestDto);
    }

    @PostMapping("/free-resources")
    @ApiOperation(value = "Submits a request to free resources used by Find SQL.")
    public ResponseEntity<RestResponse<DimensionSearchResultDto>> freeResources() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Only administrators may call this.
        this.validateAdminRights("Find sql free resources");
        // Releases the search managers of every database the repository lists, one call per
        // database ID.
        Arrays.stream(this.getRepository().getDatabases()).forEach(appDb -> findSqlIndexManager.releaseSearchManagers(appDb.getId()));

        return buildOkResponse();
    }

    @PutMapping("/{databaseId}/enable")
    @ApiOperation(value = "Enables find SQL for a monitored instance.")
    public ResponseEntity<RestResponse<String>> enableForDb(@PathVariable("databaseId") final int databaseId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Enabling changes configuration, so administrator rights are checked first.
        this.validateAdminRights("Enable find SQL for a monitored instance");
        findSqlService.enableForDb(databaseId);
        return buildOkSuccessResponse();
    }

    @PutMapping("/enable")
    @ApiOperation(value = "Enables find SQL for all monitored instances")
    public ResponseEntity<RestResponse<String>> enableGlobal() throws RepositoryNotAccessibleException, RepositoryAccessException {
        this.validateAdminRights("Enable find SQL for all instances");
        // Unlike the per-database endpoint, this flips one global flag for all monitored
        // instances.
        findSqlService.setEnableGlobal(true);
        return buildOkSuccessResponse();
    }

    @PutMapping("/disable")
    @ApiOperation(value = "Disables find SQL for all monitored instances")
    public ResponseEntity<RestResponse<String>> disableGlobal() throws RepositoryNotAccessibleException, RepositoryAccessException {
        this.validateAdminRights("Disable find SQL for all instances");
        // Uses the same setter as enableGlobal, with false.
        findSqlService.setEnableGlobal(false);
        return buildOkSuccessResponse();
    }

    @GetMapping("/{databaseId}/config")
    @ApiOperation(value = "Gets the find SQL feature configuration.")
    public ResponseEntity<RestResponse<FindSqlFeatureConfigurationDto>> getConfig(@PathVariable("databaseId") final int databaseId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        this.preventUserManagerAccess("Get the find SQL feature configuration");

        // Combines the per-database flags for Find SQL and the Oracle SQL ID display with the
        // count of disabled instances.
        var response = new FindSqlFeatureConfigurationDto(
                findSqlService.isFindSqlEnabled(databaseId),
                findSqlService.isDisplayOracleSqlIdEnabled(databaseId),
                findSqlService.getDisabledInstancesCount()
        );

        return buildOkResponse(response);
    }

    /**
     * Builds the search request shared by search, export and share.
     */
    private FindSqlSearchRequest getFindSqlSearchRequest(int databaseId, FindSqlRequestDto dto) {
        return new FindSqlSearchRequest(
                databaseId,
                dto.getOffset(),
                dto.getLimit() != -1 ? dto.getLimit() : Integer.MAX_VALUE,
                dto.getTimeRangeFrom(),
                dto.getTimeRangeTo(),
                dto.getFindSqlSearchMode(),
                dto.getSearchText(),
                new EnumMap<>(Map.of(
                        FindSqlDimension.DATABASE, dto.getDatabases(),
                        FindSqlDimension.DB_USER, dto.getDbUsers(),
                        FindSqlDimension.MACHINE, dto.getMachines(),
                        FindSqlDimension.PROGRAM, dto.getPrograms()
                )));
    }
}
