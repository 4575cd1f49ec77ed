/*
 * Immutable plan hash, step number and advice text for that step; lacking equals and hashCode,
 * instances compare by identity.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

public class PlanAdvice {
    private final long planHash;
    private final int stepNumber;
    private final String advice;

    public PlanAdvice(long planHash, int stepNumber, String advice) {
        this.planHash = planHash;
        this.stepNumber = stepNumber;
        this.advice = advice;
    }

    public long getPlanHash() {
        return planHash;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    public String getAdvice() {
        return advice;
    }
}
