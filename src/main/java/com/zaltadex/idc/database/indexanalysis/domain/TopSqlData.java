/*
 * Records wait time and read statistics for one SQL statement identified by its hash. It derives a
 * score from the reads and row count once at construction through IndexAnalysisUtils.getCREScore,
 * and with no setters the score never changes afterwards.
 */
package com.zaltadex.idc.database.indexanalysis.domain;

import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;

/**
 * Holds wait time and read statistics of a top SQL statement
 *
 */
public class TopSqlData {

    private long sqlHash;

    private long waitTimeInSecs;

    private double allreads;

    private double rowCount;

    private long creScore;

    public TopSqlData(long sqlHash, long waitTimeInSecs, double allreads, double rowCount) {
        super();
        this.sqlHash = sqlHash;
        this.waitTimeInSecs = waitTimeInSecs;
        this.allreads = allreads;
        this.rowCount = rowCount;
        this.creScore = IndexAnalysisUtils.getCREScore(allreads, rowCount);
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public long getWaitTimeInSecs() {
        return waitTimeInSecs;
    }

    public long getCreScore() {
        return creScore;
    }

    /**
     * True only when both reads and row count are exactly zero: (0, 0) gives true, (0, 5) or (3,
     * 0) gives false.
     */
    public boolean hasNoStats() {
        return this.allreads == 0 && this.rowCount == 0;
    }

    @Override
    public String toString() {
        return "TopSqlData [sqlHash=" + sqlHash + ", waitTimeInSecs=" + waitTimeInSecs
            + ", allreads=" + allreads
            + ", rowCount=" + rowCount + ", CRE Score=" + creScore + "]";
    }

}
