/*
 * Holds one row of aggregated match statistics: the inclusive length range of a bucket, the number
 * of results counted there, and how many of them were matched, meaning any type other than NONE.
 */
package com.zaltadex.idc.database.service.postgres;

public class PostgreSQLMatcherStatsPerBucket {

    private int bucketLowerLimit;
    private int bucketUpperLimit;
    private long total;
    private long matched;

    public PostgreSQLMatcherStatsPerBucket(int bucketLowerLimit, int bucketUpperLimit, long total, long matched) {
        this.bucketLowerLimit = bucketLowerLimit;
        this.bucketUpperLimit = bucketUpperLimit;
        this.total = total;
        this.matched = matched;
    }

    public int getBucketLowerLimit() {
        return bucketLowerLimit;
    }

    public int getBucketUpperLimit() {
        return bucketUpperLimit;
    }

    public long getTotal() {
        return total;
    }

    public long getMatched() {
        return matched;
    }
}
