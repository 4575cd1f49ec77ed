/*
 * Serves the REST endpoints under /alerts: the current alert statuses, the status detail of one
 * alert on one database, single-value and multi-value histories, event history, alert definitions,
 * feature configuration, and acknowledgement of an alert. Each read endpoint first calls the
 * inherited preventUserManagerAccess, then asks AlertStatusService for domain objects and maps
 * them into DTOs returned through buildOkResponse, or through buildNotFoundResponse when the
 * service returns null. Acknowledgement instead checks demo mode and the per-database
 * alert-management right on the repository before calling the service. History values become
 * strings through writeAlertValue, and per-status recipient sets are merged by getRecipients.
 */
package com.zaltadex.iwc.rest.internal.alerts;

import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.alerts.AlertNotificationTrigger;
import com.zaltadex.iwc.repository.exceptions.InsufficientRepositoryPrivilegesException;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.alerts.domain.AcknowledgeInputDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.AlertCurrentStatusDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.AlertDatabaseInstanceDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.AlertDefinitionDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.AlertStatusConfigurationDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.AlertStatusDetailDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.AcknowledgeEventDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.AlertAcknowledgeDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.AlertStatusEventDetailsDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.AlertStatusEventPropertiesDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.CurrentMultiResultDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.HistoryEventsDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.StatusEventDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.history.AlertValueDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.history.MultiResultHistoryDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.history.MultiResultValueDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.history.SingleResultHistoryDto;
import com.zaltadex.iwc.rest.internal.alerts.domain.detail.history.SingleResultValueDto;
import com.telletix.dpa.alert.definition.domain.AlertDefinition;
import com.telletix.dpa.alert.domain.AcknowledgeDetail;
import com.telletix.dpa.alert.domain.AlertReturnType;
import com.telletix.dpa.alert.domain.AlertStatus;
import com.telletix.dpa.alert.status.AlertAlreadyAcknowledgedException;
import com.telletix.dpa.alert.status.AlertStatusService;
import com.telletix.dpa.alert.status.detail.domain.AcknowledgeEvent;
import com.telletix.dpa.alert.status.detail.domain.HistoryEvents;
import com.telletix.dpa.alert.status.detail.domain.StatusEvent;
import com.telletix.dpa.alert.status.domain.AlertStatusDetail;
import com.telletix.dpa.alert.status.result.domain.MultiResultHistory;
import com.telletix.dpa.alert.status.result.domain.SingleResultHistory;
import com.telletix.dpa.alert.template.domain.AlertTemplate;
import com.telletix.dpa.alert.template.factory.AlertTemplateFactory;
import com.telletix.dpa.rest.HttpStatus;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.Serializable;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/alerts")
@Api(tags = {"Alert Status Controller"}, description = " ")
public class AlertStatusController extends RepositoryRestController {
    // Shared formatter for numeric alert values: up to 5 fractional digits, none forced, grouping
    // per the default locale. NumberFormat is not thread-safe, so each call formats with a copy
    // of this shared instance.
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance();

    static {
        // For example, 3.1415926 prints as 3.14159 and 2.50 prints as 2.5; rounding follows the
        // NumberFormat default, which is half-even.
        NUMBER_FORMAT.setMaximumFractionDigits(5);
        NUMBER_FORMAT.setMinimumFractionDigits(0);
    }

    // Supplies every alert status, history, definition and acknowledgement used by the endpoints
    // below.
    private final AlertStatusService alertStatusService;
    // Resolves a status's template id to the template whose category and name are shown in the
    // status list.
    private final AlertTemplateFactory alertTemplateFactory;
    // Read only by the configuration endpoint, for repository-level parameters.
    private final IgniteParameterService igniteParameterService;

    @Autowired
    public AlertStatusController(AlertStatusService alertStatusService, AlertTemplateFactory alertTemplateFactory, IgniteParameterService igniteParameterService) {
        this.alertStatusService = alertStatusService;
        this.alertTemplateFactory = alertTemplateFactory;
        this.igniteParameterService = igniteParameterService;
    }

    @GetMapping("/statuses")
    public ResponseEntity<RestResponse<List<AlertCurrentStatusDto>>> getAlertStatuses() {
        // Runs before any data is read, with a text naming the operation; every read endpoint here
        // starts this way.
        preventUserManagerAccess("Get current alert statuses.");

        return buildOkResponse(alertStatusService.getCurrentAlertStatuses().stream()
                .map(as -> {
                    // The template is looked up once per status, so the cost grows with the number
                    // of current alerts.
                    AlertTemplate template = alertTemplateFactory.getTemplate(as.getTemplateId());
                    // requireNonNull throws NullPointerException when no template exists for the
                    // id, which fails the whole list rather than dropping that one entry.
                    return new AlertCurrentStatusDto(as.getAlertId(), as.getStatus(), as.getAlertName(), Objects.requireNonNull(template).getCategory(), template.getName(),
                            new AlertDatabaseInstanceDto(as.getDatabaseInstance()),
                            as.getLastRun(),
                            as.getLastChange(),
                            as.getAcknowledgeDetail() == null ? null : new AlertAcknowledgeDto(as.getAcknowledgeDetail().getUser(), as.getAcknowledgeDetail().getDateTime(), as.getAcknowledgeDetail().getAcknowledge(),
                                    as.getAcknowledgeDetail().getNote())
                    );
                })
                .collect(Collectors.toList())
        );
    }


    // Spring joins this path to the /alerts prefix even without a leading slash.
    @GetMapping("{alertId}/databases/{databaseId}/status")
    public ResponseEntity<RestResponse<AlertStatusDetailDto>> getAlertStatusDetail(
            @PathVariable("alertId") int alertId,
            @PathVariable("databaseId") int databaseId) {

        preventUserManagerAccess("Get alert status details.");

        // A null result means no status exists for this alert and database pair, and the endpoint
        // answers not found.
        AlertStatusDetail value = alertStatusService.getAlertStatusDetail(alertId, databaseId);
        if (value != null) {
            // A null multi-value list stays null in the DTO instead of becoming an empty list, and
            // a missing acknowledgement likewise maps to null.
            return buildOkResponse(new AlertStatusDetailDto(
                    value.getStatus(),
                    value.getValue(),
                    value.getMultiValue() == null ? null : value.getMultiValue().stream()
                            .map(r -> new CurrentMultiResultDto(r.getName(), r.getValue(), r.getDescription(), r.getStatus()))
                            .collect(Collectors.toList()),
                    value.getDescription(),
                    value.getDbName(),
                    value.getLastRun(),
                    value.getLastChange(),
                    value.getAcknowledgeDetail() == null ? null :
                            new AlertAcknowledgeDto(value.getAcknowledgeDetail().getUser(),
                                    value.getAcknowledgeDetail().getDateTime(),
                                    value.getAcknowledgeDetail().getAcknowledge(),
                                    value.getAcknowledgeDetail().getNote())));
        } else {
            return buildNotFoundResponse();
        }

    }

    // startTime and endTime must be ISO date-time strings with an offset so they bind to
    // ZonedDateTime; loadAll is passed to the service unchanged.
    @GetMapping("{alertId}/databases/{databaseId}/single-value-status-history")
    public ResponseEntity<RestResponse<SingleResultHistoryDto>> getAlertSingleValueStatusHistory(
            @PathVariable("alertId") int alertId,
            @PathVariable("databaseId") int databaseId,
            @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) ZonedDateTime startTime,
            @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) ZonedDateTime endTime,
            @RequestParam("loadAll") boolean loadAll) {

        preventUserManagerAccess("Get alert status history.");

        // The result is used without a null check; each row's value is rendered with that row's
        // own return type, and its recipients are flattened across statuses.
        SingleResultHistory alertSingleResultHistory = alertStatusService.getAlertSingleResultHistory(startTime, endTime, alertId, databaseId, loadAll);
        return buildOkResponse(new SingleResultHistoryDto(alertSingleResultHistory.getReturnType(),
                alertSingleResultHistory.getResults().stream()
                        .map(arv -> new SingleResultValueDto(
                                arv.getActionDate(),
                                new AlertValueDto(
                                        writeAlertValue(arv.getValue().getValue(), arv.getReturnType()),
                                        arv.getValue().getStatus(),
                                        arv.getValue().getDescription()),
                                getRecipients(arv.getRecipients())))
                        .collect(Collectors.toList())));
    }

    // Uses the same parameters as the single-value history, but each row holds a map of named
    // values instead of one value.
    @GetMapping("{alertId}/databases/{databaseId}/multi-value-status-history")
    public ResponseEntity<RestResponse<MultiResultHistoryDto>> getAlertMultiValueStatusHistory(
            @PathVariable("alertId") int alertId,
            @PathVariable("databaseId") int databaseId,
            @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) ZonedDateTime startTime,
            @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) ZonedDateTime endTime,
            @RequestParam("loadAll") boolean loadAll) {

        preventUserManagerAccess("Get alert status history.");

        // Every value in a row is formatted with the row's return type, and entries are
        // re-collected into an unmodifiable map; keys come from an existing map, so they cannot
        // collide.
        MultiResultHistory multiResultHistory = alertStatusService.getAlertMultiResultHistory(startTime, endTime, alertId, databaseId, loadAll);
        return buildOkResponse(new MultiResultHistoryDto(multiResultHistory.getReturnType(),
                multiResultHistory.getResults().stream()
                        .map(mrv -> new MultiResultValueDto(
                                mrv.getStatus(),
                                mrv.getActionDate(),
                                mrv.getValues().entrySet().stream()
                                        .map(e -> ImmutablePair.of(e.getKey(), new AlertValueDto(
                                                writeAlertValue(e.getValue().getValue(), mrv.getReturnType()),
                                                e.getValue().getStatus(),
                                                e.getValue().getDescription())))
                                        .collect(Collectors.toUnmodifiableMap(Pair::getKey, Pair::getValue)),
                                getRecipients(mrv.getRecipients())))
                        .collect(Collectors.toList())));
    }

    // Builds the union of all recipient addresses, whatever the status they were filed under. For
    // example, two statuses mapping to {a, b} and {b} give {a, b}. The result is a plain Set with
    // no guaranteed order, and a null map throws NullPointerException.
    @NotNull
    private Set<String> getRecipients(Map<AlertStatus, Set<String>> recipients) {
        return recipients.values().stream()
                .flatMap(Set::stream).collect(Collectors.toSet());
    }

    @GetMapping(value = "/{alertId}/definition")
    public ResponseEntity<RestResponse<AlertDefinitionDto>> alertDefinition(@PathVariable("alertId") int alertId) {

        preventUserManagerAccess("Get alert definition.");

        // A null definition gives a not-found response rather than an empty body.
        AlertDefinition alertDefinition = alertStatusService.getAlertDefinition(alertId);
        if (alertDefinition != null) {
            return buildOkResponse(new AlertDefinitionDto(alertDefinition));
        } else {
            return buildNotFoundResponse();
        }
    }

    // Takes alertId and the database id (named dbId) as query parameters, unlike the path-based
    // endpoints above.
    @GetMapping(value = "/details")
    public ResponseEntity<RestResponse<HistoryEventsDto>> alertHistoryDetails(@RequestParam("alertId") int alertId,
                                                                              @RequestParam("dbId") int databaseId,
                                                                              @RequestParam("loadAll") boolean loadAll) {
        preventUserManagerAccess("Get alert history details.");

        HistoryEvents historyEvents = alertStatusService.getAlertEventHistory(alertId, databaseId, loadAll);

        // The service result goes straight into transformToDto, which reads both event lists and
        // the total count.
        return buildOkResponse(transformToDto(historyEvents));
    }

    // Does not call preventUserManagerAccess; access rests only on the repository checks below.
    @PutMapping(value = "/{alertId}/databases/{databaseId}/acknowledge")
    public ResponseEntity<RestResponse<AlertAcknowledgeDto>> doAcknowledge(
            @PathVariable("alertId") int alertId,
            @PathVariable("databaseId") int databaseId,
            @RequestBody AcknowledgeInputDto acknowledgeInput
    ) throws DpaException, RepositoryNotAccessibleException, RepositoryAccessException {

        // Demo mode is checked first, so the database lookup and the permission check run only
        // outside demo mode; any failing check falls through to the privileges exception at the
        // end.
        if (!getRepository().isDemoMode() && getRepository().userCanManageAlertsForDatabase(getRepository().getDatabaseById(databaseId))) {
            AcknowledgeDetail acknowledgeDetail;
            try {
                // The acknowledging user is taken from the repository session, not from the
                // request body.
                acknowledgeDetail = alertStatusService.acknowledge(alertId, databaseId, acknowledgeInput.getAcknowledgeType(), acknowledgeInput.getNote(), getRepository().getUserName());
            } catch (AlertAlreadyAcknowledgedException e) {
                // An alert that is already acknowledged yields a CONFLICT error, with the earlier
                // acknowledger's name attached as the "user" context entry.
                throw new DpaException(ExceptionCode.UNSUPPORTED_OPERATION, MessageSeverity.ERROR, HttpStatus.CONFLICT)
                        .addContextInfo("user", ParameterType.STRING, e.getUser());
            }
            return buildOkResponse(new AlertAcknowledgeDto(
                    acknowledgeDetail.getUser(),
                    acknowledgeDetail.getDateTime(),
                    acknowledgeDetail.getAcknowledge(),
                    acknowledgeDetail.getNote()
            ));
        }

        // Reached whenever the repository is in demo mode or the user lacks the alert-management
        // right for this database.
        throw new InsufficientRepositoryPrivilegesException(getRepository(), "Acknowledge alert.");
    }


    @GetMapping("/config")
    @ApiOperation("Gets configuration for the alert status feature.")
    public ResponseEntity<RestResponse<AlertStatusConfigurationDto>> getAlertStatusConfiguration() {
        preventUserManagerAccess("Get configuration for the alert status feature.");

        // Combines two repository parameters: the notification trigger, parsed from its string
        // form by AlertNotificationTrigger.fromString, and the number of days alertable events are
        // kept, read as an integer.
        AlertStatusConfigurationDto alertStatusConfiguration = new AlertStatusConfigurationDto(
                AlertNotificationTrigger.fromString(
                        igniteParameterService.getRepositoryParameterValue(Parameter.ALERT_NOTIFICATION_TRIGGER).getString()
                ),
                igniteParameterService.getRepositoryParameterValue(Parameter.ALERTABLE_EVENT_KEEP_DAYS).getInteger()
        );
        return buildOkResponse(alertStatusConfiguration);
    }


    // Maps status events and acknowledge events into two separate lists. The total count is copied
    // from the domain object, not computed from the list sizes, so it may differ from them.
    private HistoryEventsDto transformToDto(HistoryEvents events) {
        List<StatusEventDto> statusEvents = events.getStatusEvents().stream()
                .map((StatusEvent s) -> {
                    // The status period is sent as whole seconds between the detail's from and to
                    // times. For example, 10:00:00 to 10:05:30 gives 330; a to before from gives a
                    // negative number.
                    StatusEventDto statusEventDto = new StatusEventDto(s.getEventDate(), s.getEventType(),
                            new AlertStatusEventDetailsDto(
                                    s.getDetail().getAlertStatus(),
                                    Duration.between(s.getDetail().getFrom(), s.getDetail().getTo()).toSeconds(),
                                    s.getDetail().getCount(),
                                    new AlertStatusEventPropertiesDto(
                                            getRecipients(s.getDetail().getEmails()),
                                            acknowledgeToDto(s.getDetail().getAcknowledge())
                                    )));

                    return statusEventDto;

                }).collect(Collectors.toList());

        List<AcknowledgeEventDto> acknowledgeEvents = events.getAcknowledgeEvents().stream()
                .map((AcknowledgeEvent a) -> {
                    // The acknowledgement time in the DTO is the event date, not a time read from
                    // the detail.
                    AcknowledgeEventDto acknowledgeEventDto = new AcknowledgeEventDto(a.getEventDate(), a.getEventType(), new AlertAcknowledgeDto(
                            a.getDetail().getUser(),
                            a.getEventDate(),
                            a.getDetail().getAcknowledge(),
                            a.getDetail().getNote()
                    ));

                    return acknowledgeEventDto;
                })
                .collect(Collectors.toList());

        // The arguments follow the HistoryEventsDto constructor order: count, then acknowledge
        // events, then status events.
        return new HistoryEventsDto(events.getAllEventsTotalCount(), acknowledgeEvents, statusEvents);
    }

    // Performs the same mapping as the inline acknowledgement conversions above, but returns null
    // for a null input so status events without an acknowledgement still map.
    private AlertAcknowledgeDto acknowledgeToDto(AcknowledgeDetail acknowledgeDetail) {
        if (acknowledgeDetail == null) {
            return null;
        }
        return new AlertAcknowledgeDto(acknowledgeDetail.getUser(), acknowledgeDetail.getDateTime(), acknowledgeDetail.getAcknowledge(), acknowledgeDetail.getNote());
    }

    // Public and static, so other classes can render alert values the same way.
    @Nullable
    public static <T extends Serializable> String writeAlertValue(@Nullable T value, AlertReturnType alertReturnType) {
        // A missing value stays null instead of becoming the text "null".
        if (value == null) {
            return null;
        }
        // NUMERIC values go through a clone of the shared formatter, because NumberFormat keeps
        // internal state while formatting. For example, 12345.678901 becomes "12,345.6789" in an
        // English locale. NumberFormat.format throws IllegalArgumentException when a NUMERIC value
        // is not a Number; other return types use toString.
        return alertReturnType == AlertReturnType.NUMERIC ? ((NumberFormat) NUMBER_FORMAT.clone()).format(value) : value.toString();
    }

}
