/*
 * Exposes alert management over HTTP: listing alerts, assigning database instances to alerts,
 * reading and acknowledging alert statuses, and setting email templates. Every endpoint first
 * calls validateAdminRights and then works through the repository from getRepository. Assignment
 * changes are not made in place. The stored alert is copied into a fresh ManagedAlert, its
 * explicit database links and user parameters are added back, and the whole alert is saved again.
 * getAlertDTO converts an alert for output and also acts as a filter on explicit database links.
 */
package com.zaltadex.iwc.rest.external.alerts;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertLinkType;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.alerts.domain.AcknowledgeInputDto;
import com.zaltadex.iwc.rest.external.alerts.domain.AlertAcknowledgeDto;
import com.zaltadex.iwc.rest.external.alerts.domain.AlertCurrentStatusDto;
import com.zaltadex.iwc.rest.external.alerts.domain.AlertDTO;
import com.zaltadex.iwc.rest.external.alerts.domain.AlertDatabaseInstanceDto;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.telletix.dpa.alert.domain.AcknowledgeCommand;
import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AcknowledgeStatus;
import com.telletix.dpa.alert.domain.AcknowledgeType;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.status.AlertAlreadyAcknowledgedException;
import com.telletix.dpa.alert.status.AlertStatusService;
import com.telletix.dpa.alert.template.domain.AlertTemplate;
import com.telletix.dpa.alert.template.factory.AlertTemplateFactory;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST API endpoint for alert management operations.
 */
@Api(tags = "Alerts", description = "Manage Alerts", authorizations = {@Authorization("Bearer")})
@RestController
public class AlertController extends DatabaseRestController {

    // Injected once through the constructor. alertManagementService backs alert reads and saves,
    // single status lookups and email templates, while alertStatusService backs the status list
    // and acknowledgement.
    private final AlertManagementService alertManagementService;
    private final AlertStatusService alertStatusService;
    // Resolves each status's template ID to its template, so the status list can show the category
    // and template name.
    private final AlertTemplateFactory alertTemplateFactory;

    @Autowired
    public AlertController(final AlertManagementService alertManagementService,
                           final AlertStatusService alertStatusService,
                           final AlertTemplateFactory alertTemplateFactory) {
        this.alertManagementService = alertManagementService;
        this.alertStatusService = alertStatusService;
        this.alertTemplateFactory = alertTemplateFactory;
    }

    @GetMapping(value = "/alerts")
    @ApiOperation(
            value = "Retrieve all alerts.")
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "OK"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<List<AlertDTO>>> getAlerts()
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Retrieve alerts");
        // Passing -1 to getAlertDTO turns off its database filter, so every alert is mapped and
        // none comes back null. The result is ordered by ascending alert ID.
        return buildOkResponse(
            Arrays.stream(alertManagementService
                .getAlerts(getRepository()))
                .map(alert -> getAlertDTO(alert, -1))
                .sorted(Comparator.comparing(AlertDTO::getId))
                .collect(Collectors.toList()));
    }

    @GetMapping(value = "/databases/{databaseId}/alerts")
    @ApiOperation(
            value = "Retrieve all alerts that the given database "
                    + "instance is directly assigned to. This will not include alerts assigned "
                    + "to this instance via alert groups or rules.")
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "OK"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Not Found")})
    public ResponseEntity<RestResponse<List<AlertDTO>>> getAlertsForDatabase(
            @ApiParam(value = "The ID of the database instance to get Alerts for.", required = true)
            @PathVariable("databaseId") final int databaseId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Retrieve alerts per database");
        // Fails with 404 for an unknown database, or with 400 for one the user may not access,
        // before any alert is looked up.
        checkDatabaseExists(databaseId);
        List<AlertDTO> alerts = new ArrayList<>();
        // For each link returned for the database, the full alert is loaded again by its alert ID.
        for (DatabaseAlert alert : alertManagementService.getAlertsForDatabase(getRepository(), databaseId)) {
            AlertDTO alertDTO = getAlertDTO(
                    alertManagementService.getAlert(getRepository(), alert.getAlertId()), databaseId);
            // getAlertDTO returns null unless this database is EXPLICITLY linked to the alert. For
            // example, a database tied to alert 4 only through a non-explicit link is dropped from
            // the result here.
            if (alertDTO != null) {
                alerts.add(alertDTO);
            }
        }
        // The list is sorted after filtering, so the order does not depend on the order of the
        // service's links.
        alerts.sort(Comparator.comparing(AlertDTO::getId));
        return buildOkResponse(alerts);
    }

    @GetMapping(value = "/alerts/{alertId}")
    @ApiOperation(
            value = "Retrieve the specified alert."
    )
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "OK"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Not Found")})
    public ResponseEntity<RestResponse<AlertDTO>> getAlert(
            @ApiParam(value = "The ID of the Alert to get.", required = true)
            @PathVariable("alertId") final int alertId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Retrieve alert details");
        // A null result is turned into a 404. The assign and unassign endpoints below do the same.
        Alert alert = alertManagementService.getAlert(getRepository(), Integer.toString(alertId));

        if (alert != null) {
            return buildOkResponse(getAlertDTO(alert, -1));
        }

        // Reached only when the lookup returned null.
        throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                "Can't find alert with id " + alertId + ".");
    }

    @PostMapping(value = "/alerts/{alertId}/databases/{databaseId}")
    @ApiOperation(
            value = "Assign a database instance to an alert."
    )
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Not Found")})
    @ResponseStatus(org.springframework.http.HttpStatus.CREATED)
    public void assignDatabaseToAlert(
            @ApiParam(value = "The ID of the database instance to assign to the Alert.", required = true)
            @PathVariable("databaseId") final int databaseId,
            @ApiParam(value = "The ID of the Alert to assign the database instance to.", required = true)
            @PathVariable("alertId") final int alertId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Assign database to alert");
        // The database is checked before the alert, so a request naming both a missing database
        // and a missing alert reports the database.
        checkDatabaseExists(databaseId);
        Repository repository = getRepository();
        Alert alert = alertManagementService.getAlert(repository, Integer.toString(alertId));
        if (alert == null) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Can't find alert with id " + alertId + ".");
        }

        // An alert for which isRuleBased is true refuses manual assignment with 400, before
        // anything is rebuilt.
        if (alert.isRuleBased()) {
            throw new DpaException(
                    ExceptionCode.MANUAL_ALERT_ASSIGNMENT_FOR_RULE_BASED, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }

        // getManagedAlert does not copy the database links or the user parameters, so the loop
        // below and addUserParameters must restore them before the save.
        ManagedAlert managedAlert = getManagedAlert(alert);
        boolean assignmentNeeded = true;

        // we need to add in any explicit database associations
        for (DatabaseAlert databaseAlert : alert.getDatabaseAlerts()) {
            // Only EXPLICIT links are carried into the rebuilt alert; links of any other type are
            // left out of the copy that is saved.
            if (AlertLinkType.EXPLICIT == databaseAlert.getLinkType()) {
                managedAlert.addDatabaseAlert(databaseAlert);
            }
            // The match test covers links of every type. A database already linked by any means
            // counts as assigned, nothing is saved, and a repeated call has no effect.
            if (databaseAlert.getDatabaseId() == databaseId) {
                assignmentNeeded = false;
            }
        }

        if (assignmentNeeded) {
            // The new link is built from the database record returned by getDatabase and is added
            // after the existing explicit links. User parameters follow, and then the save.
            managedAlert.addDatabaseAlert(new DatabaseAlert(managedAlert, getDatabase(databaseId)));
            addUserParameters(managedAlert, alert);
            alertManagementService.saveAlert(repository, managedAlert);
        }
    }

    @DeleteMapping(value = "/alerts/{alertId}/databases/{databaseId}")
    @ApiOperation(
            value = "Remove a database instance from an alert."
    )
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 204, message = "Deleted"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Not Found")})
    @ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
    public void unassignDatabaseFromAlert(
            @ApiParam(value = "The ID of the database instance to remove from the alert.", required = true)
            @PathVariable("databaseId") final int databaseId,
            @ApiParam(value = "The ID of the alert to remove the database instance from.", required = true)
            @PathVariable("alertId") final int alertId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Unassign database from alert");
        checkDatabaseExists(databaseId);
        Repository repository = getRepository();
        Alert alert = alertManagementService.getAlert(repository, Integer.toString(alertId));
        if (alert == null) {
            throw new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Can't find alert with id " + alertId + ".");
        }

        // The same rule-based refusal as for assignment applies to removal.
        if (alert.isRuleBased()) {
            throw new DpaException(
                    ExceptionCode.MANUAL_ALERT_ASSIGNMENT_FOR_RULE_BASED, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }

        ManagedAlert managedAlert = getManagedAlert(alert);
        boolean changed = false;

        // The rebuilt alert keeps each explicit link to another database. Every other link,
        // whether it points to the target database or is not EXPLICIT, is dropped and marks the
        // alert as changed. Example: with explicit links to 3 and 8, removing 8 keeps 3 and saves;
        // removing 9 keeps both and saves nothing.
        for (DatabaseAlert databaseAlert : alert.getDatabaseAlerts()) {
            if (databaseAlert.getDatabaseId() != databaseId
                    && databaseAlert.getLinkType() == AlertLinkType.EXPLICIT) {
                managedAlert.addDatabaseAlert(databaseAlert);
            } else {
                changed = true;
            }
        }

        // Nothing is saved when no link was dropped, so removing a database that was never linked
        // still answers 204.
        if (changed) {
            addUserParameters(managedAlert, alert);
            alertManagementService.saveAlert(repository, managedAlert);
        }
    }

    @GetMapping(value = "/alerts/{alertId}/databases/{databaseId}/status")
    @ApiOperation(value = "Returns Status of specified alert.")
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "OK"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Not found")
    })
    public ResponseEntity<RestResponse<String>> getAlertStatus(
            @ApiParam(value = "The ID of the Alert to get status of", required = true)
            @PathVariable("alertId") final int alertId,
            @ApiParam(value = "The ID of database instance for selected alert", required = true)
            @PathVariable("databaseId") final int databaseId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Get alert status");
        Repository repository = getRepository();
        // Only the status description string is returned. Unlike the assignment endpoints, this
        // one does not check that the database exists first.
        return buildOkResponse(alertManagementService.getAlertStatus(repository, alertId, databaseId)
                .getDescription());
    }

    @GetMapping(value = "/alerts/statuses")
    @ApiOperation(
        value = "Returns the statuses of all active alerts filtered by database IDs and status names.")
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "OK"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred")})
    public ResponseEntity<RestResponse<List<AlertCurrentStatusDto>>> getAlertStatuses(
            @ApiParam(value = "Database IDs to filter by")
            @RequestParam(value = "databaseIds", required = false, defaultValue = "") Set<Integer> databaseIds,
            @ApiParam(value = "Status names to filter by")
            @RequestParam(value = "statuses", required = false, defaultValue = "") Set<AlertStatus> statuses)
                throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Get alert statuses");
        // An omitted query parameter yields the empty default, which is passed to the status
        // service unchanged; the service decides how an empty set filters.
        return buildOkResponse(alertStatusService.getCurrentAlertStatuses(databaseIds, statuses).stream()
            .map(status -> {
                // The template is looked up once per status. requireNonNull below turns a missing
                // template into a NullPointerException, so no entry is returned without a
                // template.
                AlertTemplate template = alertTemplateFactory.getTemplate(status.getTemplateId());
                // A status without an acknowledgement detail gets a null acknowledgement.
                // Otherwise the detail's user, time, mapped status and note are copied over.
                return new AlertCurrentStatusDto(
                    status.getAlertId(),
                    status.getStatus(),
                    status.getAlertName(),
                    Objects.requireNonNull(template).getCategory(),
                    template.getName(),
                    new AlertDatabaseInstanceDto(status.getDatabaseInstance()),
                    status.getLastRun(),
                    status.getLastChange(),
                    status.getAcknowledgeDetail() == null
                            ? null
                            : new AlertAcknowledgeDto(
                                    status.getAcknowledgeDetail().getUser(),
                                    status.getAcknowledgeDetail().getDateTime(),
                                    acknowledgeTypeToStatus(status.getAcknowledgeDetail().getAcknowledge()),
                                    status.getAcknowledgeDetail().getNote()));
            })
            .collect(Collectors.toList()));
    }

    @PutMapping(value = "/alerts/{alertId}/databases/{databaseId}/acknowledge")
    @ApiOperation(value = "Acknowledge or unacknowledge an alert.")
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 200, message = "OK"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 409, message = "Conflict")
    })
    public ResponseEntity<RestResponse<AlertAcknowledgeDto>> acknowledgeAlert(
            @ApiParam(value = "The ID of the alert to (un-)acknowledge", required = true)
            @PathVariable("alertId") final int alertId,
            @ApiParam(value = "The ID of database instance for selected alert", required = true)
            @PathVariable("databaseId") final int databaseId,
            @ApiParam(value = "Parameters of the (un-)acknowledge", required = true)
            @RequestBody AcknowledgeInputDto dto) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Acknowledge alert");
        AcknowledgeDetail detail;
        // The REST command is converted to the service's AcknowledgeType, and the user name of the
        // current repository is recorded as the one who acted.
        try {
            detail = alertStatusService.acknowledge(
                    alertId, databaseId, acknowledgeCommandToType(dto.getCommand()), dto.getNote(),
                    getRepository().getUserName());
        } catch (AlertAlreadyAcknowledgedException e) {
            // When the service throws AlertAlreadyAcknowledgedException, the result is a 409 that
            // names the earlier user in both the message and the context info. An UNACKNOWLEDGE
            // command produces "Could not un-acknowledge. Already performed by <user>."
            throw new DpaException(
                    ExceptionCode.UNSUPPORTED_OPERATION, MessageSeverity.ERROR, HttpStatus.CONFLICT,
                    "Could not " + (dto.getCommand() == AcknowledgeCommand.UNACKNOWLEDGE ? "un-" : "") +
                            "acknowledge. Already performed by " + e.getUser() + ".")
                            .addContextInfo("user", ParameterType.STRING, e.getUser());
        }
        // The detail returned by the service, not the request body, fills the response, mapped the
        // same way as acknowledgements in the status list.
        return buildOkResponse(
                new AlertAcknowledgeDto(
                        detail.getUser(),
                        detail.getDateTime(),
                        acknowledgeTypeToStatus(detail.getAcknowledge()),
                        detail.getNote()));
    }

    @PostMapping(value = "/alerts/{alertId}/templates/{templateId}")
    @ApiOperation(
            value = "Assign an email template to an alert."
    )
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Not Found")})
    @ResponseStatus(org.springframework.http.HttpStatus.CREATED)
    public void assignTemplateToAlert(
            @ApiParam(value = "The ID of the email template to assign to the Alert.", required = true)
            @PathVariable("templateId") final long templateId,
            @ApiParam(value = "The ID of the Alert to assign the email template to.", required = true)
            @PathVariable("alertId") final int alertId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Assign template to alert");
        // The controller looks up neither the alert nor the template here; both IDs go straight to
        // the service together with the repository.
        alertManagementService.assignEmailTemplateToAlert(templateId, alertId, getRepository());
    }

    @DeleteMapping(value = "/alerts/{alertId}/templates/reset")
    @ApiOperation(
            value = "Remove an email template from an alert."
    )
    @ApiResponses(value = {
            @io.swagger.annotations.ApiResponse(code = 204, message = "Deleted"),
            @io.swagger.annotations.ApiResponse(code = 400, message = "An error occurred"),
            @io.swagger.annotations.ApiResponse(code = 404, message = "Not Found")})
    @ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
    public void unassignTemplateFromAlert(
            @ApiParam(value = "The ID of the Alert to assign default email template to.", required = true)
            @PathVariable("alertId") final int alertId)

            throws RepositoryNotAccessibleException, RepositoryAccessException {

        validateAdminRights("Reset template on alert");
        // The alert's template is reset to the default rather than removed, so the path needs no
        // template ID.
        alertManagementService.resetAssignedEmailTemplateToDefault(alertId, getRepository());
    }

    // Lists the database type names supported by the alert's template. An entry of type UNKNOWN
    // flagged as all types expands to every type from DatabaseType.getValidTypes. Any other entry
    // adds its own name, including UNKNOWN without the flag. Duplicates are not removed, so
    // overlapping entries repeat a name.
    private List<String> getSupportedDatabases(Alert alert) {
        List<String> databases = new ArrayList<>();

        for (AlertTemplateDatabase supportedDatabase : alert.getTemplate().getAlertTemplateDatabases()) {
            if (supportedDatabase.getType() == DatabaseType.UNKNOWN && supportedDatabase.isAllDatabaseTypes()) {
                for (DatabaseType validType : DatabaseType.getValidTypes()) {
                    databases.add(validType.toString());
                }
            } else {
                databases.add(supportedDatabase.getType().toString());
            }
        }

        return databases;
    }

    // Copies the alert's settings into a new ManagedAlert but not its database links or user
    // parameters. Callers must add those before saving, or the saved alert lacks them.
    private ManagedAlert getManagedAlert(Alert alert) {
        ManagedAlert managedAlert = new ManagedAlert();
        managedAlert.setId(alert.getId());
        managedAlert.setName(alert.getName());
        managedAlert.setEnabled(alert.isEnabled());
        managedAlert.setAlertComment(alert.getAlertComment());
        managedAlert.setFrequency(alert.getFrequency());
        managedAlert.setTemplate(alert.getTemplate());
        managedAlert.setLevels(alert.getLevels());
        managedAlert.setNotificationTrigger(alert.getNotificationTrigger());

        return managedAlert;
    }

    // Called only for its exceptions, because the fetched database is discarded. A missing
    // database maps to 404, and access denied maps to 400 with ACCESS_DENIED.
    private void checkDatabaseExists(int databaseId)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        try {
            getRepository().getDatabaseById(databaseId);
        } catch (DatabaseNotFoundException e) {
            throw new DpaException(
                    ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.NOT_FOUND,
                    "Can't find database with id " + databaseId + ".");
        } catch (UnauthorizedDatabaseAccessException e) {
            throw new DpaException(ExceptionCode.ACCESS_DENIED, MessageSeverity.ERROR, HttpStatus.BAD_REQUEST);
        }
    }

    // Copies every user parameter of the stored alert into the rebuilt one. Both assignment
    // endpoints call this right before saving, so the rebuilt alert carries the parameters into
    // the save.
    private void addUserParameters(final ManagedAlert managedAlert, final Alert alert) {
        alert.getUserParameters().forEach(managedAlert::addUserParameter);
    }

    // Builds the output DTO and filters in one pass. A negative databaseId means no filter, so
    // dbIdFound starts true. Otherwise the alert is returned only if one of its EXPLICIT links has
    // that ID, and null is returned if not. Only EXPLICIT links appear in the ID list, sorted
    // ascending: explicit links to 12 and 3 plus a non-explicit link to 5 give [3, 12].
    private AlertDTO getAlertDTO(Alert alert, int databaseId) {
        boolean dbIdFound = databaseId < 0;
        List<Integer> dbIds = new ArrayList<>();
        for (DatabaseAlert databaseAlert : alert.getDatabaseAlerts()) {
            if (databaseAlert.getLinkType() == AlertLinkType.EXPLICIT) {
                dbIds.add(databaseAlert.getDatabaseId());
                if (!dbIdFound && databaseAlert.getDatabaseId() == databaseId) {
                    dbIdFound = true;
                }
            }
        }
        if (dbIdFound) {
            dbIds.sort(Integer::compareTo);
            return new AlertDTO(
                    Integer.valueOf(alert.getId()), alert.getName(), alert.getDescription(),
                    alert.getTemplate().getCategory(), getSupportedDatabases(alert), dbIds, alert.isEnabled());
        }
        return null;
    }

    // Maps the service's acknowledgement type to the REST status. Any value other than the two
    // handled gives null, and a null argument makes the switch throw NullPointerException.
    private AcknowledgeStatus acknowledgeTypeToStatus(AcknowledgeType acknowledge) {
        switch (acknowledge) {
            case ACKNOWLEDGE: return AcknowledgeStatus.ACKNOWLEDGED;
            case UNACKNOWLEDGED: return AcknowledgeStatus.UNACKNOWLEDGED;
            default: return null;
        }
    }

    // A null command makes this switch throw NullPointerException before the service is called.
    // Any value other than the two handled maps to null.
    private AcknowledgeType acknowledgeCommandToType(AcknowledgeCommand acknowledge) {
        switch (acknowledge) {
            case ACKNOWLEDGE: return AcknowledgeType.ACKNOWLEDGE;
            case UNACKNOWLEDGE: return AcknowledgeType.UNACKNOWLEDGED;
            default: return null;
        }
    }
}
