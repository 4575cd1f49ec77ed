/*
 * Serves the chart annotations of one monitored database over a time interval, read from stored
 * custom events. The GET handler first refuses user-manager callers, then looks up the database,
 * then validates the interval. It turns both ends of the interval into epoch milliseconds for the
 * custom event service and maps each returned event to a ChartAnnotationDTO through
 * AnnotationMapper.
 */
package com.zaltadex.iwc.rest.internal.annotations;

import com.zaltadex.iwc.events.service.CustomEventService;
import com.zaltadex.iwc.repository.exceptions.RepositoryAccessException;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;
import com.zaltadex.iwc.rest.common.RestParameterUtils;
import com.zaltadex.iwc.rest.common.controllers.RepositoryRestController;
import com.zaltadex.iwc.rest.common.domain.exceptions.InvalidDateTimeRangeException;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;
import com.zaltadex.iwc.rest.internal.annotations.domain.ChartAnnotationDTO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiParam;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/databases/{databaseId}/annotations")
@Api(tags = "Annotation Controller", description = " ")
public class AnnotationController extends RepositoryRestController {

	/**
	 * Source of the custom events that are returned as annotations; injected by the
	 * "customEventService" qualifier.
	 */
	private final CustomEventService customEventService;

	@Autowired
	public AnnotationController(
			@Qualifier("customEventService") final CustomEventService customEventService) {

		this.customEventService = customEventService;
	}

	@GetMapping
	public ResponseEntity<RestResponse<List<ChartAnnotationDTO>>> getAnnotations(
			@PathVariable("databaseId") final int databaseId,
			@ApiParam(value = "Inclusive start time of the interval.", example = "2018-10-20T09:12:00+02:00") @RequestParam("startTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime startTime,
			@ApiParam(value = "Exclusive end time of the interval.", example = "2018-11-20T09:42:00+02:00") @RequestParam("endTime") @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) final OffsetDateTime endTime)
			throws RepositoryNotAccessibleException, RepositoryAccessException {

		// Runs before any repository access, so a refused caller never triggers a database lookup
		// or an event query.
		preventUserManagerAccess("Get annotations");

		// The returned database is not used here; only the call's own effects on the request
		// matter.
		getRepository().getDatabaseById(databaseId);

		// An invalid range is rejected before the event service is called, so no query runs for
		// it.
		if(!RestParameterUtils.isDateTimeRangeValid(startTime, endTime)) {
			throw new InvalidDateTimeRangeException("startTime", startTime, "endTime", endTime);
		}

		// Converting through Instant drops the offset, so 2018-10-20T09:12:00+02:00 and
		// 2018-10-20T07:12:00Z give the same millisecond value. Events are mapped in the order the
		// service returns them.
		return buildOkResponse(customEventService.getCustomEventsForDatabase(
				databaseId,
				startTime.toInstant().toEpochMilli(),
				endTime.toInstant().toEpochMilli())
				.stream()
				.map(AnnotationMapper::fromCustomEvent)
				.collect(Collectors.toList())
		);
	}

	@PostMapping
	public ResponseEntity<RestResponse<ChartAnnotationDTO>> createAnnotation(@RequestBody ChartAnnotationDTO chartAnnotation)
			throws RepositoryNotAccessibleException, RepositoryAccessException {

		throw new UnsupportedOperationException("Create annotation not supported.");
	}

	@PutMapping
	public ResponseEntity<RestResponse<Object>> updateAnnotation(@RequestBody ChartAnnotationDTO chartAnnotation)
			throws RepositoryNotAccessibleException, RepositoryAccessException {

		throw new UnsupportedOperationException("Update annotation not supported.");
	}

	@DeleteMapping(value = "/{annotationId}")
	public ResponseEntity<RestResponse<Object>> deleteAnnotation(@PathVariable("annotationId") final long annotationId)
			throws RepositoryNotAccessibleException, RepositoryAccessException {

		throw new UnsupportedOperationException("Delete annotation not supported.");
	}
}
