/*
 * Describes one hit of an SQL search: the statement's hash and text, a highlighted form of the
 * hash, the procedure, a wait time, a relevance score, a name and an Oracle id. All fields are
 * final, so the object cannot change once built, and the getters only read them.
 */
package com.zaltadex.iwc.rest.internal.findsql.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * NON_EMPTY omits null and empty-string properties, so a result without a procedure, name or
 * Oracle id simply lacks those keys in the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class FindSqlResultDto {

    private final long sqlHash;
    private final String sqlHashHighlighted;
    private final String sqlText;
    private final String procedure;
    /**
     * Wait time and score are primitives, so they cannot be null, and no range is enforced on
     * either.
     */
    private final double filteredWaitTime;
    private final float score;
    private final String sqlName;
    /**
     * May be null, for example when the Oracle id is not to be shown; the inclusion rule above
     * then drops it.
     */
    private final String oracleId;

    public FindSqlResultDto(long sqlHash,
                            String sqlHashHighlighted,
                            String sqlText,
                            String procedure,
                            double filteredWaitTime,
                            float score,
                            String sqlName,
                            String oracleId) {
        this.sqlHash = sqlHash;
        this.sqlHashHighlighted = sqlHashHighlighted;
        this.sqlText = sqlText;
        this.procedure = procedure;
        this.filteredWaitTime = filteredWaitTime;
        this.score = score;
        this.sqlName = sqlName;
        this.oracleId = oracleId;
    }

    public String getSqlHashHighlighted() {
        return sqlHashHighlighted;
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

    @Override
    public String toString() {
        return "FindSqlResultDto{" +
                "sqlHash=" + sqlHash +
                ", sqlHashHighlighted='" + sqlHashHighlighted + '\'' +
                ", sqlText='" + sqlText + '\'' +
                ", procedure='" + procedure + '\'' +
                ", filteredWaitTime=" + filteredWaitTime +
                ", score=" + score +
                ", sqlName='" + sqlName + '\'' +
                ", oracleId='" + oracleId + '\'' +
                '}';
    }
}
