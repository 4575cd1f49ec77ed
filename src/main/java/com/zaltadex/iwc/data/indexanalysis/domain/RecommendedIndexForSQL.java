/*
 * Immutable link between one SQL statement, identified by hash, name and database SQL id, and the
 * impact an index recommendation has on it.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.util.Objects;

public class RecommendedIndexForSQL {

  private final long sqlHash;
  private final String sqlName;
  private final String oracleSqlId;
  private final double impact;

  public RecommendedIndexForSQL(long sqlHash, String sqlName, String oracleSqlId, double impact) {
    this.sqlHash = sqlHash;
    this.sqlName = sqlName;
    this.impact = impact;
    this.oracleSqlId = oracleSqlId;
  }

  public long getSqlHash() {
    return sqlHash;
  }

  public String getSqlName() {
    return sqlName;
  }

  public double getImpact() {
    return impact;
  }

  public String getOracleSqlId() { return oracleSqlId; }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    RecommendedIndexForSQL recommendedIndexForSQL = (RecommendedIndexForSQL) o;
    // Double.compare makes two NaN impacts equal and treats 0.0 and -0.0 as different, unlike the
    // == operator.
    return sqlHash == recommendedIndexForSQL.sqlHash &&
            Double.compare(recommendedIndexForSQL.impact, impact) == 0 &&
            Objects.equals(sqlName, recommendedIndexForSQL.sqlName) &&
            Objects.equals(oracleSqlId, recommendedIndexForSQL.oracleSqlId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sqlHash, impact, sqlName, oracleSqlId);
  }
}
