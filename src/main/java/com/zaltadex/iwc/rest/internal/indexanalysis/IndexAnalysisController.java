/*
 * Serves read-only index-analysis data for one monitored database as HTTP GET endpoints under
 * /databases/{databaseId}/ia. Each handler first calls preventUserManagerAccess with a label for
 * the action. It then resolves the MonitoredDatabase through the inherited getDatabase and asks
 * the injected IndexAnalysisDataProvider for domain objects. Those are copied field by field into
 * DTOs and wrapped by buildOkResponse. Most handlers turn ISO date parameters into the start of
 * that day in the server's default time zone before querying. The plan and other-SQL handlers also
 * reject databases whose isIndexAnalysisSupported is false.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.zaltadex.iwc.data.dates.DatesService;
import com.zaltadex.iwc.data.indexanalysis.IndexAnalysisDataProvider;
import com.zaltadex.iwc.data.indexanalysis.IndexAnalysisDataProviderImpl;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexAdvisor;
import com.zaltadex.iwc.data.indexanalysis.domain.IndexRecommendationPerDay;
import com.zaltadex.iwc.data.indexanalysis.domain.InefficientSqlOnTable;
import com.zaltadex.iwc.data.indexanalysis.domain.RecommendedIndexForSQL;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlExecutionDetails;
import com.zaltadex.iwc.data.indexanalysis.domain.SqlPlan;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.IndexAdvisorDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.IndexRecommendationPerDayDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.InefficientSqlOnTableDto;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.RecommendedIndexForSQLDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.SqlExecutionDetailsDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.SqlPlanDTO;
import com.zaltadex.iwc.rest.internal.indexanalysis.domain.TablePropertiesDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases/{databaseId}/ia")
@Api(tags = "Index Analysis Controller", description = " ")
public class IndexAnalysisController extends DatabaseRestController {

	/**
	 * Source of every index-analysis query; set once in the constructor and shared read-only by
	 * all handlers.
	 */
	private final IndexAnalysisDataProvider indexAnalysisDataProvider;

	/**
	 * Used only by getDatabaseIndexAdvice, to find the most recent tuning date when no day is
	 * requested.
	 */
	private final DatesService datesService;

	@Autowired
	public IndexAnalysisController(
			@Qualifier("indexAnalysisDataProvider") final IndexAnalysisDataProvider indexAnalysisDataProvider,
			@Qualifier("datesService") final DatesService datesService) {
		this.indexAnalysisDataProvider = indexAnalysisDataProvider;
		this.datesService = datesService;
	}

/**
 * Returns one DTO per element the provider gives for the table, copying its date and count in the
 * same order; an empty provider list gives an empty response list.
 */
@GetMapping("/{tableFqId}/days")
public ResponseEntity<RestResponse<List<IndexRecommendationPerDayDTO>>> listInefficientQueries(
        @PathVariable("databaseId") final int databaseId,
        @PathVariable("tableFqId") final long tableFqId)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get inefficient queries");
    final MonitoredDatabase database = this.getDatabase(databaseId);

    List<IndexRecommendationPerDay> indexRecommendationPerDay = indexAnalysisDataProvider.getIndexRecommendationPerDay(database, tableFqId);
    List<IndexRecommendationPerDayDTO> returnValue = indexRecommendationPerDay.stream()
            .map(ele -> new IndexRecommendationPerDayDTO(ele.getDate(), ele.getCount()))
            .collect(Collectors.toList());

    return buildOkResponse(returnValue);
}

@GetMapping("/{tableFqId}/sql-hashes")
public ResponseEntity<RestResponse<List<InefficientSqlOnTableDto>>> getInefficientSqlList(
        @PathVariable("databaseId") final int databaseId,
        @PathVariable("tableFqId") final long tableFqId,
        @RequestParam("date")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
        @ApiParam(example = "2018-10-20") final LocalDate date)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get inefficient SQLs");
    final MonitoredDatabase database = this.getDatabase(databaseId);
    // Midnight is taken in the JVM's default zone, not the caller's, so 2018-10-20 on a server at
    // +02:00 becomes 2018-10-20T00:00+02:00.
    final ZonedDateTime dateAtStartOfDay = date.atStartOfDay(ZoneId.systemDefault());

    // True only for Oracle databases whose ORACLE_DISPLAY_SQL_ID parameter is true; the &&
    // short-circuits, so the parameter is never read for other database types.
    final boolean isOracleSqlIdSupported = database.getDatabaseType() == DatabaseType.ORACLE && database.getParameter(Parameter.ORACLE_DISPLAY_SQL_ID).getBoolean();

    // The flag is passed on with the table id and day; each result row is then copied into a DTO
    // that carries both the hash and the Oracle SQL id.
    List<InefficientSqlOnTable> sqlOnTable = indexAnalysisDataProvider.getInefficientSqlsOnTable(database, tableFqId, dateAtStartOfDay, isOracleSqlIdSupported);
    List<InefficientSqlOnTableDto> list = sqlOnTable.stream()
            .map(ele ->
                    new InefficientSqlOnTableDto(
                            ele.getSqlHash(),
                            ele.getOracleSqlId(),
                            ele.getSqlName(),
                            ele.getRecommendationCount(),
                            ele.getHighIoStepCount(),
                            ele.getSqlScore())
            )
            .collect(Collectors.toList());

    return buildOkResponse(list);
}

/**
 * The literal route /index-advices is more specific than this pattern, so Spring sends that path
 * to getDatabaseIndexAdvice instead of here.
 */
@GetMapping("/{tableFqId}")
public ResponseEntity<RestResponse<TablePropertiesDTO>> getFqTableProperties(
        @Context final HttpServletRequest request,
        @PathVariable("databaseId") final int databaseId,
        @PathVariable("tableFqId") final long tableFqId)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get FQ table properties");
    final MonitoredDatabase database = this.getDatabase(databaseId);

    ObjectName objectName = indexAnalysisDataProvider.getFqTableById(database, tableFqId);
    // Database and schema names are optional on ObjectName and become null in the DTO when absent,
    // while the table name is passed as is.
    return buildOkResponse(new TablePropertiesDTO(objectName.getDatabaseName().orElse(null), objectName.getSchemaName().orElse(null), objectName.getTableName()));
}

@GetMapping("/sql-hashes/{sqlHash}")
public ResponseEntity<RestResponse<SqlExecutionDetailsDTO>> getSqlTitleDetails(
        @PathVariable("databaseId") final int databaseId,
        @PathVariable("sqlHash") final long sqlHash,
        @RequestParam("date")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
        @ApiParam(example = "2018-10-20") final LocalDate date)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get SQL title details");
    final MonitoredDatabase database = this.getDatabase(databaseId);
    final ZonedDateTime dateAtStartOfDay = date.atStartOfDay(ZoneId.systemDefault());

    // Looks up metrics by SQL hash and day only; unlike the table-scoped endpoints, no table id
    // narrows the query.
    SqlExecutionDetails executionDetails = indexAnalysisDataProvider.getSqlExecutionDetails(database, dateAtStartOfDay, sqlHash);

    // Copies four metrics unchanged: executions, reads, rows processed and wait time.
    return buildOkResponse(
            new SqlExecutionDetailsDTO(
                    executionDetails.getExecutions(),
                    executionDetails.getReads(),
                    executionDetails.getRowsProcessed(),
                    executionDetails.getWaitTime()
            )
    );
}

/**
 * The day parameter is optional; the empty default converts to a null LocalDate, which triggers
 * the fallback below.
 */
@GetMapping("/index-advices")
public ResponseEntity<RestResponse<IndexAdvisorDTO>> getDatabaseIndexAdvice(
        @PathVariable("databaseId") final int databaseId,
        @RequestParam(value = "day", required = false, defaultValue = "")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
        @ApiParam(example = "2018-10-20") final LocalDate day)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get database index advice");
    final MonitoredDatabase database = this.getDatabase(databaseId);
    LocalDate date = day;
    if (date == null) {
        // No day given: use the most recent tuning date, else the last published time slice, else now
        long tunedDataDate = datesService.getMostRecentTuningDate(database);
        // A tuning date of 0 is treated as "no tuning data", so the end time of the last published
        // time slice is used, or the current time if no slice exists.
        if (tunedDataDate == 0) {
            tunedDataDate = database.getLastPublishedTimeSlice() == null
                    ? System.currentTimeMillis()
                    : database.getLastPublishedTimeSlice().getEndTime();
        }
        // Rounding to the start of the day drops the time of day, so a fallback timestamp of 15:30
        // still selects that whole calendar day.
        date = DateTimeUtils.roundToBeginningOfDay(tunedDataDate).toLocalDate();
    }
    // The provider's static helper turns the chosen day into the ZonedDateTime used for the
    // advisor query, with the database passed in alongside it.
    final ZonedDateTime localDate = IndexAnalysisDataProviderImpl.getIndexAdvisorDate(date, database);
    final IndexAdvisor indexAdvice = indexAnalysisDataProvider.getTableIndexAdviceById(database, localDate);
    // When there is no advice for that day the response is still OK, just built without a body.
    if (indexAdvice != null) {
        return buildOkResponse(new IndexAdvisorDTO(indexAdvice));
    } else {
        return buildOkResponse();
    }
}

/**
 * startDate is inclusive and endDate exclusive, as the API parameter text states.
 */
@GetMapping("/sql-hashes/{sqlHash}/index-advices")
public ResponseEntity<RestResponse<List<IndexAdvisorDTO>>> getIndexAdvices(
        @PathVariable("databaseId") final int databaseId,
        @PathVariable("sqlHash") final long sqlHash,
        @RequestParam("startDate")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
        @ApiParam(value = "Inclusive start time of the interval.", example = "2018-10-20T09:12:00+02:00") final LocalDate startDate,
        @RequestParam("endDate")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
        @ApiParam(value = "Exclusive end time of the interval.", example = "2018-11-20T09:42:00+02:00") final LocalDate endDate)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get index advices");

    // The range is checked before the database lookup, so an invalid range fails without touching
    // the repository; the exception reports the fields as startTime and endTime.
    if (!RestParameterUtils.isDateTimeRangeValid(startDate, endDate)) {
        throw new InvalidDateTimeRangeException("startTime", startDate, "endTime", endDate);
    }

    final MonitoredDatabase database = this.getDatabase(databaseId);
    // Both ends sit at midnight in the server zone, so startDate 2018-10-20 and endDate 2018-11-20
    // cover Oct 20 up to the end of Nov 19.
    final ZonedInterval interval = new ZonedInterval(
            startDate.atStartOfDay(ZoneId.systemDefault()),
            endDate.atStartOfDay(ZoneId.systemDefault()));

    // Each IndexAdvisor is passed whole to the IndexAdvisorDTO constructor, keeping the provider's
    // order.
    List<IndexAdvisor> indexAdvisors = indexAnalysisDataProvider.getTableAdvisorDataForSql(database, interval, sqlHash);
    List<IndexAdvisorDTO> returnValue = indexAdvisors.stream()
            .map(IndexAdvisorDTO::new)
            .collect(Collectors.toList());

    return buildOkResponse(returnValue);
}

/**
 * Identifies one plan step by table, SQL hash, plan hash and stepNumber, and lists other SQLs that
 * recommend an index there, each with its impact.
 */
@GetMapping("/{tableFqId}/sql-hashes/{sqlHash}/plans/{planHash}/other-sql-recommends")
public ResponseEntity<RestResponse<List<RecommendedIndexForSQLDTO>>> getRecommendedByOtherSQLs(
        @Context final HttpServletRequest request,
        @PathVariable("databaseId") final int databaseId,
        @PathVariable("tableFqId") final long tableFqId,
        @PathVariable("sqlHash") final long sqlHash,
        @PathVariable("planHash") final long planHash,
        @RequestParam("stepNumber") final long stepNumber,
        @RequestParam("date")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
        @ApiParam(example = "2018-10-20") final LocalDate date)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get recommended by other SQLs");
    final MonitoredDatabase database = this.getDatabase(databaseId);
    // Runs after the database lookup but before any provider call, so an unsupported database
    // never reaches the query.
    this.checkIndexAnalysisSupport(database);

    // The date is passed as a plain LocalDate here, not converted to the start of day like the
    // other endpoints.
    final List<RecommendedIndexForSQL> recommendedIndexForSQLList = indexAnalysisDataProvider.getRecommendedByOtherSqls(database, tableFqId, sqlHash, planHash, stepNumber, date);
    final List<RecommendedIndexForSQLDTO> recommendedIndexForSQLDTOList = recommendedIndexForSQLList.stream()
            .map(item -> new RecommendedIndexForSQLDTO(item.getSqlHash(), item.getSqlName(), item.getOracleSqlId(), item.getImpact()))
            .collect(Collectors.toList());

    return buildOkResponse(recommendedIndexForSQLDTOList);
}

/**
 * Throws UnsupportedOperationException when the database does not support index analysis; returns
 * normally otherwise.
 */
private void checkIndexAnalysisSupport(final MonitoredDatabase monitoredDatabase) {
    if (!monitoredDatabase.isIndexAnalysisSupported()) {
        throw new UnsupportedOperationException("Index Analysis is not supported for this monitored database.");
    }
}

/**
 * Returns the plans of one SQL on one table for a day, each with its steps and index
 * recommendations.
 */
@GetMapping("/{tableFqId}/sql-hashes/{sqlHash}/plans")
public ResponseEntity<RestResponse<List<SqlPlanDTO>>> getSqlPlans(
        @Context final HttpServletRequest request,
        @PathVariable("databaseId") final int databaseId,
        @PathVariable("tableFqId") final long tableFqId,
        @PathVariable("sqlHash") final long sqlHash,
        @RequestParam("date")
        @DateTimeFormat(iso = DateTimeFormat.ISO.DATE)
        @ApiParam(example = "2018-10-20") final LocalDate date)
        throws RepositoryNotAccessibleException, RepositoryAccessException {

    this.preventUserManagerAccess("Get SQL plans");
    final MonitoredDatabase database = this.getDatabase(databaseId);
    this.checkIndexAnalysisSupport(database);
    final ZonedDateTime dateAtStartOfDay = date.atStartOfDay(ZoneId.systemDefault());

    final List<SqlPlan> sqlPlans = indexAnalysisDataProvider.getSqlPlans(database, tableFqId, sqlHash, dateAtStartOfDay);
    // Conversion of each plan, its steps, predicates and recommendations is delegated to
    // IndexAnalysisRestUtils.
    final List<SqlPlanDTO> sqlPlansDTO = sqlPlans.stream()
            .map(IndexAnalysisRestUtils::convertSqlPlanToDTO)
            .collect(Collectors.toList());

    return buildOkResponse(sqlPlansDTO);
}

}
