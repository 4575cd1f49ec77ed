/*
 * REST view of one table index: name, type, uniqueness, disabled state, size, usage and statistics
 * timings, wide-index flag and ordered column list. fromProperty copies the data-layer TableIndex
 * field by field and maps each index column through IndexColumnDTO.fromProperty into an
 * unmodifiable list.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * NON_EMPTY omits null wrappers and an empty columns list from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class TableIndexDTO {
	private final String name;
	private final String type;
	private final boolean unique;
	private final Boolean disabled;
	private final Long millisSinceLastUsed;
	private final Long millisSinceLastStatsUpdate;
	private final boolean usedSinceStartup;
	private final long size;
	private final Boolean wideIndex;
	private final List<IndexColumnDTO> columns;

	/**
	 * Parameter order differs from field order: millisSinceLastStatsUpdate comes before size and
	 * millisSinceLastUsed after it. All three are numeric, so a caller must follow this signature
	 * exactly.
	 */
	public TableIndexDTO(String name, String type, boolean unique, Boolean disabled, Long millisSinceLastStatsUpdate,
			long size, Long millisSinceLastUsed, boolean usedSinceStartup, Boolean wideIndex, List<IndexColumnDTO> columns) {
		this.name = name;
		this.type = type;
		this.unique = unique;
		this.disabled = disabled;
		this.millisSinceLastStatsUpdate = millisSinceLastStatsUpdate;
		this.millisSinceLastUsed = millisSinceLastUsed;
		this.usedSinceStartup = usedSinceStartup;
		this.size = size;
		this.wideIndex = wideIndex;
		this.columns = columns;
	}

	public static TableIndexDTO fromProperty(TableIndex index) {
		return new TableIndexDTO(index.getName(), index.getType(), index.isUnique(),
				index.isDisabled(), index.getMillisSinceLastStatsUpdate(), index.getSize(), index.getMillisSinceLastUsed(),
				index.isUsedSinceStartup(), index.isWideIndex(),
				index.getColumns().stream()
						.map(IndexColumnDTO::fromProperty)
						.collect(Collectors.toUnmodifiableList()));
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public boolean isUnique() {
		return unique;
	}

	/**
	 * Named explicitly because Jackson does not by default detect an is-getter that returns
	 * Boolean.
	 */
	@JsonProperty("disabled")
	public Boolean isDisabled() {
		return disabled;
	}

	public long getSize() {
		return size;
	}

	public Long getMillisSinceLastUsed() {
		return millisSinceLastUsed;
	}

	public Long getMillisSinceLastStatsUpdate() {
		return millisSinceLastStatsUpdate;
	}

	public boolean isUsedSinceStartup() {
		return usedSinceStartup;
	}

	public List<IndexColumnDTO> getColumns() {
		// Returns a new mutable copy on each call, so changes a caller makes never reach the
		// stored unmodifiable list.
		return new ArrayList<>(columns);
	}

	public Boolean getWideIndex() {
		return wideIndex;
	}
}
