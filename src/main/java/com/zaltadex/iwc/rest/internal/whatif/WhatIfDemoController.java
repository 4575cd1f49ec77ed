/*
 * Serves the same four database-scoped endpoints as WhatIfController, as the bean marked
 * @DemoMode. Recommendations pass through without being screened against table definitions, and
 * every recommendation is returned with its overlap and wide flags false. Details, dismissal,
 * config, date resolution and the database-type gate follow the same steps as the non-demo
 * controller. The recommendations endpoint logs its start, each table it processes and its
 * completion.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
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
@DemoMode
@RequestMapping(value = "/databases/{databaseId}")
@Api(tags = "WhatIf Controller", description = " ")
public class WhatIfDemoController extends DatabaseRestController {

    /**
     * The separator is a comma with any surrounding whitespace, so "x ,y" splits to ["x", "y"].
     */
    private static final Pattern COMMA_SPLIT_PATTERN = Pattern.compile("\\s*,\\s*");
    /**
     * Removes the span from the first lowercase "(include" to the last closing parenthesis,
     * because .* is greedy.
     */
    private static final Pattern INCLUDE_INDEX_PATTERN = Pattern.compile("\\(include.*\\)");
    /**
     * Shared by all requests: info marks the start and end of getRecommendations, and debug traces
     * each table and the run date.
     */
    private static final Logger logger = LoggerFactory.getLogger(WhatIfDemoController.class);

    private final WhatIfService whatIfService;
    private final DatesService datesService;
    private final SqlStatementService sqlStatementService;
    private final IgniteParameterService parameterService;
    private final CurrentDefinitionsService currentDefinitionsService;

    @Autowired
    public WhatIfDemoController(WhatIfService whatIfService,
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
     * The info log runs before the access check, so requests that are later rejected are still
     * logged; an absent or empty day reaches getRequestedDate as null.
     */
    @GetMapping(value = "/what-if")
    public ResponseEntity<RestResponse<WhatIfRecommendationsDto>> getRecommendations(
            @Context HttpServletRequest request,
            @PathVariable("databaseId") int databaseId,
            @ApiParam(example = "2022-02-22")
            @RequestParam(value = "day", required = false, defaultValue = "")
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate date
    ) throws RepositoryAccessException, RepositoryNotAccessibleException {

        logger.info("Get Recommendations request received for database ID: {}", databaseId);
        preventUserManagerAccess("Get WhatIf indexes recommendations.");

        MonitoredDatabase database = getDatabase(databaseId);
        // Unsupported database types, or databases without index analysis, stop here with
        // UnsupportedOperationException before any parameters are read.
        verifyWhatIfSupported(database);

        LocalDate requestedDate = getRequestedDate(date, database);

        // Each lookup goes to parameterService for this database id, and the five values below are
        // read once per request.
        Function<Parameter, Boolean> booleanParameter = (parameter) -> parameterService.getDatabaseParameterValue(databaseId, parameter).getBoolean();
        Function<Parameter, Integer> integerParameter = (parameter) -> parameterService.getDatabaseParameterValue(databaseId, parameter).getInteger();

        boolean overrideBestPractices = booleanParameter.apply(Parameter.INDEX_ADVISORS_BEST_PRACTICES_OVERRIDE);
        boolean isOverlappingIndexesAlertEnabled = booleanParameter.apply(Parameter.BEST_PRACTICES_OVERLAPPING_INDEXES);
        int minOverlappingColumns = integerParameter.apply(Parameter.BEST_PRACTICES_NUMBER_OF_OVERLAPPING_COLUMNS);
        boolean isWideIndexesAlertEnabled = booleanParameter.apply(Parameter.BEST_PRACTICES_WIDE_INDEXES);
        int minWideIndexColumns = integerParameter.apply(Parameter.BEST_PRACTICES_NUMBER_OF_COLUMNS_IN_WIDE_INDEX);


        List<WhatIfRecommendationSourceDto> whatIfRecommendations = new ArrayList<>();
        Map<String, List<TableIndex>> tableCache = new HashMap<>();
        for (WhatIfRecommendation recommendation : whatIfService.getRecommendations(databaseId, requestedDate)) {
            String[] columns = getColumnsWithoutInclude(recommendation.getColumns());
            ObjectName tableObjectName = new ObjectName(recommendation.getDatabase(), recommendation.getSchema(), recommendation.getTable(), null);

            List<TableIndex> tableIndexes = tableCache.get(tableObjectName.getFullyQualifiedTableName());

            // Table definitions are not checked here, so no recommendation is flagged
            boolean isOverlapped = false;
            boolean wideIndexProposal = false;
            logger.debug("Processing recommendation for table: {}", tableObjectName.getFullyQualifiedTableName());

            // With both flags false the condition is true whatever the override, so each
            // recommendation is added, in the order the service returns them.
            if (overrideBestPractices || (!isOverlapped && !wideIndexProposal)) {
                whatIfRecommendations.add(WhatIfRecommendationSourceDto.fromDomain(recommendation, isOverlapped, wideIndexProposal));
            }
        }


        // analysisTime is the service's run day start for the resolved date, and periodEnd is the
        // start of the following day, so the period spans one day.
        ZonedDateTime analysisTime = whatIfService.getRunDayStart(requestedDate);
        ZonedDateTime periodEnd = DateTimeUtils.roundToBeginningOfNextDay(analysisTime);
        // Formats with the default locale's month name, for example "February 22"; this is also
        // the text the debug log shows.
        String dateText = analysisTime.format(DateTimeFormatter.ofPattern("MMMM d"));

        WhatIfRecommendationsDto indexRecommendations = new WhatIfRecommendationsDto(dateText, analysisTime, periodEnd, whatIfRecommendations);
        logger.debug("Analysis run time: {}", dateText);
        logger.info("Get Recommendations request processed successfully for database ID: {}", databaseId);
        return buildOkResponse(indexRecommendations);
    }

    @PostMapping(value = "/what-if/dismiss")
    public ResponseEntity<RestResponse<Void>> changeIndexDismissal(
            @PathVariable("databaseId") int databaseId,
            @RequestBody WhatIfIndexDismissalDto dismissalDto
    ) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // Admin rights are checked instead of the user-manager check; the database comes straight
        // from the repository with no type check, and the repository's current user name is stored
        // with the change.
        validateAdminRights("Change WhatIf index dismissal.");

        // The request's isDismissal value, note and index id are passed through.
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
     * The day resolves as it does for recommendations: an explicit date, else the latest tuning
     * date, the slice end or now.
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

        // Each detail's SQL name is set on the domain object in peek, which runs for every element
        // because collect consumes the whole stream; the detail is then mapped to its DTO.
        List<WhatIfIndexDetailsDto> indexDetailsDto = indexDetails.stream()
                .peek(indexDetail -> {
                    indexDetail.setSqlName(sqlStatementService.getSQLName(database,
                            String.valueOf(indexDetail.getSqlHash()),
                            database.getDisplaySqlId()));
                })
                .map(WhatIfIndexDetailsDto::fromDomain)
                .collect(Collectors.toList());

        return buildOkResponse(indexDetailsDto);
    }

    /**
     * Returns the advisors-enabled and analysis-enabled flags for the database; the type gate is
     * not applied here, so any database that getDatabase returns gets an answer.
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
     * Allows exactly six database types; anything else, and any allowed type without index
     * analysis support, is rejected with an UnsupportedOperationException whose message tells the
     * two cases apart. A null type fails at the switch with NullPointerException.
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
     * A given date wins. For a null date, a tuning date of 0 means none, so the last published
     * slice's end time is used, or the current time when no slice exists; a tuning date of 0 with
     * no slice gives the start of the current day as DateTimeUtils rounds it.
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
     * True only when the table has at least two indexes and one of them shares the minimum number
     * of proposed columns; a table with a single index is never overlapping, whatever its columns.
     */
    private boolean isOverlappingIndexes(List<TableIndex> indexes, String[] proposedIndexColumns, int minOverlappingColumns) {
        return indexes.size() > 1 && indexes.stream().anyMatch(index -> BestPracticesUtils.countOverlappingColumns(index, proposedIndexColumns) >= minOverlappingColumns);
    }

    /**
     * Trims, strips the include part, then splits, so "a,b(include c)" gives ["a", "b"]; null
     * input fails at trim with NullPointerException, and an empty string gives a single empty
     * element.
     */
    private static String[] getColumnsWithoutInclude(String wideColumns) {
        wideColumns = INCLUDE_INDEX_PATTERN.matcher(wideColumns.trim()).replaceAll("");

        return COMMA_SPLIT_PATTERN.split(wideColumns);
    }
}
