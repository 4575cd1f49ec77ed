/*
 * One matched SQL in a search result, with its hash, text, procedure, filtered wait time, score,
 * name, an id and a highlighted hash. Items are made either through the constructor or through the
 * nested Builder. The builder can put the text together from appended fragments and can report a
 * form trimmed by statement start and end marks through FindSqlUtils. build() itself stores the
 * untrimmed text. Equality and hashing cover every field.
 */
package com.telletix.dpa.findsql.domain;

import com.telletix.dpa.findsql.utils.FindSqlUtils;

import java.util.Objects;

public class FindSqlSearchResultItem {

    private final long sqlHash;
    private final String sqlText;
    private final String procedure;
    private final double filteredWaitTime;
    private final float score;
    private final String sqlName;
    private final String oracleId;
    private final String highlightedHash;

    public FindSqlSearchResultItem(long sqlHash, String sqlText, String procedure, double filteredWaitTime, float score, String sqlName, String oracleId, String highlightedHash) {
        this.sqlHash = sqlHash;
        this.sqlText = sqlText;
        this.procedure = procedure;
        this.filteredWaitTime = filteredWaitTime;
        this.score = score;
        this.sqlName = sqlName;
        this.oracleId = oracleId;
        this.highlightedHash = highlightedHash;
    }

    /**
     * The builder's constructor is private, so this is the only way to get one, and it starts with
     * an empty text buffer.
     */
    public static Builder builder() {
        return new Builder();
    }

    public long getSqlHash() {
        return sqlHash;
    }

    public String getSqlText() {
        return sqlText;
    }

    public String getProcedure() {
        return procedure;
    }

    public float getScore() {
        return score;
    }

    public double getFilteredWaitTime() {
        return filteredWaitTime;
    }

    public String getSqlName() {
        return sqlName;
    }

    public String getOracleId() {
        return oracleId;
    }

    public String getHighlightedHash() {
        return highlightedHash;
    }

    @Override
    public String toString() {
        return "FindSqlSearchResultItem{" +
                "sqlHash=" + sqlHash +
                ", sqlText='" + sqlText + '\'' +
                ", procedure='" + procedure + '\'' +
                ", filteredWaitTime=" + filteredWaitTime +
                ", score=" + score +
                ", sqlName='" + sqlName + '\'' +
                ", oracleId='" + oracleId + '\'' +
                ", highlightedHash='" + highlightedHash + '\'' +

                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FindSqlSearchResultItem that = (FindSqlSearchResultItem) o;
        // Double.compare and Float.compare make NaN equal to itself and tell 0.0 from -0.0,
        // consistent with the boxed values hashed below.
        return sqlHash == that.sqlHash && Double.compare(that.filteredWaitTime, filteredWaitTime) == 0 && Float.compare(that.score, score) == 0 && Objects.equals(sqlText, that.sqlText) && Objects.equals(procedure, that.procedure) && Objects.equals(sqlName, that.sqlName) && Objects.equals(oracleId, that.oracleId) && Objects.equals(highlightedHash, that.highlightedHash);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sqlHash, sqlText, procedure, filteredWaitTime, score, sqlName, oracleId, highlightedHash);
    }

    /**
     * A mutable builder whose fields default to zero or null; sqlText starts as an empty
     * StringBuilder, so appendSqlText works before any call to withSqlText.
     */
    public static final class Builder {
        private long sqlHash;
        private StringBuilder sqlText = new StringBuilder();
        private String procedure;
        private double filteredWaitTime;
        private float score;
        private String sqlName;
        private String oracleId;
        private String highlightedHash;
        /**
         * statementStart and statementEnd feed only getTrimmedSqlText and are not passed to the
         * built item.
         */
        private Integer statementStart;
        private Integer statementEnd;

        private Builder() {
        }

        public Builder withSqlHash(long sqlHash) {
            this.sqlHash = sqlHash;
            return this;
        }

        public Builder withSqlText(String sqlText) {
            // Replaces any text gathered so far instead of adding to it, and turns null into an
            // empty string, so later appends never begin with "null".
            this.sqlText = new StringBuilder(sqlText == null ? "" : sqlText);
            return this;
        }

        /**
         * Unlike the with methods, it returns nothing and cannot be chained; a null argument
         * appends the four characters "null", per StringBuilder.append.
         */
        public void appendSqlText(String sqlText) {
            this.sqlText.append(sqlText);
        }

        public Builder withProcedure(String procedure) {
            this.procedure = procedure;
            return this;
        }

        public Builder withFilteredWaitTime(double filteredWaitTime) {
            this.filteredWaitTime = filteredWaitTime;
            return this;
        }

        public Builder withScore(float score) {
            this.score = score;
            return this;
        }

        public Builder withSqlName(String sqlName) {
            this.sqlName = sqlName;
            return this;
        }

        public Builder withOracleId(String oracleId) {
            this.oracleId = oracleId;
            return this;
        }

        public Builder withHighlightedHash(String highlightedHash) {
            this.highlightedHash = highlightedHash;
            return this;
        }

        public Builder withStatementStart(Integer statementStart) {
            this.statementStart = statementStart;
            return this;
        }

        public Builder withStatementEnd(Integer statementEnd) {
            this.statementEnd = statementEnd;
            return this;
        }

        public long getSqlHash() {
            return sqlHash;
        }

        public String getSqlText() {
            // Returns the whole buffer gathered so far, with the statement marks not applied.
            return sqlText.toString();
        }

        public String getTrimmedSqlText() {
            // Passes the live buffer and both marks, either of which may be null, to FindSqlUtils;
            // it does not change what build() stores.
            return FindSqlUtils.getTrimmedSqlText(sqlText, statementStart, statementEnd);
        }

        public String getProcedure() {
            return this.procedure;
        }

        public double getFilteredWaitTime() {
            return filteredWaitTime;
        }

        public float getScore() {
            return score;
        }

        public String getSqlName() {
            return sqlName;
        }

        public String getOracleId() {
            return oracleId;
        }

        public String getHighlightedHash() {
            return highlightedHash;
        }

        public FindSqlSearchResultItem build() {
            // The item receives the full buffer contents; the statement marks play no part in it.
            return new FindSqlSearchResultItem(sqlHash,
                    sqlText.toString(), procedure, filteredWaitTime, score, sqlName, oracleId, highlightedHash);
        }
    }
}
