package com.zaltadex.idc.database.indexanalysis.domain;

/**
 * A plan step together with the index analysis score given to it; the score starts at 0.
 */
public class PlanStepDataScore {

    /**
     * Final: the step is fixed for the life of the score; only the score changes.
     */
    private final PlanStepData planStepData;
    /**
     * Stays 0.0 until setScore is called.
     */
    private double score;

    public PlanStepDataScore(PlanStepData planStepData) {
        this.planStepData = planStepData;
    }

    public PlanStepData getPlanStepData() {
        return planStepData;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [score=" + score + ", planStepData=" + planStepData + "]";
    }
}
