/*
 * Immutable entry for one SQL statement under a recommended index, holding its hash, name, Oracle
 * SQL id and projected impact.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

public class RecommendedIndexForSQLDTO {

    private final long sqlHash;
    private final String sqlName;
    private final String oracleSqlId;
    private final double projectedImpact;

    /**
     * Here sqlName comes before oracleSqlId, the opposite of the order in
     * InefficientSqlOnTableDto's constructor.
     */
    public RecommendedIndexForSQLDTO(long sqlHash, String sqlName, String oracleSqlId, double projectedImpact) {
        this.sqlHash = sqlHash;
        this.sqlName = sqlName;
        this.projectedImpact = projectedImpact;
        this.oracleSqlId = oracleSqlId;
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public String getSqlName() {
        return sqlName;
    }

    public double getProjectedImpact() {
        return projectedImpact;
    }

    public String getOracleSqlId() {
        return oracleSqlId;
    }
}
