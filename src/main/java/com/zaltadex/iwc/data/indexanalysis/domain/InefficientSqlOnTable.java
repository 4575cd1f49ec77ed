/*
 * Immutable summary of one SQL statement that hits a table: its hash, name, id string, score and
 * two counts; withRecommendationCount gives a copy with a new recommendation count.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.util.Objects;

public class InefficientSqlOnTable {
    private final long sqlHash;
    private final String sqlName;
    private final String oracleSqlId;
    private final int recommendationCount;
    /**
     * Filled from the constructor parameter named highIoPlanCount.
     */
    private final int highIoStepCount;
    private final long sqlScore;

    /**
     * Shorter constructor that sets the recommendation count to 0; in both constructors
     * oracleSqlId comes before sqlName in the parameter list, the reverse of the field order.
     */
    public InefficientSqlOnTable(final long sqlHash, final String oracleSqlId, final String sqlName, final int highIoPlanCount, final long sqlScore) {
        this(sqlHash, oracleSqlId, sqlName, 0, highIoPlanCount, sqlScore);
    }

    public InefficientSqlOnTable(final long sqlHash, final String oracleSqlId, final String sqlName,
                                 final int recommendationCount, final int highIoPlanCount, final long sqlScore) {
        this.sqlHash = sqlHash;
        this.oracleSqlId = oracleSqlId;
        this.sqlName = sqlName;
        this.recommendationCount = recommendationCount;
        this.highIoStepCount = highIoPlanCount;
        this.sqlScore = sqlScore;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public String getSqlName() {
        return sqlName;
    }

    public String getOracleSqlId() {
        return oracleSqlId;
    }

    public int getRecommendationCount() {
        return recommendationCount;
    }

    public int getHighIoStepCount() {
        return highIoStepCount;
    }

    public long getSqlScore() {
        return sqlScore;
    }

    /**
     * Builds a new object and leaves this one unchanged; e.g. a summary with count 0 and 3 high-IO
     * steps gives a copy with count 5 and still 3 steps.
     */
    public InefficientSqlOnTable withRecommendationCount(final int recommendationCount) {
        return new InefficientSqlOnTable(sqlHash, oracleSqlId, sqlName, recommendationCount, highIoStepCount, sqlScore);
    }

    /**
     * Equal only when all six fields match; the id string and name go through Objects.equals, so
     * null on both sides matches.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        InefficientSqlOnTable that = (InefficientSqlOnTable) o;
        return getSqlHash() == that.getSqlHash() &&
                getRecommendationCount() == that.getRecommendationCount() &&
                getHighIoStepCount() == that.getHighIoStepCount() &&
                getSqlScore() == that.getSqlScore() &&
                Objects.equals(getSqlName(), that.getSqlName()) &&
                Objects.equals(getOracleSqlId(), that.getOracleSqlId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlHash, sqlName, oracleSqlId, recommendationCount, highIoStepCount, sqlScore);
    }

    @Override
    public String toString() {
        return "InefficientSqlOnTable{" +
                "sqlHash=" + sqlHash +
                ", oracleSqlId='" + oracleSqlId + '\'' +
                ", sqlName='" + sqlName + '\'' +
                ", recommendationCount=" + recommendationCount +
                ", highIoStepCount=" + highIoStepCount +
                ", sqlScore=" + sqlScore +
                '}';
    }
}
