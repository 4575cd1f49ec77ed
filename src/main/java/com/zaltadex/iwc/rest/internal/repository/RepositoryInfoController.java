/*
 * Serves two admin-only read endpoints over the repository reached through the inherited
 * getRepository. One returns general repository information converted to RepositoryInfoDto. The
 * other lists the repository tables that hold rows and wraps them in RepositoryTablesInfoDto. Each
 * endpoint checks admin rights before it touches the repository, and access problems surface as
 * the declared repository exceptions.
 */
package com.zaltadex.iwc.rest.internal.repository;

import com.zaltadex.iwc.repository.domain.RepositoryTable;
import com.zaltadex.iwc.repository.domain.RepositoryTablesInfo;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.repository.domain.RepositoryInfoDto;
import com.zaltadex.iwc.rest.internal.repository.domain.RepositoryTablesInfoDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

/**
 * This class is responsible for repository information and listing tables from the repository.
 */
@RestController
@RequestMapping("/repository")
@Api(tags = "Repository Information Controller", description = "Get DPA repository information.")
public class RepositoryInfoController extends RepositoryRestController {

    @RequestMapping(value = "/info", method = RequestMethod.GET)
    @ApiOperation("Get repository information")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<RepositoryInfoDto>> getRepositoryInfo() throws RepositoryAccessException, RepositoryNotAccessibleException {
        // The check runs first, so a caller without admin rights never reaches the repository.
        validateAdminRights("Get repository information.");

        return buildOkResponse(RepositoryInfoDto.createRepositoryInfoDto(getRepository().getRepositoryInfo()));
    }

    @RequestMapping(value = "/table-info", method = RequestMethod.GET)
    @ApiOperation("Get repository table information.")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<RepositoryTablesInfoDto>> getRepositoryTableInfos()
            throws RepositoryAccessException, RepositoryNotAccessibleException {
        // Same ordering as the info endpoint: rights are checked before the table statistics are
        // read.
        validateAdminRights("Get repository table information.");

        RepositoryTablesInfo repositoryTablesInfo = getRepository().getRepositoryTablesInfo();
        // Tables with a row count of zero or less are dropped, so an empty table never appears in
        // the response; if every table is empty, the list is empty but the response is still OK.
        List<RepositoryTable> tables = repositoryTablesInfo.getRepositoryTables().stream()
                .filter(repositoryTable -> repositoryTable.getRows() > 0)
                .collect(Collectors.toList());

        // A new RepositoryTablesInfo is built from the filtered list and carries over the original
        // timestamp, so the DTO reports when the statistics were read, not when they were
        // filtered.
        return buildOkResponse(RepositoryTablesInfoDto.createRepositoryTablesInfoDto(new RepositoryTablesInfo(tables, repositoryTablesInfo.getTimestamp())));
    }
}
