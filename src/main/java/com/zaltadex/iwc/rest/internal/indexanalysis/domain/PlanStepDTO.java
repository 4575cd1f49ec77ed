/*
 * Immutable view of one execution-plan step. It holds the operation, option and row count, four
 * primitive flags, the index used, the predicates, an alarm status and two boxed indexing
 * indicators. The constructor stores each argument as given and derives nothing. A class-wide
 * Jackson rule decides which fields appear in the JSON.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * NON_EMPTY leaves out a null index, status, option, operation or indicator, an empty string, and
 * a null or empty predicate list. Clients must handle those keys being absent.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class PlanStepDTO {

    private final long stepNumber;
    private final String stepOperation;
    private final String stepOption;
    private final long stepRows;

    private final boolean predicateWarningFlag;
    private final boolean lookupFlag;
    private final boolean parallelFlag;
    private final boolean spoolFlag;

    /**
     * These are Boolean rather than boolean so they can be null and then be left out of JSON. The
     * four primitive flags above always hold true or false.
     */
    private final Boolean indexed;
    private final Boolean partiallyIndexed;
    private final IndexObjectDTO index;
    private final List<PredicateDTO> predicates;
    private final AlarmLevel status;

    /**
     * The arguments do not follow the field order: index, predicates and status come before
     * indexed and partiallyIndexed. Swapping the two Booleans, or any of the four booleans,
     * compiles without complaint.
     */
    public PlanStepDTO(long stepNumber,
                       String stepOperation,
                       String stepOption,
                       long stepRows,
                       boolean predicateWarningFlag,
                       boolean lookupFlag,
                       boolean parallelFlag,
                       boolean spoolFlag,
                       IndexObjectDTO index,
                       List<PredicateDTO> predicates,
                       AlarmLevel status,
                       Boolean indexed,
                       Boolean partiallyIndexed) {
        this.stepNumber = stepNumber;
        this.stepOperation = stepOperation;
        this.stepOption = stepOption;
        this.stepRows = stepRows;
        this.predicateWarningFlag = predicateWarningFlag;
        this.lookupFlag = lookupFlag;
        this.parallelFlag = parallelFlag;
        this.spoolFlag = spoolFlag;
        this.index = index;
        this.predicates = predicates;
        this.status = status;
        this.indexed = indexed;
        this.partiallyIndexed = partiallyIndexed;
    }

    public long getStepNumber() {
        return stepNumber;
    }

    public String getStepOperation() {
        return stepOperation;
    }

    public String getStepOption() {
        return stepOption;
    }

    public boolean isPredicateWarningFlag() {
        return predicateWarningFlag;
    }

    public boolean isLookupFlag() {
        return lookupFlag;
    }

    public boolean isParallelFlag() {
        return parallelFlag;
    }

    public boolean isSpoolFlag() {
        return spoolFlag;
    }

    public IndexObjectDTO getIndex() {
        return index;
    }

    public List<PredicateDTO> getPredicates() {
        return predicates;
    }

    public long getStepRows() {
        return stepRows;
    }

    public AlarmLevel getStatus() {
        return status;
    }

    public Boolean isIndexed() {
        return indexed;
    }

    public Boolean isPartiallyIndexed() {
        return partiallyIndexed;
    }

}
