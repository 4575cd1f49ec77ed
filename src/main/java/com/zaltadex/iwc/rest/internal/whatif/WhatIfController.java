/*
 * Serves four REST endpoints under a monitored database's path: index recommendations for a day,
 * index details, dismissal changes and the advisor config flags. Read endpoints first block user
 * managers and resolve the database. The recommendations and details endpoints also require a
 * supported database type with index analysis before calling WhatIfService. When no day is given,
 * the date falls back to the latest tuning date, then the last published time slice, then the
 * current time. Recommendations are screened against per-database best-practice parameters, using
 * the table's existing indexes, before being wrapped for the response.
 */
package com.zaltadex.iwc.rest.internal.whatif;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.context.DemoMode;
import com.zaltadex.iwc.data.currentdefs.BestPracticesUtils;
import com.zaltadex.iwc.data.currentdefs.CurrentDefinitionsService;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.dates.DatesService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.whatif.domain.WhatIfConfigDto;
import com.zaltadex.iwc.rest.internal.whatif.domain.WhatIfIndexDetailsDto;
import com.zaltadex.iwc.rest.internal.whatif.domain.WhatIfIndexDismissalDto;
import com.zaltadex.iwc.rest.internal.whatif.domain.WhatIfRecommendationSourceDto;
import com.zaltadex.iwc.rest.internal.whatif.domain.WhatIfRecommendationsDto;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.whatif.WhatIfService;
import com.telletix.dpa.database.whatif.domain.WhatIfIndexDetail;
import com.telletix.dpa.database.whatif.domain.WhatIfRecommendation;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@DemoMode(false)
@RequestMapping(value = "/databases/{databaseId}")
@Api(tags = "WhatIf Controller", description = " ")
public class WhatIfController extends DatabaseRestController {

    /**
     * Splits a column list on commas and any whitespace around them, so "a , b,c" becomes ["a",
     * "b", "c"].
     */
    private static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");
    /**
     * Greedy and case-sensitive, it removes everything from the first "(include" to the last ")",
     * so only key columns remain; "(INCLUDE" is left untouched.
     */
    private static final Pattern INCLUDE_INDEX_PATTERN = Pattern.compile("\\(include.*\\)");

    private final WhatIfService whatIfService;
    private final DatesService datesService;
    private final SqlStatementService sqlStatementService;
    private final IgniteParameterService parameterService;
    /**
     * Used only by getRecommendations, to load a table's current indexes for the overlap check.
     */
    private final CurrentDefinitionsService currentDefinitionsService;

    @Autowired
    public WhatIfController(WhatIfService whatIfService,
                            DatesService datesService,
                            SqlStatementService sqlStatementService,
                            IgniteParameterService parameterService,
                            CurrentDefinitionsService currentDefinitionsService) {
        this.whatIfService = whatIfService;
        this.datesService = datesService;
        this.sqlStatementService = sqlStatementService;
        this.parameterService = parameterService;
        this.currentDefinitionsService = currentDefinitionsService;
    }

    /**
     * An absent or empty day arrives as a null date and is resolved by getRequestedDate; the
     * access check, database lookup and support check all run before any parameter or
     * recommendation is read.
     */
    @GetMapping(value = "/what-if")
    public ResponseEntity<RestResponse<WhatIfRecommendationsDto>> getRecommendations(
            @Context HttpServletRequest request,
            @PathVariable("databaseId") int databaseId,
            @ApiParam(example = "2022-02-22")
            @RequestParam(value = "day", required = false, defaultValue = "")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date
    ) throws RepositoryAccessException, RepositoryNotAccessibleException {
        preventUserManagerAccess("Get WhatIf indexes recommendations.");

        MonitoredDatabase database = getDatabase(databaseId);

        verifyWhatIfSupported(database);

        LocalDate requestedDate = getRequestedDate(date, database);

        // Each apply reads the current per-database value from parameterService; each is applied
        // once below, so all recommendations in this request are judged by the same settings.
        Function<Parameter, Boolean> booleanParameter = (parameter) -> parameterService.getDatabaseParameterValue(databaseId, parameter).getBoolean();
        Function<Parameter, Integer> integerParameter = (parameter) -> parameterService.getDatabaseParameterValue(databaseId, parameter).getInteger();

        boolean overrideBestPractices = booleanParameter.apply(Parameter.INDEX_ADVISORS_BEST_PRACTICES_OVERRIDE);
        boolean isOverlappingIndexesAlertEnabled = booleanParameter.apply(Parameter.BEST_PRACTICES_OVERLAPPING_INDEXES);
        int minOverlappingColumns = integerParameter.apply(Parameter.BEST_PRACTICES_NUMBER_OF_OVERLAPPING_COLUMNS);
        boolean isWideIndexesAlertEnabled = booleanParameter.apply(Parameter.BEST_PRACTICES_WIDE_INDEXES);
        int minWideIndexColumns = integerParameter.apply(Parameter.BEST_PRACTICES_NUMBER_OF_COLUMNS_IN_WIDE_INDEX);


        List<WhatIfRecommendationSourceDto> whatIfRecommendations = new ArrayList<>();
        // Keyed by fully qualified table name so each table's indexes are fetched once per
        // request; three recommendations on one table cost one getTableIndexes call.
        Map<String, List<TableIndex>> tableCache = new HashMap<>();
        for (WhatIfRecommendation recommendation : whatIfService.getRecommendations(databaseId, requestedDate)) {
            // Included columns are dropped, so the overlap and width checks count key columns
            // only.
            String[] columns = getColumnsWithoutInclude(recommendation.getColumns());
            ObjectName tableObjectName = new ObjectName(recommendation.getDatabase(), recommendation.getSchema(), recommendation.getTable(), null);

            List<TableIndex> tableIndexes = tableCache.get(tableObjectName.getFullyQualifiedTableName());
            if (tableIndexes == null) {
                // The lookup uses the request's session id, and the list is stored so later
                // recommendations on this table reuse it.
                tableIndexes = currentDefinitionsService.getTableIndexes(database, request.getRequestedSessionId(), tableObjectName);
                tableCache.put(tableObjectName.getFullyQualifiedTableName(), tableIndexes);
            }

            // Short-circuits: with the overlap alert off, the table's indexes are not scanned and
            // the flag stays false.
            boolean isOverlapped = isOverlappingIndexesAlertEnabled && isOverlappingIndexes(tableIndexes, columns, minOverlappingColumns);
            // With a minimum of 5, "a,b,c,d,e" gives 5 columns and is flagged wide, while
            // "a,b,c,d" is not.
            boolean wideIndexProposal = isWideIndexesAlertEnabled && columns.length >= minWideIndexColumns;

            // && binds tighter than ||, so a recommendation is kept when the override is on or it
            // has neither flag, and kept ones carry their flags into the DTO; with the override
            // off, an overlapped or wide one is dropped.
            if (overrideBestPractices || !isOverlapped && !wideIndexProposal) {
                whatIfRecommendations.add(WhatIfRecommendationSourceDto.fromDomain(recommendation, isOverlapped, wideIndexProposal));
            }
        }

        ZonedDateTime analysisTime = whatIfService.getRunDayStart(requestedDate);
        // The period runs from the analysis day start to the start of the next day.
        ZonedDateTime periodEnd = DateTimeUtils.roundToBeginningOfNextDay(analysisTime);
        // The month name comes from the default locale, giving text such as "February 22".
        String dateText = analysisTime.format(DateTimeFormatter.ofPattern("MMMM d"));

        WhatIfRecommendationsDto indexRecommendations = new WhatIfRecommendationsDto(dateText, analysisTime, periodEnd, whatIfRecommendations);

        return buildOkResponse(indexRecommendations);
    }

    /**
     * Needs admin rights rather than the user-manager check; it looks the database up through the
     * repository and records the repository's current user name with the change, without checking
     * the database type.
     */
    @PostMapping(value = "/what-if/dismiss")
    public ResponseEntity<RestResponse<Void>> changeIndexDismissal(
            @PathVariable("databaseId") int databaseId,
            @RequestBody WhatIfIndexDismissalDto dismissalDto
    ) throws RepositoryAccessException, RepositoryNotAccessibleException {
        validateAdminRights("Change WhatIf index dismissal.");

        whatIfService.changeIndexDismissal(
                getRepository().getDatabaseById(databaseId),
                dismissalDto.getIndexId(),
                dismissalDto.isDismissal(),
                dismissalDto.getNote(),
                getRepository().getUserName()
        );

        return buildOkResponse();
    }

    /**
     * Resolves the day the same way as getRecommendations, then gives each detail a display SQL
     * name before converting it.
     */
    @GetMapping(value = "/what-if-indexes/{indexId}")
    public ResponseEntity<RestResponse<List<WhatIfIndexDetailsDto>>> getIndexesDetails(
            @PathVariable("databaseId") int databaseId,
            @PathVariable("indexId") int indexId,
            @ApiParam(example = "2022-02-22")
            @RequestParam(value = "day", required = false, defaultValue = "")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date)
            throws RepositoryAccessException, RepositoryNotAccessibleException {

        preventUserManagerAccess("Get WhatIf indexes details.");
        MonitoredDatabase database = getDatabase(databaseId);

        verifyWhatIfSupported(database);

        List<WhatIfIndexDetail> indexDetails = whatIfService.getIndexDetails(databaseId, indexId, getRequestedDate(date, database));

        List<WhatIfIndexDetailsDto> indexDetailsDto = indexDetails.stream()
                .peek(indexDetail -> {
                    // peek sets the name on the domain object itself before map converts it; the
                    // hash is passed as a string together with the database's display SQL id
                    // setting.
                    indexDetail.setSqlName(sqlStatementService.getSQLName(database,
                            String.valueOf(indexDetail.getSqlHash()),
                            database.getDisplaySqlId()));
                })
                .map(WhatIfIndexDetailsDto::fromDomain)
                .collect(Collectors.toList());

        return buildOkResponse(indexDetailsDto);
    }

    /**
     * Reads the two enable flags for the database; no type or index-analysis check is made, so it
     * answers for any database that getDatabase returns.
     */
    @GetMapping(value = "/what-if/config")
    public ResponseEntity<RestResponse<WhatIfConfigDto>> getConfig(@PathVariable("databaseId") int databaseId)
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        preventUserManagerAccess("Get WhatIf config.");

        getDatabase(databaseId);

        return buildOkResponse(
                new WhatIfConfigDto(
                        parameterService.getDatabaseParameterValue(databaseId, Parameter.INDEX_ADVISORS_ENABLED).getBoolean(),
                        parameterService.getDatabaseParameterValue(databaseId, Parameter.INDEX_ANALYSIS_ENABLED).getBoolean()
                )
        );
    }

    /**
     * Both conditions must hold: the type is one of the six listed and index analysis is
     * supported; otherwise an UnsupportedOperationException names which check failed.
     */
    private void verifyWhatIfSupported(MonitoredDatabase database) {
        switch (database.getDatabaseType()) {
            case ORACLE:
            case SQLSERVER:
            case AZURESQLDB:
            case AZURESQLMI:
            case POSTGRESQL:
            case MYSQL:
                break;
            default:
                throw new UnsupportedOperationException("WhatIf analysis is not supported for this monitored database.");
        }

        if (!database.isIndexAnalysisSupported()) {
            throw new UnsupportedOperationException("Index Analysis is not supported for this monitored database.");
        }
    }

    /**
     * An explicit date is returned as is. Otherwise a tuning date of 0 counts as none, and the
     * fallback is the last published time slice's end, or the current time when there is no slice;
     * the chosen millis are rounded to the start of that day.
     */
    private LocalDate getRequestedDate(LocalDate date, MonitoredDatabase database) {
        if (date == null) {
            long dateMillis = datesService.getMostRecentTuningDate(database);
            if (dateMillis == 0) {
                dateMillis = database.getLastPublishedTimeSlice() == null
                        ? System.currentTimeMillis()
                        : database.getLastPublishedTimeSlice().getEndTime();
            }
            return DateTimeUtils.roundToBeginningOfDay(dateMillis).toLocalDate();
        } else {
            return date;
        }
    }

    /**
     * The result is true when any existing index shares at least the minimum number of columns.
     * An empty list is never overlapping.
     */
    private boolean isOverlappingIndexes(List<TableIndex> indexes, String[] proposedIndexColumns, int minOverlappingColumns) {
        // anyMatch stops at the first index that reaches the minimum.
        return indexes.stream().anyMatch(index -> BestPracticesUtils.countOverlappingColumns(index, proposedIndexColumns) >= minOverlappingColumns);
    }

    /**
     * Null input throws NullPointerException at trim. For example, "a,b(include c,d)" becomes
     * "a,b" and then ["a", "b"]; an empty string yields one empty element, so it counts as one
     * column.
     */
    private static String[] getColumnsWithoutInclude(String wideColumns) {
        wideColumns = INCLUDE_INDEX_PATTERN.matcher(wideColumns.trim()).replaceAll("");

        return COMMA_SPLIT_PATTERN.split(wideColumns);
    }
}
