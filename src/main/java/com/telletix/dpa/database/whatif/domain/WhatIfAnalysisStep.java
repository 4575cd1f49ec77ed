package com.telletix.dpa.database.whatif.domain;

/**
 * A plan step scored by the index analysis of a day, with the table it reads.
 */
public class WhatIfAnalysisStep {

    /**
     * With planHash and stepNumber this forms the key looked up in the predicate columns:
     * "planHash.sqlHash.FILTER.stepNumber".
     */
    private final long sqlHash;
    private final long planHash;
    private final int stepNumber;
    private final double score;
    /**
     * Database and schema may be null. The candidate key turns null into "", and the index lookup
     * matches null to null.
     */
    private final String database;
    private final String schema;
    private final String table;

    public WhatIfAnalysisStep(final long sqlHash, final long planHash, final int stepNumber, final double score,
                              final String database, final String schema, final String table) {
        this.sqlHash = sqlHash;
        this.planHash = planHash;
        this.stepNumber = stepNumber;
        this.score = score;
        this.database = database;
        this.schema = schema;
        this.table = table;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public long getPlanHash() {
        return planHash;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    /**
     * Share of the statement's cost spent in the step, in percent.
     */
    public double getScore() {
        return score;
    }

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }
}
