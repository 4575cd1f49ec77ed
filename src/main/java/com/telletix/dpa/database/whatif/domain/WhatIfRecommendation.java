package com.telletix.dpa.database.whatif.domain;

import java.time.ZonedDateTime;

/**
 * An index recommended by the what-if analysis, with the savings estimated for one day and its
 * dismissal state.
 */
public class WhatIfRecommendation {

    private final long id;
    private final String indexSql;
    /**
     * 1 is AbstractWhatIfJobService.ORIGIN_INDEX_ANALYSIS.
     */
    private final int origin;
    /**
     * waitSum and estimatedWaitSaving are seconds and estimatedSaving is a percent of waitSum: 400
     * seconds at 25 percent is 100 seconds saved.
     */
    private final long waitSum;
    private final double estimatedSaving;
    private final long estimatedWaitSaving;
    private final String database;
    private final String schema;
    private final String table;
    /**
     * Column names in index order, as one comma separated string.
     */
    private final String columns;
    /**
     * The three dismissal fields that follow are stored separately from this flag and are set
     * independently of it.
     */
    private final boolean dismissed;
    private final ZonedDateTime dismissedDate;
    private final String dismissedBy;
    private final String dismissedNote;

    /**
     * The constructor takes fourteen positional arguments, several of the same type. Swapping
     * waitSum and estimatedWaitSaving, or any two of the strings, still compiles.
     */
    public WhatIfRecommendation(final long id, final String indexSql, final int origin, final long waitSum,
                                final double estimatedSaving, final long estimatedWaitSaving, final String database,
                                final String schema, final String table, final String columns, final boolean dismissed,
                                final ZonedDateTime dismissedDate, final String dismissedBy, final String dismissedNote) {
        this.id = id;
        this.indexSql = indexSql;
        this.origin = origin;
        this.waitSum = waitSum;
        this.estimatedSaving = estimatedSaving;
        this.estimatedWaitSaving = estimatedWaitSaving;
        this.database = database;
        this.schema = schema;
        this.table = table;
        this.columns = columns;
        this.dismissed = dismissed;
        this.dismissedDate = dismissedDate;
        this.dismissedBy = dismissedBy;
        this.dismissedNote = dismissedNote;
    }

    public long getId() {
        return id;
    }

    /**
     * The statement creating the index.
     */
    public String getIndexSql() {
        return indexSql;
    }

    /**
     * What proposed the index, see {@link com.telletix.dpa.database.whatif.AbstractWhatIfJobService}.
     */
    public int getOrigin() {
        return origin;
    }

    /**
     * Wait time of the statements that would use the index, in seconds.
     */
    public long getWaitSum() {
        return waitSum;
    }

    /**
     * Estimated share of that wait time saved, in percent.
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

    public String getDatabase() {
        return database;
    }

    public String getSchema() {
        return schema;
    }

    public String getTable() {
        return table;
    }

    /**
     * The index columns, comma separated.
     */
    public String getColumns() {
        return columns;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public ZonedDateTime getDismissedDate() {
        return dismissedDate;
    }

    public String getDismissedBy() {
        return dismissedBy;
    }

    public String getDismissedNote() {
        return dismissedNote;
    }
}
