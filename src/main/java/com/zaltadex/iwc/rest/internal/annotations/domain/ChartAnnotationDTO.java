/*
 * Holds one chart annotation as it is serialized to JSON. All fields are set once in the
 * constructor. The time is formatted to an ISO offset string at construction, so callers read it
 * back only as text.
 */
package com.zaltadex.iwc.rest.internal.annotations.domain;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.ZonedDateTime;

public class ChartAnnotationDTO {

	private final long id;

	private final int databaseId;

	private final String title;

	private final String description;

	private final String createdBy;

	/**
	 * Stored as text rather than as a ZonedDateTime, so the JSON output carries the formatted
	 * string directly.
	 */
	private final String time;

	public ChartAnnotationDTO(
			final long id,
			final int databaseId,
			final String title,
			final String description,
			final String createdBy,
			final ZonedDateTime time) {

		this.id = id;
		this.databaseId = databaseId;
		this.title = title;
		this.description = description;
		this.createdBy = createdBy;
		// Formatting happens here, once, and not on each call to getTime.
		this.time = DateTimeUtils.zdtToIsoOffsetString(time);
	}

	public long getId() {
		return id;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Jackson leaves the description out of the JSON when it is null or an empty string.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public String getDescription() {
		return description;
	}

	/**
	 * As with the description, a null or empty creator is left out of the JSON.
	 */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public String getCreatedBy() {
		return createdBy;
	}

	public String getTime() {
		return time;
	}
}
