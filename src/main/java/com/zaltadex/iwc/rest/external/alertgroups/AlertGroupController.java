/*
 * Exposes REST endpoints that list alert groups, read one group, and add or remove a database's
 * membership in a group, each starting with an admin-rights check from the base controller. Reads
 * go through AlertGroupService and turn each AlertGroup into an AlertGroupDTO carrying its alert
 * ids and database ids, both sorted ascending. A membership change reads the group's current
 * database ids and alert ids, edits the database list, and saves the whole group through
 * saveAlertGroup, skipping the save when nothing would change. Group ids are ints at the HTTP
 * boundary but strings in service calls, so they are converted both ways.
 */
package com.zaltadex.iwc.rest.external.alertgroups;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.services.AlertGroupService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.alertgroups.domain.AlertGroupDTO;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api(tags = "Alert Groups", description = "Manage Alert Groups", authorizations = @Authorization("Bearer"))
public class AlertGroupController extends DatabaseRestController {

    private final AlertGroupService alertGroupService;

    @Autowired
    public AlertGroupController(final AlertGroupService alertGroupService) {
        this.alertGroupService = alertGroupService;
    }

    @GetMapping(value = "/alert-groups")
    @ApiOperation(value = "Retrieve all alert groups.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<List<AlertGroupDTO>>> getAlertGroups() throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Runs before any service call, so the check precedes every repository read in this
        // endpoint.
        validateAdminRights("Retrieve alert groups");

        // Each group becomes a DTO through separate service queries for its database ids and its
        // alert ids.
        List<AlertGroup> alertGroups = alertGroupService.getAlertGroups();
        List<AlertGroupDTO> dtoList = new ArrayList<>();
        for (AlertGroup alertGroup : alertGroups) {
            dtoList.add(getAlertGroupDTO(alertGroup));
        }
        // Sorting by DTO id makes the response order independent of the order the service returns
        // groups in.
        dtoList.sort(Comparator.comparing(AlertGroupDTO::getId));

        return buildOkResponse(dtoList);
    }

    @GetMapping(value = "/databases/{databaseId}/alert-groups")
    @ApiOperation(value = "Retrieve all alerts groups that the given database instance is assigned to.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred"),
            @ApiResponse(code = 422, message = "Unprocessable Entity")
    })
    public ResponseEntity<RestResponse<List<AlertGroupDTO>>> getAlertGroupsForDatabase(
            @ApiParam(
                    value = "The ID of the database instance to get Alert Groups for.",
                    required = true)
            @PathVariable("databaseId") int databaseId) throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Retrieve alert groups per database");
        // The returned database is discarded; the lookup runs before the group scan, so any
        // failure it raises for this id ends the request before any group is read.
        getDatabase(databaseId);

        List<AlertGroupDTO> dtoList = new ArrayList<>();
        List<AlertGroup> alertGroups = alertGroupService.getAlertGroups();
        for (AlertGroup alertGroup : alertGroups) {
            // Passing the database id makes getAlertGroupDTO return null for groups that do not
            // contain it, which is how this loop filters them out.
            AlertGroupDTO dto = getAlertGroupDTO(alertGroup, databaseId);
            if (dto != null) {
                dtoList.add(dto);
            }
        }
        dtoList.sort(Comparator.comparing(AlertGroupDTO::getId));

        return buildOkResponse(dtoList);
    }

    @GetMapping(value = "/alert-groups/{alertGroupId}")
    @ApiOperation(value = "Retrieve the specified alert group.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred"),
            @ApiResponse(code = 422, message = "Unprocessable Entity")
    })
    public ResponseEntity<RestResponse<AlertGroupDTO>> getAlertGroup(
            @ApiParam(
                    value = "The ID of the Alert Group to get.",
                    required = true)
            @PathVariable("alertGroupId") int alertGroupId) throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Retrieve alert group details");

        // A missing group comes back as null and is turned into a 422 Unprocessable Entity below.
        AlertGroup alertGroup = alertGroupService.getAlertGroupById(getRepository(), Integer.toString(alertGroupId));
        if (alertGroup != null) {
            return buildOkResponse(getAlertGroupDTO(alertGroup));

        } else {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY, "Can't find alert group with id " + alertGroupId);
        }
    }

    /**
     * The 201 status is sent even when the database was already a member and nothing was saved.
     */
    @ResponseStatus(org.springframework.http.HttpStatus.CREATED)
    @PostMapping(value = "/alert-groups/{alertGroupId}/databases/{databaseId}")
    @ApiOperation(value = "Assign a database instance to an alert group.")
    @ApiResponses({
            @ApiResponse(code = 400, message = "An error occurred"),
            @ApiResponse(code = 422, message = "Unprocessable Entity")
    })
    public void assignDatabaseToAlertGroup(@ApiParam(value = "The ID of the database instance to assign to the Alert Group.", required = true)
                                           @PathVariable("databaseId") int databaseId,
                                           @ApiParam(value = "The ID of the Alert Group to assign the database instance to.", required = true)
                                           @PathVariable("alertGroupId") int alertGroupId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Assign database to alert group");

        getDatabase(databaseId);
        Repository repo = getRepository();
        AlertGroup alertGroup = getAlertGroup(alertGroupId, repo);

        // Passing -1 disables filtering, so this always yields a fresh ArrayList of every member
        // id that can be appended to or removed from.
        List<Integer> groupDbIds = getDbIdsInGroup(repo, alertGroup.getId(), -1);
        // The save happens only when the database is new to the group, so repeating the request
        // changes nothing.
        if (!groupDbIds.contains(databaseId)) {
            // The group's current alert ids go to saveAlertGroup together with the edited database
            // list.
            String[] groupAlertIds = getGroupAlertIds(alertGroupId, repo);

            groupDbIds.add(databaseId);
            alertGroupService.saveAlertGroup(repo, alertGroup, groupAlertIds, groupDbIds);
        }
    }

    @ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
    @DeleteMapping(value = "/alert-groups/{alertGroupId}/databases/{databaseId}")
    @ApiOperation(value = "Remove a database instance from an alert group.")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Deleted"),
            @ApiResponse(code = 400, message = "An error occurred"),
            @ApiResponse(code = 404, message = "Not found"),
            @ApiResponse(code = 422, message = "Unprocessable Entity")
    })
    public void unassignDatabaseFromAlertGroup(@ApiParam(value = "The ID of the database instance to remove from the alert group.", required = true)
                                               @PathVariable("databaseId") int databaseId,
                                               @ApiParam(value = "The ID of the alert group to remove the database instance from.", required = true)
                                               @PathVariable("alertGroupId") int alertGroupId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Unassign database from alert group");

        getDatabase(databaseId);
        Repository repo = getRepository();
        AlertGroup alertGroup = getAlertGroup(alertGroupId, repo);

        List<Integer> groupDbIds = getDbIdsInGroup(repo, alertGroup.getId(), -1);
        if (groupDbIds.contains(databaseId)) {
            String[] groupAlertIds = getGroupAlertIds(alertGroupId, repo);

            // The cast selects List.remove(Object) so the value is removed; with ids [3, 7] and
            // databaseId 7, remove(int) would treat 7 as an index and throw, while this leaves
            // [3].
            groupDbIds.remove((Integer) databaseId);
            alertGroupService.saveAlertGroup(repo, alertGroup, groupAlertIds, groupDbIds);
        }
    }

    /**
     * Turns a null result from the service into a DpaException with 422 Unprocessable Entity, so
     * callers can use the returned group without a null check.
     */
    private AlertGroup getAlertGroup(int alertGroupId, Repository repo) {
        String alertGroupIdStr = Integer.toString(alertGroupId);
        AlertGroup alertGroup = alertGroupService.getAlertGroupById(repo, alertGroupIdStr);
        if (null == alertGroup) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY, "Can't find alert group with id " + alertGroupId);
        }

        return alertGroup;
    }

    /**
     * Returns the alert ids as strings in numeric order; for example, alerts 12 and 5 give {"5",
     * "12"}, not string order.
     */
    private String[] getGroupAlertIds(int alertGroupId, Repository repo) {
        List<Integer> alertIdsInGroup = getAlertIdsInGroup(repo, String.valueOf(alertGroupId));
        return alertIdsInGroup.stream().map(Object::toString).toArray(String[]::new);
    }

    private List<Integer> getAlertIdsInGroup(Repository repo, String alertGroupIdStr) {
        // The service's string ids are parsed to Integer so the sort is numeric; Integer.valueOf
        // throws NumberFormatException on a non-numeric id.
        return alertGroupService
                .getAlertsByAlertGroupId(repo, alertGroupIdStr).stream()
                .map(alert -> Integer.valueOf(alert.getId()))
                .sorted(Integer::compareTo)
                .collect(Collectors.toList());
    }

    // A negative databaseId returns all ids; otherwise the list is empty unless the database is in the group
    private List<Integer> getDbIdsInGroup(Repository repo, String alertGroupIdStr, int databaseId) {
        // With no filter, dbIdFound starts true; otherwise the first matching member sets it.
        // Example: members [9, 4] with databaseId 4 give [4, 9], while databaseId 5 gives an empty
        // list.
        boolean dbIdFound = databaseId < 0;

        List<Integer> dbIds = new ArrayList<>();
        List<MonitoredDatabase> dbs = alertGroupService.getDatabasesByAlertGroupId(repo, alertGroupIdStr);
        for (MonitoredDatabase db : dbs) {
            dbIds.add(db.getId());
            // equals autoboxes the int, so the match is by value rather than by reference.
            if (!dbIdFound && db.getId().equals(databaseId)) {
                dbIdFound = true;
            }
        }

        if (dbIdFound) {
            dbIds.sort(Integer::compareTo);
            return dbIds;
        } else {
            // This empty list cannot be modified, so callers that edit the result must pass a
            // negative id, as the membership endpoints do.
            return Collections.emptyList();
        }
    }

    /**
     * With -1 the DTO lists every database in the group, and the result is never null.
     */
    private AlertGroupDTO getAlertGroupDTO(AlertGroup alertGroup) throws RepositoryNotAccessibleException, RepositoryAccessException {
        return getAlertGroupDTO(alertGroup, -1);
    }

    private AlertGroupDTO getAlertGroupDTO(AlertGroup alertGroup, int databaseId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Fetched again for each group, so a listing calls getRepository once per group.
        Repository repo = getRepository();

        List<Integer> dbIds = getDbIdsInGroup(repo, alertGroup.getId(), databaseId);
        // A null result tells getAlertGroupsForDatabase to skip the group; without a filter, a
        // group with no databases still yields a DTO with an empty list.
        if (databaseId > -1 && dbIds.isEmpty()) {
            return null;
        }

        List<Integer> alertIdsInGroup = getAlertIdsInGroup(repo, alertGroup.getId());

        // The service's string id is parsed back to int for the DTO; a non-numeric id would throw
        // NumberFormatException here.
        return new AlertGroupDTO(
                Integer.parseInt(alertGroup.getId()),
                alertGroup.getName(),
                alertGroup.getDescription(),
                alertIdsInGroup,
                dbIds
        );
    }

}
