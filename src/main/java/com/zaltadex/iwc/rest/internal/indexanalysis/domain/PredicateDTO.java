/*
 * Immutable pairing of a predicate type with its text value, used for the predicate list of a
 * PlanStepDTO.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.zaltadex.idc.database.indexanalysis.domain.PredicateType;

public final class PredicateDTO {

    private final PredicateType type;
    private final String value;

    public PredicateDTO(PredicateType type, String value) {
        this.type = type;
        this.value = value;
    }

    public PredicateType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
