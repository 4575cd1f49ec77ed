/*
 * Serves the read-only database endpoints under /databases: a list of database info, one
 * database's info, and one database's super-tab data. Each handler first calls
 * preventUserManagerAccess and then takes the repository from the inherited getRepository. The
 * info handlers read the repository's administrator flag once and pass it, with the caller's
 * include set, to DatabaseInfoUtils for each database. The super-tab handler passes the pmCode and
 * the metric service instead. Every result is wrapped by buildOkResponse.
 */
package com.zaltadex.iwc.rest.internal.databases;

import com.zaltadex.iwc.metrics.service.MetricDataProviderService;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.databases.domain.DatabaseInfoDTO;
import com.zaltadex.iwc.rest.internal.databases.domain.DatabaseSuperTabDTO;
import com.zaltadex.iwc.services.SqlStatementService;

import io.swagger.annotations.Api;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/databases")
@Api(tags = "Databases Controller", description = " ")
public class DatabasesController extends DatabaseRestController {

    /**
     * Used only by the super-tab endpoint, which passes it through to DatabaseInfoUtils.
     */
    private final MetricDataProviderService metricDataProviderService;
    /**
     * Passed to DatabaseInfoUtils by both info endpoints when each database's DTO is built.
     */
    private final SqlStatementService sqlStatementService;

    @Autowired
    public DatabasesController(final MetricDataProviderService metricDataProviderService, final SqlStatementService sqlStatementService) {
        this.metricDataProviderService = metricDataProviderService;
        this.sqlStatementService = sqlStatementService;
    }

    /**
     * Gets information for the databases on the server, optionally filtered by ids.
     *
     * @return databases info
     */
    @GetMapping
    public ResponseEntity<RestResponse<List<DatabaseInfoDTO>>> getDatabasesInfo(
            @RequestParam(value = "ids", required = false, defaultValue = "") Set<Integer> ids,
            @RequestParam(value = "include", required = false, defaultValue = "") Set<String> include
    ) throws RepositoryNotAccessibleException, RepositoryAccessException {

        // The guard runs before getRepository, so a rejected caller causes no repository access.
        preventUserManagerAccess("Get database info");
        Repository repository = getRepository();
        // Read once per request rather than once per database, and then shared by every DTO built
        // in the stream below.
        boolean isRepositoryAdministrator = repository.getIsRepositoryAdministrator();
        // With the default empty ids every database passes the filter; with ids={3,7} only
        // databases 3 and 7 are kept, in the order getDatabases returns them. Requested ids that
        // match no database are left out without an error.
        return buildOkResponse(
                Arrays.stream(repository.getDatabases())
                        .filter(database -> ids.contains(database.getId()) || ids.isEmpty())
                        .map(database -> DatabaseInfoUtils.getDatabaseInfo(database, sqlStatementService, isRepositoryAdministrator, include))
                        .collect(Collectors.toList())
        );
    }


    /**
     * Gets database info.
     *
     * @param databaseId database id
     * @return database info
     */
    @GetMapping("/{databaseId}")
    public ResponseEntity<RestResponse<DatabaseInfoDTO>> getDatabaseInfo(@PathVariable("databaseId") int databaseId,
            @RequestParam(value = "include", required = false, defaultValue = "") Set<String> include) throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get database info");
        Repository repository = getRepository();
        boolean isRepositoryAdministrator = repository.getIsRepositoryAdministrator();
        // Both the include set and the administrator flag are passed on unchanged, so a single
        // database is built the same way as one entry of the list endpoint.
        return buildOkResponse(DatabaseInfoUtils.getDatabaseInfo(repository.getDatabaseById(databaseId), sqlStatementService, isRepositoryAdministrator, include));
    }

    /**
     * When pmCode is absent it defaults to "P". It is passed to DatabaseInfoUtils as given.
     */
    @GetMapping("/{databaseId}/super-tab")
    public ResponseEntity<RestResponse<DatabaseSuperTabDTO>> getDatabaseSuperTab(
            @PathVariable("databaseId") int databaseId,
            @RequestParam(value = "pmCode", required = false, defaultValue = "P") String pmCode
    ) throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get database super tabs");
        // Unlike the info endpoints, this one reads no administrator flag and passes no include
        // set.
        return buildOkResponse(DatabaseInfoUtils.getDatabaseSuperTabInfo(getRepository().getDatabaseById(databaseId), pmCode, metricDataProviderService));
    }

}
