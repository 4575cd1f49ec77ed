/*
 * Immutable recommendation tied to one step of one plan, identified by plan hash and step number.
 * It carries the DDL, an optional impact, and the key and included column lists. Jackson
 * annotations on the getters shape the JSON: the advice text is never serialized, and impact and
 * included columns are left out when empty.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

public class IndexRecommendationDTO {

    private final long planHash;
    private final int stepNumber;
    private final String advice;
    private final String ddl;
    /**
     * Boxed so that a missing impact can be null, in which case the NON_EMPTY rule on its getter
     * drops it from JSON.
     */
    private final Double impact;
    private final int otherSqlRecommendsCount;
    private final List<String> columns;
    private final List<String> includedColumns;

    public IndexRecommendationDTO(
            long planHash,
            int stepNumber,
            String advice,
            String ddl,
            Double impact,
            int otherSqlRecommendsCount,
            List<String> columns,
            List<String> includedColumns) {
        this.planHash = planHash;
        this.stepNumber = stepNumber;
        this.advice = advice;
        this.ddl = ddl;
        this.impact = impact;
        this.otherSqlRecommendsCount = otherSqlRecommendsCount;
        this.columns = columns;
        this.includedColumns = includedColumns;
    }

    public long getPlanHash() {
        return planHash;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public String getDdl() {
        return ddl;
    }

    /**
     * Hidden from serialization, though Java callers can still read the advice.
     */
    @JsonIgnore
    public final String getAdvice() {
        return advice;
    }

    /**
     * Left out of the JSON when the impact is null.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final Double getImpact() {
        return impact;
    }

    public int getOtherSqlRecommendsCount() {
        return otherSqlRecommendsCount;
    }

    public final List<String> getColumns() {
        return columns;
    }

    /**
     * Left out of the JSON when null or an empty list; columns carries no such rule here.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public final List<String> getIncludedColumns() {
        return includedColumns;
    }
}
