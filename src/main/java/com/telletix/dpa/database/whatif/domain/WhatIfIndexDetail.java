package com.telletix.dpa.database.whatif.domain;

/**
 * One statement that a recommended index would help: its plan, the plan steps concerned and the
 * savings estimated for it.
 */
public class WhatIfIndexDetail {

    private final long sqlHash;
    /**
     * The only mutable field; it is null until setSqlName is called.
     */
    private String sqlName;
    private final long planHash;
    /**
     * Distinct step numbers, comma separated, e.g. "3,5".
     */
    private final String planSteps;
    /**
     * In percent, at most 100 when it comes from the job's capped sum of scores.
     */
    private final double estimatedSaving;
    /**
     * sqlWait times estimatedSaving / 100, rounded: 200 seconds at 37.5 percent gives 75.
     */
    private final long estimatedWaitSaving;
    private final long sqlExecutions;
    private final long sqlWait;

    /**
     * The arguments follow the order of WhatIfJobDao.IndexSource, with executions before wait.
     * Both are long, so swapping them still compiles.
     */
    public WhatIfIndexDetail(final long sqlHash, final long planHash, final String planSteps, final double estimatedSaving,
                             final long estimatedWaitSaving, final long sqlExecutions, final long sqlWait) {
        this.sqlHash = sqlHash;
        this.planHash = planHash;
        this.planSteps = planSteps;
        this.estimatedSaving = estimatedSaving;
        this.estimatedWaitSaving = estimatedWaitSaving;
        this.sqlExecutions = sqlExecutions;
        this.sqlWait = sqlWait;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    /**
     * The name given to the statement; null until set.
     */
    public String getSqlName() {
        return sqlName;
    }

    public void setSqlName(final String sqlName) {
        this.sqlName = sqlName;
    }

    public long getPlanHash() {
        return planHash;
    }

    /**
     * The plan step numbers, comma separated.
     */
    public String getPlanSteps() {
        return planSteps;
    }

    /**
     * Estimated share of the statement's wait time saved, in percent.
     */
    public double getEstimatedSaving() {
        return estimatedSaving;
    }

    /**
     * Estimated wait time saved, in seconds.
     */
    public long getEstimatedWaitSaving() {
        return estimatedWaitSaving;
    }

    public long getSqlExecutions() {
        return sqlExecutions;
    }

    /**
     * Wait time of the statement, in seconds.
     */
    public long getSqlWait() {
        return sqlWait;
    }
}
