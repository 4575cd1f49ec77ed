/*
 * Exposes a GET endpoint at repo-info/oracle/tablespaces that lists the repository's permanent
 * tablespaces. Each request first passes an admin rights check. It is then answered with a bad
 * request unless the repository database is Oracle. For Oracle, the configured default tablespace
 * is read and handed to the injected tablespace service. The service's results are copied into
 * TablespaceDto objects and returned in an OK response. Repository lookups may throw the declared
 * repository exceptions, which reach the caller unchanged.
 */
package com.zaltadex.iwc.rest.internal.oraclerepoinfo;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.oraclerepoinfo.domain.TablespaceDto;
import com.telletix.dpa.database.oracle.serverinfo.OracleTablespaceInfoService;

import io.swagger.annotations.Api;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Oracle Repository Info Controller manages endpoints related to
 * Oracle Repository engine view and REST API
 * </p>
 */
@RestController
@RequestMapping("repo-info/oracle")
@Api(tags = "Oracle Repository Info Controller")
public class OracleRepositoryInfoController extends DatabaseRestController {

    private final OracleTablespaceInfoService oracleTablespaceInfoService;

    @Autowired
    public OracleRepositoryInfoController(@Qualifier("oracleRepositoryTablespaceInfo") OracleTablespaceInfoService oracleTablespaceInfoService) {
        this.oracleTablespaceInfoService = oracleTablespaceInfoService;
    }

    @GetMapping(path = "/tablespaces")
    public ResponseEntity<RestResponse<List<TablespaceDto>>> getTablespaces()
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check runs before the database type is read or any tablespace query is made.
        validateAdminRights("Get Oracle repository tablespaces.");

        // This guard comes before the configuration and tablespace lookups, so no tablespace query
        // is made for a non-Oracle repository.
        if (getRepository().getDatabaseType() != DatabaseType.ORACLE) {
            return buildBadRequestResponse();
        }

        // The default tablespace name is passed to the service, which sets the default flag that
        // is read below.
        var defaultTablespace = getRepositoryConfigurationDao().getDefaultTablespace();

        // Only the name, auto-extensible flag and default flag are copied. The list keeps the
        // order in which the service returns the tablespaces.
        var tablespaces = oracleTablespaceInfoService.getPermanentTablespaces(defaultTablespace).stream()
                .map(
                        tablespace -> new TablespaceDto(tablespace.getName(), tablespace.isAutoExtensible(), tablespace.isDefaultTablespace())
                )
                .collect(Collectors.toList());

        return buildOkResponse(tablespaces);
    }
}
