/*
 * Holds the ProblemId and DatabaseId taken from a filter. Each value can be set only once, and
 * each setter reports whether the value was accepted.
 */
package com.telletix.dpa.swis.dataprovider.problem;

public class ProblemSQLStatementQueryParams {

    private String problemId;
    private Integer databaseId;

    public String getProblemId() {
        return problemId;
    }

    /**
     * Succeeds only while no ProblemId is held: "a" then "b" keeps "a" and returns false. A null
     * argument returns true but leaves the field unset.
     */
    public boolean setProblemId(String problemId) {
        if (!hasProblemId()) {
            this.problemId = problemId;
            return true;
        }
        return false;
    }

    public boolean hasProblemId() {
        return (problemId != null);
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    /**
     * Same set-once rule as setProblemId: the first non-null value sticks and later calls return
     * false.
     */
    public boolean setDatabaseId(Integer databaseId) {
        if (!hasDatabaseId()) {
            this.databaseId = databaseId;
            return true;
        }
        return false;
    }

    public boolean hasDatabaseId() {
        return (databaseId != null);
    }
}
