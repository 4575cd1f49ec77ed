/*
 * Immutable holder that pairs a plan hash and its cumulative score with the plan's steps; it
 * computes nothing and only exposes what the constructor received.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import java.util.List;

public final class HighIOPlanDTO {

    private final long planHash;
    private final double cumulativeScore;
    /**
     * Kept as the caller's own list with no copy, so later changes to that list show through
     * getSteps.
     */
    private final List<PlanStepDTO> steps;

    public HighIOPlanDTO(
            long planHash,
            double cumulativeScore,
            List<PlanStepDTO> steps) {
        this.planHash = planHash;
        this.cumulativeScore = cumulativeScore;
        this.steps = steps;
    }

    public long getPlanHash() {
        return planHash;
    }

    public double getCumulativeScore() {
        return cumulativeScore;
    }

    public List<PlanStepDTO> getSteps() {
        return steps;
    }

}
