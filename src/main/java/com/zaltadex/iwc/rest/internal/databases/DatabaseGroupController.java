/*
 * Lists database groups from the current repository over REST. After the user-manager access
 * check, it reads every group from the repository. It drops the group with id "0" and, when
 * groupTypes is non-empty, keeps only groups whose type abbreviation is in that set. It then
 * converts each group to a DatabaseGroupDTO and sorts the result by name, ignoring case.
 */
package com.zaltadex.iwc.rest.internal.databases;

import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.databases.groups.domain.DatabaseGroupDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller used to retrieve database groups.
 */
@RestController
@RequestMapping("/databases/groups")
@Api(tags = {"Database Groups Controller"}, description = " ")
public class DatabaseGroupController extends RepositoryRestController {

    /**
     * Gets database groups, excluding the group with ID "0".
     *
     * @param groupTypes Category of the database group to return. Comma-separated if more than one. Can be an empty string.
     * @return List of database group entities
     * @throws RepositoryNotAccessibleException
     * @throws RepositoryAccessException
     */
    @GetMapping
    @ApiOperation(value = "Get database groups")
    public ResponseEntity<RestResponse<List<DatabaseGroupDTO>>> getDatabaseGroups(
            @RequestParam(value = "groupTypes", required = false, defaultValue = "") Set<String> groupTypes
    ) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The access check runs before the repository is read.
        preventUserManagerAccess("Get database groups");

        DatabaseGroup[] databaseGroups = getRepository().getDatabaseGroups();
        // With no groups at all, the no-argument OK response is returned without running the
        // stream.
        if (databaseGroups.length == 0) {
            return buildOkResponse();
        }
        // An empty groupTypes set applies no type filter. Group ids are parsed with
        // Integer.parseInt, so a non-numeric id throws NumberFormatException. Names are compared
        // in lowercase. For example, groups "beta", "Alpha" and "0" with no type filter produce
        // [Alpha, beta].
        return buildOkResponse(Arrays.stream(databaseGroups)
                .filter(dg -> !"0".equals(dg.getId()))
                .filter(dg -> groupTypes.isEmpty() || groupTypes.contains(dg.getGroupType().getAbbreviation()))
                .map(dg -> new DatabaseGroupDTO(Integer.parseInt(dg.getId()), dg.getName(), dg.getGroupType(), null))
                .sorted(Comparator.comparing(dg -> dg.getName().toLowerCase()))
                .collect(Collectors.toList()));
    }

}
