/*
 * Exposes REST endpoints under /database-groups to list, read, create, update and delete database
 * groups and to move single databases into or out of a group. Each endpoint first calls
 * validateAdminRights with a label for the action. Reads go straight to the repository from
 * RepositoryRestController and map groups and their databases into DatabaseGroupDTO and
 * DatabaseDTO. Writes are handed to DatabaseGroupsService. Group ids travel as ints over HTTP, but
 * the repository finds groups by string, so the code converts with String.valueOf and parses back
 * with Integer.valueOf.
 */
package com.zaltadex.iwc.rest.external.databases.groups;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.groups.DatabaseGroup;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.databases.groups.domain.DatabaseDTO;
import com.zaltadex.iwc.rest.external.databases.groups.domain.DatabaseGroupDTO;
import com.zaltadex.iwc.services.DatabaseGroupsService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/database-groups")
@Api(tags = "Database Groups", description = "Manage database groups",
        authorizations = {@Authorization(value = "Bearer")})
public class DatabaseGroupController extends RepositoryRestController {
    // Every write goes through this service: save, delete, assign and remove. The controller reads
    // only from the repository.
    private final DatabaseGroupsService databaseGroupsService;

    @Autowired
    public DatabaseGroupController(DatabaseGroupsService databaseGroupsService) {
        this.databaseGroupsService = databaseGroupsService;
    }

    @GetMapping
    @ApiOperation(value = "Get all database groups")
    public ResponseEntity<RestResponse<List<DatabaseGroupDTO>>> getDatabaseGroups()
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check runs before the repository is read.
        validateAdminRights("Get all database groups");
        return buildOkResponse(
                Arrays.stream(getRepository().getDatabaseGroups())
                        .filter(group -> !"0".equals(group.getId()))
                        .map(group -> new DatabaseGroupDTO(
                                Integer.valueOf(group.getId()),
                                group.getName(),
                                group.getGroupType(),
                                Arrays.stream(group.getDatabases())
                                        .map(database -> new DatabaseDTO(
                                                database.getId(),
                                                database.getName(),
                                                database.getDatabaseType()))
                                        .collect(Collectors.toList())))
                        .collect(Collectors.toList()));
    }

    @GetMapping("/{databaseGroupId}")
    @ApiOperation(value = "Get the specified database group.")
    public ResponseEntity<RestResponse<DatabaseGroupDTO>> getDatabaseGroup(
            @ApiParam(value = "The ID of the database group.", required = true)
            @PathVariable("databaseGroupId") int databaseGroupId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Get database group");
        // The path id is looked up in string form, e.g. 12 becomes "12". A missing group gives a
        // no-content response instead of an error. Unlike the list endpoint, id 0 is not filtered
        // out here.
        return Optional.ofNullable(getRepository().getDatabaseGroupById(String.valueOf(databaseGroupId)))
                .map(group -> new DatabaseGroupDTO(
                        Integer.valueOf(group.getId()),
                        group.getName(),
                        group.getGroupType(),
                        Arrays.stream(group.getDatabases())
                                .map(database -> new DatabaseDTO(
                                        database.getId(),
                                        database.getName(),
                                        database.getDatabaseType()))
                                .collect(Collectors.toList())))
                .map(this::buildOkResponse)
                .orElseGet(this::buildNoContentResponse);
    }

    @PostMapping
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Created"),
            @ApiResponse(code = 400, message = "Unable to create database group")
    })
    @ApiOperation(value = "Create a database group.")
    public ResponseEntity<RestResponse<Integer>> createDatabaseGroup(
            @ApiParam(value = "The database group definition.", name = "DatabaseGroup", required = true)
            @RequestBody DatabaseGroupDTO dto)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Create database group");
        // The id argument is null here, while update passes the path id. The Integer that
        // saveDatabaseGroup returns becomes the body of the created response.
        return buildCreatedResponse(
                databaseGroupsService.saveDatabaseGroup(
                        null,
                        dto.getName(),
                        dto.getGroupType(),
                        dto.getAssignedDatabases() == null ?
                                Collections.emptyList() :
                                dto.getAssignedDatabases()
                                        .stream()
                                        .map(DatabaseDTO::getId)
                                        .collect(Collectors.toList())));
    }

    @PutMapping("/{databaseGroupId}")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Updated"),
            @ApiResponse(code = 400, message = "Unable to update database group")
    })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Update the specified database group.")
    public void updateDatabaseGroup(
            @ApiParam(value = "The ID of the database group to update.", required = true)
            @PathVariable("databaseGroupId") int databaseGroupId,
            @ApiParam(value = "The database group definition.", name = "DatabaseGroup", required = true)
            @RequestBody DatabaseGroupDTO dto)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Update database group");
        // The path id, not any id inside the body, selects the group to save.
        databaseGroupsService.saveDatabaseGroup(
                databaseGroupId,
                dto.getName(),
                dto.getGroupType(),
                dto.getAssignedDatabases() == null ?
                        getMonitoredDatabaseIds(getRepository(), databaseGroupId) :
                        dto.getAssignedDatabases()
                                .stream()
                                .map(DatabaseDTO::getId)
                                .collect(Collectors.toList()));
    }

    @DeleteMapping("/{databaseGroupId}")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Deleted"),
            @ApiResponse(code = 400, message = "Unable to delete database group")
    })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Delete the specified database group.")
    public void deleteDatabaseGroup(
            @ApiParam(value = "The ID of the database group to delete.", required = true)
            @PathVariable("databaseGroupId") int databaseGroupId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Delete database groups");
        // Removal by id is left to the service; the controller does not look the group up first.
        databaseGroupsService.deleteDatabaseGroup(databaseGroupId);
    }

    @PostMapping("/{databaseGroupId}/databases/{databaseId}")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Assigned"),
            @ApiResponse(code = 400, message = "Unable to assign database to group")
    })
    @ResponseStatus(HttpStatus.CREATED)
    @ApiOperation(value = "Assign a database to a group.")
    public void assignDatabaseToGroup(
            @ApiParam(value = "The ID of the group.", required = true)
            @PathVariable("databaseGroupId") int databaseGroupId,
            @ApiParam(value = "The ID of the database to assign to the group.", required = true)
            @PathVariable("databaseId") int databaseId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Assign database to group");
        // The group is resolved by the string form of its id and the database by its int id. The
        // resolved objects, not the ids, are passed to the service, and no null check is made
        // here.
        databaseGroupsService.assignDatabaseToGroup(
                getRepository().getDatabaseGroupById(String.valueOf(databaseGroupId)),
                getRepository().getDatabaseById(databaseId));
    }

    @DeleteMapping("/databases/{databaseId}")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Removed"),
            @ApiResponse(code = 400, message = "Unable to remove database from group")
    })
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Remove a database from the group it is currently in.")
    public void removeDatabaseFromGroup(
            @ApiParam(value = "The ID of the database to remove.", required = true)
            @PathVariable("databaseId") int databaseId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Remove database from group");
        // The path has no group id, because removal is keyed by the database id alone.
        databaseGroupsService.removeDatabaseFromGroup(databaseId);
    }

    // Collects the ids of the databases the repository lists for the group. A group id that
    // matches no group yields an empty list rather than an exception. Only the update endpoint
    // uses this, when its body has no database list.
    @NonNull
    private List<Integer> getMonitoredDatabaseIds(@NonNull Repository repository, int databaseGroupId) {
        final DatabaseGroup databaseGroupById = repository.getDatabaseGroupById(String.valueOf(databaseGroupId));
        // Membership is taken from getGroupDatabases rather than from the group's own getDatabases
        // array, which the read endpoints use.
        return databaseGroupById == null ? Collections.emptyList() : Arrays.stream(repository
                .getGroupDatabases(databaseGroupById))
                .map(MonitoredDatabase::getId)
                .collect(Collectors.toList());
    }
}
