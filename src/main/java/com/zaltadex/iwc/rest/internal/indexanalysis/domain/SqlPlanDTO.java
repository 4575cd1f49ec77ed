/*
 * Immutable view of one plan: its hash, fetch date, cumulative score, index recommendations and
 * steps. Unlike the other fields, the fetch date is converted in the constructor to an ISO
 * yyyy-MM-dd string, so getPlanFetchDate returns text rather than a LocalDate.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class SqlPlanDTO {

    private final long planHash;
    private final String planFetchDate;
    private final double cumulativeScore;
    private final List<IndexRecommendationDTO> indexRecommendations;
    private final List<PlanStepDTO> steps;

    public SqlPlanDTO(
            long planHash,
            LocalDate planFetchDate,
            double cumulativeScore,
            List<IndexRecommendationDTO> indexRecommendations,
            List<PlanStepDTO> steps) {
        this.planHash = planHash;
        this.cumulativeScore = cumulativeScore;
        this.indexRecommendations = indexRecommendations;
        // The date is formatted at construction time, so a null planFetchDate makes the
        // constructor throw instead of failing later during serialization.
        this.planFetchDate = DateTimeFormatter.ISO_LOCAL_DATE.format(planFetchDate);
        this.steps = steps;
    }

    public long getPlanHash() {
        return planHash;
    }

    public double getCumulativeScore() {
        return cumulativeScore;
    }

    public List<IndexRecommendationDTO> getIndexRecommendations() {
        return indexRecommendations;
    }

    public String getPlanFetchDate() {
        return planFetchDate;
    }

    public List<PlanStepDTO> getSteps() {
        return steps;
    }
}
