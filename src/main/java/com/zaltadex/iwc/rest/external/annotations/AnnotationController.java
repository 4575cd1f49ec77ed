/*
 * Exposes REST endpoints under /databases/{databaseId}/annotations that list, create and delete
 * annotations for one database instance, storing each annotation as a custom event through
 * CustomEventService. Every handler calls the inherited validateAdminRights first, then
 * getDatabase with the path ID, and only after both returns does it reach the service. Two private
 * mappers convert between AnnotationDTO and CustomEvent. Times travel to the service as epoch
 * milliseconds and come back as OffsetDateTime in the JVM's default zone. Annotations created here
 * are always stored with type CustomEventType.API.
 */
package com.zaltadex.iwc.rest.external.annotations;

import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.events.CustomEventType;
import com.zaltadex.iwc.events.service.CustomEventService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.common.controllers.DatabaseRestController;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.external.annotations.domain.AnnotationDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;
import io.swagger.annotations.Authorization;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST Endpoint for managing the database annotations.
 */
@RestController
@RequestMapping("/databases/{databaseId}/annotations")
@Api(tags = "Annotations", description = "Manage Annotations", authorizations = @Authorization(value = "Bearer"))
public class AnnotationController extends DatabaseRestController {

    /**
     * Injected under the "customEventService" qualifier; it is the only store this controller
     * reads from or writes to.
     */
    private final CustomEventService customEventService;

    @Autowired
    public AnnotationController(@Qualifier("customEventService") final CustomEventService customEventService) {
        this.customEventService = customEventService;
    }

    /**
     * Retrieve annotations from specific database instance in given time period.
     *
     * @param databaseId the database instance ID.
     * @param startTime inclusive start time of the interval.
     * @param endTime exclusive end time of the interval.
     * @return the annotations from specific database instance in given time period.
     */
    @GetMapping
    @ApiOperation(value = "Retrieve annotations from the specified database instance in the specified time period.")
    public ResponseEntity<RestResponse<List<AnnotationDTO>>> getAnnotations(
            @ApiParam(value = "The ID of the database instance.", required = true) @PathVariable("databaseId") final int databaseId,
            @ApiParam(
                    value = "Inclusive start time of the interval.",
                    required = true,
                    example = "2018-10-20T09:12:00+02:00"
            ) @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime startTime,
            @ApiParam(
                    value = "Exclusive end time of the interval.",
                    required = true,
                    example = "2018-11-20T09:42:00+02:00"
            ) @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime endTime)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // The rights check runs before the database lookup and the range check, so neither is
        // reached unless it returns.
        validateAdminRights("Retrieve annotations");

        // Check that database exists
        getDatabase(databaseId);

        // The range is checked only after the database lookup succeeds; an invalid range throws an
        // exception that names both parameters and their values.
        if (!RestParameterUtils.isDateTimeRangeValid(startTime, endTime)) {
            throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
        }

        // Both bounds become epoch milliseconds and lose their offsets, so 09:12+02:00 and 07:12Z
        // query the same instant. The results are then mapped and sorted ascending by time. All
        // mapped times share the default zone, so this order matches instant order whatever order
        // the service returns.
        return buildOkResponse(
            customEventService.getCustomEventsForDatabase(
                databaseId,
                startTime.toInstant().toEpochMilli(),
                endTime.toInstant().toEpochMilli()
            ).stream()
            .map(this::mapCustomEventToAnnotation)
            .sorted(Comparator.comparing(AnnotationDTO::getTime))
            .collect(Collectors.toList())
        );
    }

    /**
     * Create new annotations in the specified database instance.
     *
     * @param databaseId the database instance ID.
     * @param annotationDTO the annotation to create.
     * @return the created annotation with ID.
     */
    @PostMapping
    @ApiOperation(value = "Create new annotations in the specified database instance.")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Created"),
            @ApiResponse(code = 400, message = "Invalid annotation ID")
    })
    public ResponseEntity<RestResponse<AnnotationDTO>> createAnnotation(
            @ApiParam(value = "The ID of the database instance.", required = true) @PathVariable("databaseId") final int databaseId,
            @ApiParam(value = "The annotation to create.", required = true, name = "annotation") @RequestBody final AnnotationDTO annotationDTO)
            throws RepositoryNotAccessibleException, RepositoryAccessException {
        // As in the other handlers, nothing is saved unless the rights check and the database
        // lookup both return.
        validateAdminRights("Create annotation");

        // Check that database exists
        getDatabase(databaseId);

        // Only title, description, createdBy and time are taken from the request body; any id or
        // type the client supplies is not carried into the event.
        CustomEvent event = mapAnnotationToCustomEvent(databaseId, annotationDTO);
        // The response is built from the event that saveCustomEvent returns, not from the request.
        // It therefore carries that event's entityId as id, and its time in the server zone: a
        // time posted as +02:00 may come back with another offset for the same instant.
        return buildCreatedResponse(mapCustomEventToAnnotation(customEventService.saveCustomEvent(event)));
    }

    /**
     * Remove annotations from the specified database instance.
     *
     * @param databaseId the database instance ID.
     * @param annotationIds ID(s) of the annotations to delete.
     * @return an empty response, or a bad request response if any of the IDs is invalid.
     */
    @DeleteMapping(value = "/{annotationIds}")
    @ApiOperation(value = "Remove annotations from the specified database instance.")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Deleted"),
            @ApiResponse(code = 400, message = "Invalid annotation ID")
    })
    public ResponseEntity<RestResponse<Object>> deleteAnnotations(
            @ApiParam(value = "The ID of the database instance.", required = true) @PathVariable("databaseId") final int databaseId,
            @ApiParam(value = "The ID(s) of the annotation(s) to delete.", required = true) @PathVariable("annotationIds") final Set<Long> annotationIds
    ) throws RepositoryNotAccessibleException, RepositoryAccessException {
        validateAdminRights("Delete annotation");

        // Check that database exists
        getDatabase(databaseId);

        // One reported ID is enough to reject the whole request with 400 before any deletion, so a
        // set like {5, 999}, where 999 is reported, deletes nothing.
        if (!customEventService.checkForInvalidEventIds(databaseId, annotationIds).isEmpty()) {
            return buildBadRequestResponse();
        }

        // annotationIds is bound from a comma-separated path segment such as 3,7,7, which Spring
        // converts into a set, so duplicates collapse before either service call.
        customEventService.deleteCustomEventsForDatabase(databaseId, annotationIds);
        return buildNoContentResponse();
    }

    /**
     * The database ID comes from the path, not the body. A body without a time fails at
     * dto.getTime() with a NullPointerException.
     */
    private CustomEvent mapAnnotationToCustomEvent(final int databaseId, final AnnotationDTO dto) {
        return new CustomEvent.CustomEventBuilder()
                .databaseId(databaseId)
                .eventTitle(dto.getTitle())
                .description(dto.getDescription())
                .createdBy(dto.getCreatedBy())
                .eventTime(dto.getTime().toInstant().toEpochMilli())
                .eventType(CustomEventType.API)
                .build();
    }

    /**
     * The event's entityId becomes the DTO id. Its epoch milliseconds are rendered in
     * ZoneId.systemDefault(), so the offsets in responses depend on server configuration and not
     * on what the client sent.
     */
    private AnnotationDTO mapCustomEventToAnnotation(final CustomEvent event) {
        return new AnnotationDTO(
                event.getEntityId(),
                event.getEventTitle(),
                event.getDescription(),
                event.getCreatedBy(),
                OffsetDateTime.ofInstant(Instant.ofEpochMilli(event.getEventTime()), ZoneId.systemDefault()),
                event.getEventType()
        );
    }
}
