/*
 * Exposes admin-only POST endpoints that each run one kind of repository data cleanup for a single
 * database id taken from the URL path. Every handler follows the same order: check admin rights,
 * confirm the database exists, resolve the cleaner that matches the repository's database type,
 * call one clean method, and wrap the result in an OK response. Most handlers return the Integer
 * the cleaner gives back. The full database cleaner and the find SQL index cleaner return an empty
 * body. An unknown id never reaches a cleaner and instead raises a DpaException carrying
 * DATABASE_NOT_FOUND and HttpStatus.NOT_FOUND. The only state is the injected delegating service,
 * which all handlers share and only read.
 */
package com.zaltadex.iwc.rest.external.cleaners;

import com.zaltadex.idc.repo.cleaner.RepositoryCleanerService;
import com.zaltadex.idc.repo.cleaner.impl.RepositoryCleanerDelegatingService;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST methods for cleaners data in the repository
 */

@RestController
@RequestMapping("/cleaners")
@Api(tags = "Cleaners for DPA repository data", description = "Remove various types of older DPA repository data for a selected DB instance", authorizations = @Authorization(value = "Bearer"))
public class CleanersController extends DatabaseRestController {
    
    /**
     * Shared by every handler and read only through resolveRepositoryCleaner. It holds the
     * delegating service rather than one concrete cleaner, because the right cleaner depends on
     * the repository's database type, which is read per request.
     */
    private RepositoryCleanerDelegatingService repositoryCleanerDelegatingService;


    @Autowired
    public void AbstractCleanerService(RepositoryCleanerDelegatingService repositoryCleanerDelegatingService) {
        // This is the only write to the field, so after injection every request sees the same
        // delegating service instance.
        this.repositoryCleanerDelegatingService = repositoryCleanerDelegatingService;
    }

    /**
     * Run database cleaner
     *
     * @param databaseId - database id
     * @return empty OK response
     */
    @PostMapping(value = "/clean-database/{databaseId}")
    @ApiResponses({
            // These annotations only feed the Swagger description of the endpoint and do not
            // change behaviour. The 404 entry mirrors the HttpStatus.NOT_FOUND passed to the
            // DpaException in the else branch.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run database cleaner.")
    public ResponseEntity<RestResponse<Void>> runDatabaseCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                  @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check runs before the existence lookup, so the repository is only queried for
        // this id once the check has passed. The string names the attempted action for that check.
        validateAdminRights("clean database");
        // The existence check guards the cleaner call, so an id with no database never reaches
        // resolveRepositoryCleaner or any clean method.
        if (databaseExists(databaseId)) {
            // cleanDatabase is called for its effect only; nothing from it is put in the response,
            // which is why this endpoint is typed RestResponse<Void>.
            resolveRepositoryCleaner().cleanDatabase(databaseId);
            // The no-argument buildOkResponse form matches the Void payload type of this handler.
            return buildOkResponse();
        } else {
            // The message embeds the requested id; for databaseId 42 it reads "Database with id 42
            // does not exist." Code, severity and status travel with the exception, so the same
            // three values appear in every handler's else branch.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run Refresh data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-refresh-data/{databaseId}")
    @ApiResponses({
            // Same two documented outcomes as the full database cleaner. Here, though, a 200 body
            // carries the Integer count returned by the cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run refresh data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runRefreshDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                        @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The action text differs per endpoint, while the check itself and its position before the
        // existence test stay the same in all handlers.
        validateAdminRights("clean refresh data from database");
        // The cleaner is only resolved once this returns true; otherwise control goes straight to
        // the not-found exception.
        if (databaseExists(databaseId)) {
            // The cleaner's return value becomes the response payload unchanged, so a result of
            // 120 is sent back as 120.
            return buildOkResponse(resolveRepositoryCleaner().cleanRefreshData(databaseId));
        } else {
            // Raised instead of returning an empty response, so callers can tell a missing
            // database apart from a run that cleaned nothing.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run IO Performance  data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-io-performance-data/{databaseId}")
    @ApiResponses({
            // Documents the same 200 and 404 outcomes. The 200 body holds the count from the IO
            // performance cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run IO performance data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runIOPerformanceDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                              @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // Checked first, with text naming IO performance data, before any repository lookup for
        // this id.
        validateAdminRights("clean IO performance data from database");
        // Existence gates the cleaner call in the same way as in the other handlers.
        if (databaseExists(databaseId)) {
            // Resolves the type-specific cleaner for this request, runs its IO performance
            // cleanup, and returns the resulting Integer as the payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanIOPerformanceData(databaseId));
        } else {
            // The same not-found path as the other endpoints, with the id embedded in the message
            // text.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run orphaned stats data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-orphaned-stats-data/{databaseId}")
    @ApiResponses({
            // Swagger documentation only; the 404 line corresponds to the exception thrown below.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run orphaned stats data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runOrphanedStatsDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                              @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check text for orphaned stats data; it runs before the existence test.
        validateAdminRights("clean orphaned stats data from database");
        // Guards the cleaner call against ids with no database.
        if (databaseExists(databaseId)) {
            // Returns the count from cleanOrphanedStatsData as the payload of an OK response.
            return buildOkResponse(resolveRepositoryCleaner().cleanOrphanedStatsData(databaseId));
        } else {
            // Thrown for an unknown id with DATABASE_NOT_FOUND and NOT_FOUND, matching the
            // documented 404.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run SQl map cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-sql-map-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the SQL map cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run sql map data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runSqlMapDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                       @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // Names SQL map data in the rights check, which runs before any lookup.
        validateAdminRights("clean SQL map data from database");
        // The cleaner is resolved only inside this branch, so a missing database never triggers
        // the type lookup.
        if (databaseExists(databaseId)) {
            // The Integer from cleanSQLMapData is passed straight through as the response payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanSQLMapData(databaseId));
        } else {
            // The not-found path, identical to the other handlers apart from the request it
            // serves.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run SQL Text cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-sql-text-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the SQL text cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run sql text data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runSQLTextDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                        @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for SQL text cleanup runs first.
        validateAdminRights("clean sql text data from database");
        // The existence test decides between running the cleaner and throwing.
        if (databaseExists(databaseId)) {
            // Returns whatever count cleanSQLTextData reports, wrapped in an OK response.
            return buildOkResponse(resolveRepositoryCleaner().cleanSQLTextData(databaseId));
        } else {
            // An unknown id ends here; no cleaner is resolved or run for it.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run metrics data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-metrics-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the metrics cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run metric data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runMetricsDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                        @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for metrics cleanup, done before the existence test.
        validateAdminRights("clean metrics data from database");
        // Only an existing database id proceeds to the cleaner.
        if (databaseExists(databaseId)) {
            // The count from cleanMetricsData becomes the Integer payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanMetricsData(databaseId));
        } else {
            // Same not-found exception as the other endpoints, with the requested id in its
            // message.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run trending data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-trending-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the trending cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run trending data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runTrendingDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                         @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for trending data cleanup comes first.
        validateAdminRights("clean trending data from database");
        // Gates the trending cleaner call on the database existing.
        if (databaseExists(databaseId)) {
            // Resolves the cleaner for the current repository type and returns its trending
            // cleanup count.
            return buildOkResponse(resolveRepositoryCleaner().cleanTrendingData(databaseId));
        } else {
            // Raised for a missing database, so no trending data is touched.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run detailed data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-detail-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the detail data cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run detail data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runDetailDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                       @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for detailed data cleanup, before the existence test.
        validateAdminRights("clean detailed data from database");
        // Only existing ids reach the detail data cleaner.
        if (databaseExists(databaseId)) {
            // The count from cleanDetailData is returned as the payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanDetailData(databaseId));
        } else {
            // The not-found path for the detail data endpoint.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run SQl plan data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-sql-plan-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the SQL plan cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run SQl plan data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runPlanSqlCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                    @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The action text refers to the plan table, which is what cleanSQLPlanData works on below.
        validateAdminRights("clean unused data from plan table");
        // Ensures the id exists before the plan cleaner is resolved.
        if (databaseExists(databaseId)) {
            // Returns the number reported by cleanSQLPlanData as the Integer payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanSQLPlanData(databaseId));
        } else {
            // Thrown for unknown ids, matching the documented 404.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run event data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-event-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the event data cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run event data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runEventDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                      @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for event data cleanup, before any lookup for this id.
        validateAdminRights("clean unused event  data from database");
        // Existence gates the call to cleanEventData.
        if (databaseExists(databaseId)) {
            // The event cleaner's count is sent back unchanged.
            return buildOkResponse(resolveRepositoryCleaner().cleanEventData(databaseId));
        } else {
            // The not-found path for the event data endpoint.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run alertable event data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-alertable-event-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the alertable event cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run alertable event data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runAlertableEventDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                               @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for alertable event cleanup comes first.
        validateAdminRights("clean unused alertable event data from database");
        // Only existing ids proceed to cleanAlertableEventData.
        if (databaseExists(databaseId)) {
            // Returns the alertable event cleanup count as the payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanAlertableEventData(databaseId));
        } else {
            // An unknown id raises this instead of running the cleaner.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run index analysis data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-index-analysis-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the index analysis cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run index analysis data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runIndexAnalysisDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                              @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for index analysis cleanup, run before the existence test.
        validateAdminRights("clean index analysis data from database");
        // Guards the index analysis cleaner against missing databases.
        if (databaseExists(databaseId)) {
            // The count from cleanIndexAnalysisData is wrapped in an OK response.
            return buildOkResponse(resolveRepositoryCleaner().cleanIndexAnalysisData(databaseId));
        } else {
            // The not-found path for the index analysis endpoint.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run deadlock data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-deadlock-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the deadlock cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run deadlock data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runDeadlockDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                         @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for deadlock cleanup comes first.
        validateAdminRights("clean Deadlock data from database");
        // The existence test decides whether cleanDeadlockData runs.
        if (databaseExists(databaseId)) {
            // Returns the deadlock cleanup count unchanged as the payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanDeadlockData(databaseId));
        } else {
            // Raised for an unknown id; no deadlock data is touched.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run anomaly prediction  data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-anomaly-prediction-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes for the anomaly prediction cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run anomaly prediction data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runAnomalyPredictionDataCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                                  @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for anomaly prediction cleanup, before any lookup.
        validateAdminRights("clean Anomaly Prediction data from database");
        // Only existing ids reach cleanAnomalyPredictionData.
        if (databaseExists(databaseId)) {
            // The count from the anomaly prediction cleaner becomes the Integer payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanAnomalyPredictionData(databaseId));
        } else {
            // The not-found path for the anomaly prediction endpoint.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run clean find SQL index cleaner
     *
     * @param databaseId - database id
     * @return empty OK response
     */
    @PostMapping(value = "/clean-find-sql-index/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes. Unlike most endpoints here, this one has no
            // count in its body.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run clean find SQL index cleaner.")
    public ResponseEntity<RestResponse<Void>> runFindSqlIndexCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                                      @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check for the find SQL cleanup runs before the existence test.
        validateAdminRights("clean find sql data from database");
        // Existence gates the index cleanup in the same way as in every other handler.
        if (databaseExists(databaseId)) {
            // As with cleanDatabase, no result is used here, so the handler is typed
            // RestResponse<Void>.
            resolveRepositoryCleaner().cleanFindSqlIndex(databaseId);
            // Empty OK response, built with the no-argument form to match the Void payload.
            return buildOkResponse();
        } else {
            // The not-found path for the find SQL index endpoint.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Run con sql share data cleaner
     *
     * @param databaseId - database id
     * @return count of cleaned records
     */
    @PostMapping(value = "/clean-con-find-sql-share-data/{databaseId}")
    @ApiResponses({
            // Documents the 200 and 404 outcomes. The 200 body carries the count from the shared
            // data cleaner.
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Database not exists")
    })
    @ApiOperation(value = "Run con find SQL share data cleaner.")
    public ResponseEntity<RestResponse<Integer>> runConFindSqlShareCleaner(@ApiParam(value = "The ID of the database.", required = true)
                                                      @PathVariable("databaseId") int databaseId) throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The rights check text refers to the Con table, which is what cleanConFindSqlShareData
        // works on below.
        validateAdminRights("clean shared data from Con table");
        // Only an existing database id leads to the shared data cleanup.
        if (databaseExists(databaseId)) {
            // Returns the count from cleanConFindSqlShareData as the payload.
            return buildOkResponse(resolveRepositoryCleaner().cleanConFindSqlShareData(databaseId));
        } else {
            // The last instance of the shared not-found path, with the id embedded in the message.
            throw new DpaException(ExceptionCode.DATABASE_NOT_FOUND, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Database with id " + databaseId + " does not exist.");
        }
    }

    /**
     * Resolves a cleaner on every call instead of caching one, so each request uses the cleaner
     * registered for the repository's current database type. This method declares both checked
     * exceptions, which is one reason every handler declares them too.
     */
    private RepositoryCleanerService resolveRepositoryCleaner() throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The database type read from getRepository() is the key into the delegating service's
        // target map, and the service returned for that key is the one every handler calls its
        // clean method on.
        return repositoryCleanerDelegatingService.getRepositoryCleanerServiceFromTargetMap(getRepository().getDatabaseType());
    }
}
