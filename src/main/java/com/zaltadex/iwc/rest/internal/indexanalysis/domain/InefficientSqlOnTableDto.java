/*
 * Immutable summary of one SQL statement for a table. It holds the statement's hash, name and
 * Oracle SQL id, its recommendation count, its high-IO step count and a long score.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

public class InefficientSqlOnTableDto {

    private final long sqlHash;
    private final String sqlName;
    private final String oracleSqlId;
    private final int recommendationCount;
    private final int highIoStepCount;
    private final long sqlScore;

    /**
     * The parameters take oracleSqlId before sqlName, the reverse of the field order. Swapping
     * these two String arguments compiles without any error, so callers must follow this sequence.
     */
    public InefficientSqlOnTableDto(long sqlHash, String oracleSqlId, String sqlName, int recommendationCount, int highIoStepCount, long sqlScore) {
        this.sqlHash = sqlHash;
        this.oracleSqlId = oracleSqlId;
        this.sqlName = sqlName;
        this.recommendationCount = recommendationCount;
        this.highIoStepCount = highIoStepCount;
        this.sqlScore = sqlScore;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public String getSqlName() {
        return sqlName;
    }

    public int getRecommendationCount() {
        return recommendationCount;
    }

    public String getOracleSqlId() {
        return oracleSqlId;
    }

    public int getHighIoStepCount() {
        return highIoStepCount;
    }

    public long getSqlScore() {
        return sqlScore;
    }

    @Override
    public String toString() {
        return "InefficientSqlOnTableDto{" +
                "sqlHash=" + sqlHash +
                ", sqlName='" + sqlName + '\'' +
                ", oracleSqlId='" + oracleSqlId + '\'' +
                ", recommendationCount=" + recommendationCount +
                ", highIoStepCount=" + highIoStepCount +
                ", sqlScore=" + sqlScore +
                '}';
    }
}
