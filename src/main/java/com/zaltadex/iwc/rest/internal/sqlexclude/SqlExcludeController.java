/*
 * Serves REST endpoints under /databases that list, query and toggle which SQL statements,
 * identified by hash, are excluded from trend charts for each monitored database. Every handler
 * first calls preventUserManagerAccess from the base controller. It then resolves databases
 * through getDatabases or getDatabase and hands the work to ExcludeSqlService. The listing
 * endpoint also enriches each excluded hash with name and text from SqlStatementService. It adds
 * an Oracle SQL ID only where a per-database parameter from IgniteParameterService asks for it.
 * Re-inclusion in bulk is all-or-nothing: it checks the rights for every requested database before
 * it changes anything.
 */
package com.zaltadex.iwc.rest.internal.sqlexclude;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.InsufficientDatabasePrivilegesException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.sqlexclude.domain.DatabaseExcludedSqlsDTO;
import com.zaltadex.iwc.rest.internal.sqlexclude.domain.ExcludedSqlDTO;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLProperties;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludeSqlService;
import com.zaltadex.iwc.sqlstatement.exclude.ExcludedSqlStatement;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases")
@Api(tags = "SQL Exclude Controller", description = " ")
public class SqlExcludeController extends DatabaseRestController {

    /**
     * The three collaborators are injected once through the constructor and never reassigned.
     */
    private final ExcludeSqlService excludeSqlService;
    private final SqlStatementService sqlStmtService;
    private final IgniteParameterService igniteParameterService;

    @Autowired
    public SqlExcludeController(ExcludeSqlService excludeSqlService,
                                SqlStatementService sqlStatementService,
                                IgniteParameterService igniteParameterService) {
        this.igniteParameterService = igniteParameterService;
        this.excludeSqlService = excludeSqlService;
        this.sqlStmtService = sqlStatementService;
    }

    @GetMapping(path = "/excluded-sqls")
    public ResponseEntity<RestResponse<List<DatabaseExcludedSqlsDTO>>> getExcludedSqls() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The guard runs before any repository read, so a blocked caller triggers no database
        // queries.
        preventUserManagerAccess("Get excluded SQLs");

        // List that will contain data that form response
        List<DatabaseExcludedSqlsDTO> databaseExcludedSqlsDTOS = new ArrayList<>();

        // Map of database: number of excluded SQLs
        Map<MonitoredDatabase, Integer> monitoredDatabasesWithNumberOfExcludedSqlsMap = excludeSqlService.getNumbersOfExcludedSqlsFromTrendCharts(getDatabases());

        // Drops databases with zero exclusions and those the user cannot manage, so only the
        // remaining keys produce a DTO. For example, counts {A:3, B:0} yield a DTO for A alone,
        // and only if the user can manage monitoring on A.
        monitoredDatabasesWithNumberOfExcludedSqlsMap.entrySet().removeIf(monitoredDatabaseIntegerEntry -> monitoredDatabaseIntegerEntry.getValue() == 0 || !monitoredDatabaseIntegerEntry.getKey().getUserCanManageMonitoring());

        // For each db in map
        for (MonitoredDatabase monitoredDatabase : monitoredDatabasesWithNumberOfExcludedSqlsMap.keySet()) {

            // Fill db details for DTO
            DatabaseExcludedSqlsDTO databaseExcludedSqlsDTO = new DatabaseExcludedSqlsDTO(monitoredDatabase.getId().intValue(),
                    monitoredDatabase.getName(), monitoredDatabase.getDatabaseType().getDisplayName());

            //Get flag defining whether to show Oracle SQL ID
            final boolean showOracleSqlId =
                    monitoredDatabase.getDatabaseType() == DatabaseType.ORACLE
                            && igniteParameterService.getDatabaseParameterValue(monitoredDatabase.getId(), Parameter.ORACLE_DISPLAY_SQL_ID)
                            .getBoolean();

            // Get excluded SQLs for db
            Set<ExcludedSqlStatement> excludedSqlStatements = excludeSqlService.getSqlsExcludedFromTrendCharts(monitoredDatabase);
            // Builds one ExcludedSqlDTO per excluded hash, in the iteration order of the returned
            // Set.
            for (ExcludedSqlStatement excludedSqlStatement : excludedSqlStatements) {
                // Properties are looked up by the hash rendered as a decimal string. Their name
                // and formatted SQL text fill the DTO.
                SQLProperties sqlProperties = sqlStmtService.getSQLProperties(monitoredDatabase, Long.toString(excludedSqlStatement.getSqlhash()));

                // A missing exclusion date stays null. Otherwise the date is converted to a zoned
                // date-time and rendered as an ISO-8601 string with an offset.
                String exclusionDate = Optional.ofNullable(excludedSqlStatement.getExclusionDate())
                        .map(date -> DateTimeUtils.zdtFromDate(date).toOffsetDateTime().toString()).orElse(null);

                // Add excluded SQL information to DTO
                databaseExcludedSqlsDTO.addExcludedSql(new ExcludedSqlDTO(excludedSqlStatement.getSqlhash(), showOracleSqlId ? sqlProperties.getOracleSqlId() : null, sqlProperties.getName(),
                        sqlProperties.getSQLText().getFormattedText(), exclusionDate));
            }
            // The database entry is added only after all of its SQLs have been attached.
            databaseExcludedSqlsDTOS.add(databaseExcludedSqlsDTO);
        }
        // If no database passes the filter, the response carries an empty list.
        return buildOkResponse(databaseExcludedSqlsDTOS);
    }

    /**
     * The body maps database IDs to sets of SQL hashes. An empty map passes the access check and
     * changes nothing.
     */
    @PostMapping(path = "/reinclude-sqls")
    public ResponseEntity<RestResponse<Void>> reincludeSqls(@ApiParam(value = "Map of database IDs with set of SQL hashes to re-include")
                                                            @RequestBody Map<Integer, Set<Long>> databaseIdSqlHashesMap)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Re-include SQLs");

        // These are the IDs of the databases on which the caller may manage monitoring.
        Set<Integer> usersDbs = getDatabases().stream()
                .filter(MonitoredDatabase::getUserCanManageMonitoring)
                .map(MonitoredDatabase::getId)
                .collect(Collectors.toSet());
        // Collects every requested ID outside that set into one string, which stays empty when
        // every ID is permitted.
        String inaccessibleDbs =
                databaseIdSqlHashesMap.keySet().stream()
                        .filter(dbId -> !usersDbs.contains(dbId))
                        .map(Object::toString)
                        .collect(Collectors.joining(""));

        // Proceeds only when no requested ID is out of reach. A single forbidden ID rejects the
        // whole request before any hash is re-included.
        if (!StringUtils.isNotEmpty(inaccessibleDbs)) {
            for (Map.Entry<Integer,Set<Long>> entry: databaseIdSqlHashesMap.entrySet()) {
                Integer databaseId = entry.getKey();
                MonitoredDatabase database = getDatabase(databaseId);
                Set<Long> sqlHashes = entry.getValue();
                for (long sqlHash: sqlHashes) {
                    // Each hash is re-included with its own call. Because the input is a Set, no
                    // hash repeats within one database.
                    excludeSqlService.reincludeSqlIntoTrendCharts(database, sqlHash);
                }
            }
        } else {
            // The repository's name and user name go into the exception together with the string
            // of rejected IDs.
            Repository repository = getRepository();
            throw new InsufficientDatabasePrivilegesException("Re-include excluded SQLs",
                    repository.getName(),
                    repository.getUserName(),
                    inaccessibleDbs);
        }


        // Success carries no body.
        return buildOkResponse();
    }

    /**
     * Returns true when the SQL is shown in trends, which is the negation of isSqlExcluded.
     */
    @GetMapping(path = "/{databaseId}/sql-hashes/{sqlHash}/show-in-trends")
    public ResponseEntity<RestResponse<Boolean>> getShowInTrendsStatus(@PathVariable("databaseId") int databaseId,
                                           @PathVariable("sqlHash") long sqlHash) throws RepositoryNotAccessibleException, RepositoryAccessException {
        preventUserManagerAccess("Get show SQL in trends");

        MonitoredDatabase monitoredDatabase = getDatabase(databaseId);

        return buildOkResponse(!excludeSqlService.isSqlExcluded(monitoredDatabase, sqlHash));
    }

    /**
     * The body is a bare JSON boolean: true re-includes the SQL and false excludes it.
     */
    @PutMapping(path = "/{databaseId}/sql-hashes/{sqlHash}/show-in-trends")
    public ResponseEntity<RestResponse<Object>> setShowInTrendsStatus(@PathVariable("databaseId") int databaseId,
                                         @PathVariable("sqlHash") long sqlHash,
                                         @RequestBody boolean show) throws RepositoryNotAccessibleException, RepositoryAccessException {

        preventUserManagerAccess("Set show SQL in trends");

        MonitoredDatabase monitoredDatabase = getDatabase(databaseId);

        if (show) {
            excludeSqlService.reincludeSqlIntoTrendCharts(monitoredDatabase, sqlHash);
        } else {
            excludeSqlService.excludeSqlFromTrendCharts(monitoredDatabase, sqlHash);
        }
        // Unlike the other handlers, which answer through buildOkResponse, this one answers
        // through buildCreatedResponse in both branches.
        return buildCreatedResponse();
    }
}
