/*
 * Immutable REST view of a table's best-practice checks. fromProperty copies the five Boolean
 * flags from the data-layer BestPractices into the constructor, and the getters expose them to
 * Jackson for serialization. Because of NON_NULL, a flag left null is dropped from the JSON rather
 * than written as null.
 */
package com.zaltadex.iwc.rest.internal.currentdefs.domain;

import com.zaltadex.iwc.data.currentdefs.domain.BestPractices;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BestPracticesDTO {
	private final Boolean primaryKeyDefined;
	private final Boolean indexesDefined;
	private final Boolean foreignKeysIndexed;
	private final Boolean noOverlappingIndexes;
	private final Boolean noWideIndex;

public BestPracticesDTO(Boolean primaryKeyDefined, Boolean indexesDefined, Boolean foreignKeysIndexed, Boolean noOverlappingIndexes, Boolean noWideIndex) {
		this.primaryKeyDefined = primaryKeyDefined;
		this.indexesDefined = indexesDefined;
		this.foreignKeysIndexed = foreignKeysIndexed;
		this.noOverlappingIndexes = noOverlappingIndexes;
		this.noWideIndex = noWideIndex;
	}

	/**
	 * Arguments must follow the constructor's parameter order. All five are Boolean, so a swapped
	 * pair still compiles and silently mislabels two checks.
	 */
	public static BestPracticesDTO fromProperty(BestPractices bestPractices) {
		return new BestPracticesDTO(bestPractices.getPrimaryKeyDefined(), bestPractices.getIndexesDefined(),
				bestPractices.getForeignKeysIndexed(), bestPractices.getNoOverlappingIndexes(),
				bestPractices.getNoWideIndex());
	}

	public Boolean getPrimaryKeyDefined() {
		return primaryKeyDefined;
	}

	public Boolean getIndexesDefined() {
		return indexesDefined;
	}

	public Boolean getForeignKeysIndexed() {
		return foreignKeysIndexed;
	}

	public Boolean getNoOverlappingIndexes() {
		return noOverlappingIndexes;
	}

public Boolean getNoWideIndex() {
	return noWideIndex;
}
}
