/*
 * A running tally for one SQL hash: a score that can be set or replaced, and a wait-time sum that
 * grows with each addWaitTime call. The public constructor starts both values at zero, while of()
 * sets the score and still starts the sum at zero.
 */
package com.telletix.dpa.findsql.domain;

import java.util.Objects;

public class ScoredSql {

    private final long sqlHash;
    private float score;
    private double waitTimeSum;

    public ScoredSql(long sqlHash) {
        this.sqlHash = sqlHash;
    }

    private ScoredSql(long id, float score) {
        this.sqlHash = id;
        this.score = score;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    public double getWaitTimeSum() {
        return waitTimeSum;
    }

    public void addWaitTime(double waitTime) {
        // Adds the value without checks, so negative values lower the sum and a NaN makes it NaN
        // from then on.
        this.waitTimeSum += waitTime;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ScoredSql scoredSql = (ScoredSql) o;
        // Score and waitTimeSum are mutable, so equality and the hash code change as they are
        // updated; an instance used as a HashMap key or held in a HashSet will not be found after
        // such a change.
        return sqlHash == scoredSql.sqlHash && Float.compare(scoredSql.score, score) == 0 && Double.compare(scoredSql.waitTimeSum, waitTimeSum) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlHash, score, waitTimeSum);
    }

    @Override
    public String toString() {
        return "ScoredSql{" +
                "sqlHash=" + sqlHash +
                ", score=" + score +
                ", waitTimeSum=" + waitTimeSum +
                '}';
    }

    public static ScoredSql of(long sqlHash, float score) {
        return new ScoredSql(sqlHash, score);
    }

}
