/*
 * Serves REST endpoints under /alerts/templates that list, fetch, update, import, set as default
 * and delete alert email templates, delegating all storage work to AlertEmailTemplateService.
 * Every endpoint first calls validateAdminRights, then builds domain templates from request DTOs
 * or maps service results back into DTOs through the static mapper functions. Read endpoints
 * accept a "require" set that, once trimmed and lowercased, switches between plain templates and
 * templates carrying their assigned alerts. Update and import decide between success and
 * bad-request responses by checking RestMessageHandler for errors or warnings the service recorded
 * during the call.
 */
package com.zaltadex.iwc.rest.external.alerts;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.alerts.alertTemplate.AlertForEmailTemplate;
import com.zaltadex.iwc.alerts.services.AlertEmailTemplateService;
import com.zaltadex.iwc.alerts.template.email.AlertEmailTemplate;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.alerts.domain.AlertEmailTemplateDTO;
import com.zaltadex.iwc.rest.external.alerts.domain.AlertForEmailTemplateDTO;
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
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * This Rest Controller exposes alert email templates to DPA's REST API.
 */
@RestController
@RequestMapping("/alerts/templates")
@Api(
        tags = "Alert Email Templates",
        description = "Manage alert email templates",
        authorizations = @Authorization(value = "Bearer")
)
public class AlertEmailTemplateController extends DatabaseRestController {

    /**
     * Compared against the normalized "require" values, so it must stay trimmed and lowercase or
     * it would never match.
     */
    private static final String ALERT_ASSIGNMENT = "alert-assignments";

    private final AlertEmailTemplateService alertEmailTemplateService;

    /**
     * Maps a template to a DTO with only its six scalar fields, leaving alert assignments out;
     * used for plain reads and for update and import results.
     */
    private static final Function<AlertEmailTemplate, AlertEmailTemplateDTO> emailTemplateMapperToDto =
            template -> new AlertEmailTemplateDTO(template.getId(), template.getName(), template.getDescription(),
                    template.getEmailTextFormat(), template.getSubject(), template.getBody());

    /**
     * Turns each alert assignment into a DTO holding just the alert id and name, collecting into
     * an unmodifiable list so callers cannot alter the response contents.
     */
    private static final Function<List<AlertForEmailTemplate>, List<AlertForEmailTemplateDTO>> alertForEmailTemplateToDto = list -> list.stream()
            .map(template -> new AlertForEmailTemplateDTO(template.getAlertId(), template.getName()))
            .collect(Collectors.toUnmodifiableList());

    /**
     * Builds a DTO from a single template and its assigned alerts, as returned by the service's
     * single-template lookup; the alert list goes through alertForEmailTemplateToDto.
     */
    private static final Function<Pair<AlertEmailTemplate, List<AlertForEmailTemplate>>, AlertEmailTemplateDTO> emailTemplateWithAlertsMapperToDto =
            pair -> {
                AlertEmailTemplate template = pair.getKey();

                return new AlertEmailTemplateDTO(template.getId(), template.getName(), template.getDescription(),
                        template.getEmailTextFormat(), template.getSubject(), template.getBody(), alertForEmailTemplateToDto.apply(pair.getValue()));
            };

    /**
     * Builds the same DTO shape as the Pair mapper, but takes a map entry so it can be applied
     * directly to the entries of the service's all-templates-with-alerts map.
     */
    private static final Function<Map.Entry<AlertEmailTemplate, List<AlertForEmailTemplate>>, AlertEmailTemplateDTO> emailTemplatesWithAlertsMapperToDto =
            entry -> {
                AlertEmailTemplate template = entry.getKey();

                return new AlertEmailTemplateDTO(template.getId(), template.getName(), template.getDescription(),
                        template.getEmailTextFormat(), template.getSubject(), template.getBody(), alertForEmailTemplateToDto.apply(entry.getValue()));
            };

    @Autowired
    public AlertEmailTemplateController(AlertEmailTemplateService alertEmailTemplateService) {
        this.alertEmailTemplateService = alertEmailTemplateService;
    }

    @GetMapping
    @ApiOperation(value = "Retrieve all alert email templates.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<List<AlertEmailTemplateDTO>>> getAllAlertTemplates(@ApiParam(value = "Enter \"alert-assignments\" to return the alerts that each template is assigned to.")
                                                                                          @RequestParam(value = "require", required = false, defaultValue = "") final Set<String> require,
                                                                                          @ApiParam(value = "Return only the default template.", defaultValue = "false")
                                                                                          @RequestParam(name = "default", required = false, defaultValue = "false") final boolean defaultOnly)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // Runs before any parameter handling, so callers without admin rights get no data back,
        // not even the default template.
        validateAdminRights("Get all Alert Email Templates");

        // Normalizes the values so matching is case- and whitespace-insensitive, for example "
        // Alert-Assignments " becomes "alert-assignments" and matches ALERT_ASSIGNMENT.
        Set<String> formattedParam = trimAndToLowerParams(require);

        List<AlertEmailTemplateDTO> templates = new ArrayList<>();
        // Alert assignments are included only when a normalized value equals ALERT_ASSIGNMENT; any
        // other or empty values fall through to the plain listing.
        if (!require.isEmpty() && formattedParam.contains(ALERT_ASSIGNMENT)) {
            if (defaultOnly) {
                // With default=true the response is still a list, holding exactly one entry: the
                // default template together with its assigned alerts.
                return buildOkResponse(Collections.singletonList(getDefaultTemplateWithAlerts()));
            }

            // This listing comes back sorted by template id, while the plain listing below keeps
            // whatever order the service returns.
            templates.addAll(getAllTemplatesWithAlerts());
        } else {
            if (defaultOnly) {
                // Looks up the default template's id first and then fetches it, so a default id
                // that matches no stored template ends in a 422 error from getTemplate.
                return buildOkResponse(Collections.singletonList(getTemplate(alertEmailTemplateService.getDefaultEmailTemplateId())));
            }

            templates.addAll(getAllTemplates());
        }

        return buildOkResponse(templates);
    }

    @GetMapping("/{templateId}")
    @ApiOperation(value = "Retrieve the alert email template with the specified ID.")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 400, message = "An error occurred"),
            @ApiResponse(code = 422, message = "Unprocessable Entity")
    })
    public ResponseEntity<RestResponse<AlertEmailTemplateDTO>> getAlertTemplate(@ApiParam(value = "The ID of the alert template to get. ID -1 is reserved for the DPA System Template.", required = true)
                                                                                @PathVariable("templateId") long templateId,
                                                                                @ApiParam(value = "Enter \"alert-assignments\" to return the alerts that this template is assigned to.")
                                                                                @RequestParam(value = "require", required = false, defaultValue = "") final Set<String> require)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // As in every endpoint here, the admin check comes before anything reaches the service.
        validateAdminRights("Get Alert Email Template");

        Set<String> formattedParam = trimAndToLowerParams(require);

        // Uses the same normalized match as the listing endpoint: any value that normalizes to
        // "alert-assignments" selects the variant that carries alerts.
        if (!require.isEmpty() && formattedParam.contains(ALERT_ASSIGNMENT)) {
            // Both branches throw a DpaException with status 422 when no template has the given
            // id, so a missing template never returns an empty body.
            return buildOkResponse(getTemplateWithAlerts(templateId));
        }

        return buildOkResponse(getTemplate(templateId));
    }

    @PutMapping("/{templateId}")
    @ApiOperation(value = "Update the specified alert email template.")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Updated."),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    public ResponseEntity<RestResponse<AlertEmailTemplateDTO>> updateAlertEmailTemplate(@ApiParam(value = "The ID of the email template you want to update.")
                                                                                        @PathVariable("templateId") long templateId,
                                                                                        @ApiParam(value = "The attributes of the email template.", name = "templateBody")
                                                                                        @RequestBody AlertEmailTemplateDTO templateBody)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Update Alert Email template");

        // The id always comes from the path, never from the body, so an id sent in the JSON cannot
        // redirect the update to another template.
        AlertEmailTemplate toUpdate = AlertEmailTemplate.builder()
                .setId(templateId)
                .setName(templateBody.getName())
                .setDescription(templateBody.getDescription())
                .setEmailTextFormat(templateBody.getEmailTextFormat())
                .setSubject(templateBody.getSubject())
                .setBody(templateBody.getBody())
                .build();
        // The service returns the stored state, and that is what is mapped back to the client
        // instead of the request values.
        AlertEmailTemplate updatedTemplate = alertEmailTemplateService.updateEmailTemplate(toUpdate, false);

        AlertEmailTemplateDTO result = emailTemplateMapperToDto.apply(updatedTemplate);
        // Problems recorded in RestMessageHandler during the service call turn the reply into a
        // bad request, yet the resulting DTO is still sent so the client can see the current
        // state.
        return !RestMessageHandler.hasError() && !RestMessageHandler.hasWarning() ? buildOkResponse(result) : buildBadRequestResponse(result);
    }

    @PostMapping
    @ApiOperation(value = "Import an alert email template.")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Imported"),
            @ApiResponse(code = 400, message = "Unable to import template.")
    })
    public ResponseEntity<RestResponse<AlertEmailTemplateDTO>> importAlertTemplate(@ApiParam(value = "If an email template with the specified name already exists, override the existing definition.", defaultValue = "false")
                                                                                    @RequestParam(name = "override", required = false, defaultValue = "false") final boolean override,
                                                                                    @ApiParam(value = "The definition of the email template.", name = "alertEmailTemplateDTO")
                                                                                    @RequestBody AlertEmailTemplateDTO alertEmailTemplateDTO)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Import Alert Email Template");

        // No id is set, so the service picks the identity; the override flag decides whether an
        // existing template with the same name gets replaced.
        AlertEmailTemplate alertEmailTemplate = AlertEmailTemplate.builder()
                .setName(alertEmailTemplateDTO.getName())
                .setDescription(alertEmailTemplateDTO.getDescription())
                .setEmailTextFormat(alertEmailTemplateDTO.getEmailTextFormat())
                .setSubject(alertEmailTemplateDTO.getSubject())
                .setBody(alertEmailTemplateDTO.getBody())
                .build();
        // The service's returned template replaces the local one, so the response carries what was
        // actually stored.
        alertEmailTemplate = alertEmailTemplateService.importEmailTemplate(alertEmailTemplate, override, false);

        AlertEmailTemplateDTO result = emailTemplateMapperToDto.apply(alertEmailTemplate);
        // A clean import answers with a created response; any error or warning recorded during the
        // call turns it into a bad request that still carries the DTO.
        return !RestMessageHandler.hasError() && !RestMessageHandler.hasWarning() ? buildCreatedResponse(result) : buildBadRequestResponse(result);
    }

    @PutMapping("/{templateId}/default")
    @ApiOperation(value = "Set the alert template as default.")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Updated."),
            @ApiResponse(code = 400, message = "An error occurred")
    })
    @ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
    public void setDefaultAlertEmailTemplate(@Context final HttpServletRequest httpServletRequest, @ApiParam(value = "The ID of the email template you want to update.")
                                             @PathVariable("templateId") long templateId) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Update Alert Email template - set default");

        // Returns no body; the 204 status comes from the @ResponseStatus annotation, and any
        // failure surfaces only through an exception from the service.
        alertEmailTemplateService.setDefaultEmailTemplate(templateId);
    }

    @DeleteMapping("/{templateId}")
    @ApiOperation(value = "Delete the specified alert email template.")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Deleted"),
            @ApiResponse(code = 400, message = "An error occurred"),
            @ApiResponse(code = 404, message = "Alert email template not found"),
            @ApiResponse(code = 422, message = "Unprocessable Entity")
    })
    @ResponseStatus(org.springframework.http.HttpStatus.NO_CONTENT)
    public void deleteAlertEmailTemplate(@ApiParam(value = "The ID of the email template.", required = true)
                                         @PathVariable("templateId") long templateId,
                                         @ApiParam(value = "Delete the specified email template even if it is assigned to alerts.", defaultValue = "false")
                                         @RequestParam(name = "force", required = false, defaultValue = "false") final boolean force)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Delete Alert Email Template");

        // The force flag is passed through unchanged; the service decides whether a template still
        // assigned to alerts may be deleted.
        alertEmailTemplateService.deleteEmailTemplate(templateId, force);
    }

    /**
     * Resolves a template by id or throws DpaException with INVALID_ARGUMENT and HTTP 422, then
     * maps it without alert assignments.
     */
    private AlertEmailTemplateDTO getTemplate(long templateId) {
        // The exception is built inline here; the with-alerts lookups build an equivalent one
        // through dpaException.
        AlertEmailTemplate template = alertEmailTemplateService.getEmailTemplate(templateId).orElseThrow(() ->
                new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY, "Couldn't find the template with ID: " + templateId + "."));
        return emailTemplateMapperToDto.apply(template);
    }

    /**
     * Fetches the template and its alert assignments in one service call that returns them as a
     * pair, then maps both into one DTO.
     */
    private AlertEmailTemplateDTO getTemplateWithAlerts(long templateId) {
        Pair<AlertEmailTemplate, List<AlertForEmailTemplate>> template = alertEmailTemplateService.getEmailTemplateWithAlerts(templateId).orElseThrow(dpaException(templateId));
        return emailTemplateWithAlertsMapperToDto.apply(template);
    }

    /**
     * Combines the default-id lookup with the with-alerts fetch; an id that matches no template
     * raises the same 422 exception as any other missing id.
     */
    private AlertEmailTemplateDTO getDefaultTemplateWithAlerts() {
        long templateId = alertEmailTemplateService.getDefaultEmailTemplateId();
        Pair<AlertEmailTemplate, List<AlertForEmailTemplate>> template = alertEmailTemplateService.getEmailTemplateWithAlerts(templateId).orElseThrow(dpaException(templateId));
        return emailTemplateWithAlertsMapperToDto.apply(template);
    }

    /**
     * Returns a supplier so the exception and its message are built only when the Optional is
     * empty, and the id appears in the message for the client.
     */
    private static Supplier<DpaException> dpaException(long templateId) {
        return () -> new DpaException(ExceptionCode.INVALID_ARGUMENT, MessageSeverity.ERROR, HttpStatus.UNPROCESSABLE_ENTITY,
                "Couldn't find the template with ID: " + templateId + ".");
    }

    /**
     * Keeps the service's ordering and returns a mutable list, which the caller copies into its
     * own accumulating list.
     */
    private List<AlertEmailTemplateDTO> getAllTemplates() {
        return alertEmailTemplateService.getAllEmailTemplates().stream()
                .map(emailTemplateMapperToDto)
                .collect(Collectors.toList());
    }

    /**
     * Sorting by id gives a predictable order no matter how the service's map iterates; for
     * example ids 7, -1 and 3 come out as -1, 3, 7.
     */
    private List<AlertEmailTemplateDTO> getAllTemplatesWithAlerts() {
        return alertEmailTemplateService.getAllEmailTemplatesWithAlerts().entrySet().stream()
                .map(emailTemplatesWithAlertsMapperToDto)
                .sorted(Comparator.comparing(AlertEmailTemplateDTO::getId))
                .collect(Collectors.toList());
    }

    /**
     * Collecting into a set merges values that become equal after normalization, so
     * "Alert-Assignments" and "alert-assignments " count as a single entry; toLowerCase follows
     * the default locale.
     */
    private Set<String> trimAndToLowerParams(Set<String> params) {
        return params.stream()
                .map(String::trim)
                .map(String::toLowerCase)
                .collect(Collectors.toSet());
    }
}
