/*
 * Read-only REST view of one column inside an index; fromProperty copies the data-layer
 * IndexColumn's name, sort direction and included-column flag.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.zaltadex.iwc.data.currentdefs.domain.IndexColumn;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class IndexColumnDTO {
	private final String name;
	private final Boolean ascendingSort;
	private final Boolean includedColumn;

	public IndexColumnDTO(String name, Boolean ascendingSort, Boolean includedColumn) {
		this.name = name;
		this.ascendingSort = ascendingSort;
		this.includedColumn = includedColumn;
	}

	public static IndexColumnDTO fromProperty(IndexColumn indexColumn) {
		return new IndexColumnDTO(indexColumn.getName(), indexColumn.isAscendingSort(), indexColumn.isIncludedColumn());
	}

	public String getName() {
		return name;
	}

	/**
	 * The explicit name keeps this property in the JSON, because Jackson by default detects
	 * is-prefixed getters only when they return primitive boolean, not Boolean.
	 */
	@JsonProperty("ascendingSort")
	public Boolean isAscendingSort() {
		return ascendingSort;
	}

	/**
	 * Named explicitly for the same reason as ascendingSort.
	 */
	@JsonProperty("includedColumn")
	public Boolean isIncludedColumn() {
		return includedColumn;
	}
}
