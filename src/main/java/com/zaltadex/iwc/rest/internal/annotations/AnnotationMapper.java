/*
 * Converts stored custom events into the annotation DTOs sent by the REST layer, copying the
 * identifying and text fields as they are and turning the event time from epoch milliseconds into
 * a zoned date-time.
 */
package com.zaltadex.iwc.rest.internal.annotations;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.events.CustomEvent;
import com.zaltadex.iwc.rest.internal.annotations.domain.ChartAnnotationDTO;
import com.telletix.data.NotImplementedException;

final class AnnotationMapper {

	private AnnotationMapper() {}

	/**
	 * The entity id becomes the annotation id, and the event title becomes the annotation title.
	 */
	static ChartAnnotationDTO fromCustomEvent(final CustomEvent customEvent) {

		return new ChartAnnotationDTO(
				customEvent.getEntityId(),
				customEvent.getDatabaseId(),
				customEvent.getEventTitle(),
				customEvent.getDescription(),
				customEvent.getCreatedBy(),
				DateTimeUtils.zdtFromMillis(customEvent.getEventTime())
		);
	}

	static CustomEvent toCustomEvent(final ChartAnnotationDTO chartAnnotation) {
		throw new NotImplementedException("Support for annotation management is not implemented yet.");
	}
}
