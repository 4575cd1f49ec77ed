/*
 * Collects the high-IO steps of one plan hash, summing each added score and storing steps by step
 * number; when a step number repeats, its predicates are merged into the step first stored under
 * that number.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class HighIOPlan {

    private final long hash;
    private final Map<Long, PlanStep> steps = new HashMap<>();

    private double cumulativeScore;

    public HighIOPlan(final long planHash) {
        this.hash = planHash;
    }

    /**
     * The score counts even on a merge: adding step 3 twice with scores 1.5 and 2.0 leaves one
     * entry and a total of 3.5.
     */
    public void addStep(final PlanStep planStep, final double score) {
        this.cumulativeScore += score;

        final long stepNumber = planStep.getStepNumber();
        if (steps.containsKey(stepNumber)) {
            steps.get(stepNumber).addPredicates(planStep.getPredicates());
        } else {
            steps.put(stepNumber, planStep);
        }
    }

    public long getHash() {
        return hash;
    }

    public double getCumulativeScore() {
        return cumulativeScore;
    }

    public Map<Long, PlanStep> getSteps() {
        return steps;
    }

    /**
     * Both equals and hashCode include the score and the steps map, so they change after each
     * addStep.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final HighIOPlan highIOPlan = (HighIOPlan) o;
        return hash == highIOPlan.hash && Double.compare(highIOPlan.cumulativeScore, cumulativeScore) == 0 &&
                Objects.equals(steps, highIOPlan.steps);
    }

    @Override
    public int hashCode() {
        return Objects.hash(hash, steps, cumulativeScore);
    }

}
