/*
 * Describes one recommended index. The advice text, impact, DDL and the key and included columns
 * are fixed at construction, while the plan hash, step number and count of other recommending SQLs
 * can be set afterwards through chaining setters.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.util.List;
import java.util.Objects;

public class IndexRecommendation {
    private long planHash;
    private int stepNumber;
    private int otherSqlRecommend;
    
    private final String advice;
    private final Double impact;
    private final String ddl;
    private final List<String> columns;
    private final List<String> includedColumns;

    /**
     * Without a plan placement the recommendation gets plan hash -1, step number -1 and other-SQL
     * count 0, which setPlanHash, setStepNumber and setOtherSqlRecommend can replace later.
     */
    public IndexRecommendation(final String advice, final Double impact, final String ddl, final List<String> columns, final List<String> includedColumns) {
        this(-1L, -1, 0, advice, impact, ddl, columns, includedColumns);
    }

    public IndexRecommendation(final long planHash, final int stepNumber, final int otherSqlRecommend, final String advice,
                               final Double impact, final String ddl, final List<String> columns, final List<String> includedColumns) {
        this.planHash = planHash;
        this.stepNumber = stepNumber;
        this.otherSqlRecommend = otherSqlRecommend;
        this.advice = advice;
        this.impact = impact;
        this.ddl = ddl;
        // The column lists are stored as passed, so later changes to the caller's lists show here.
        this.columns = columns;
        this.includedColumns = includedColumns;
    }

    public final String getAdvice() {
        return advice;
    }

    public final Double getImpact() {
        return impact;
    }

    public String getDdl() {
        return ddl;
    }

    public final List<String> getColumns() {
        return columns;
    }

    public final List<String> getIncludedColumns() {
        return includedColumns;
    }

    public long getPlanHash() {
        return planHash;
    }

    public int getStepNumber() {
        return stepNumber;
    }

    /**
     * Returns this so calls chain, e.g. new IndexRecommendation(advice, 12.5, ddl, cols,
     * incl).setPlanHash(42L).setStepNumber(3).
     */
    public IndexRecommendation setPlanHash(long planHash) {
        this.planHash = planHash;
        return this;
    }

    public IndexRecommendation setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
        return this;
    }

    public int getOtherSqlRecommend() {
        return otherSqlRecommend;
    }
    
    public IndexRecommendation setOtherSqlRecommend(int otherSqlRecommend) {
        this.otherSqlRecommend = otherSqlRecommend;
        return this;
    }

    /**
     * Final, and compares all eight fields including the settable ones, so equality and hash
     * change once the plan hash, step number or count is set; impact is a boxed Double, so two
     * null impacts are equal.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexRecommendation that = (IndexRecommendation) o;
        return planHash == that.planHash && stepNumber == that.stepNumber && otherSqlRecommend == that.otherSqlRecommend &&
                Objects.equals(advice, that.advice) && Objects.equals(impact, that.impact) &&
                Objects.equals(ddl, that.ddl) && Objects.equals(columns, that.columns) &&
                Objects.equals(includedColumns, that.includedColumns);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(planHash, stepNumber, otherSqlRecommend, advice, impact, ddl, columns, includedColumns);
    }


    @Override
    public String toString() {
        return "IndexRecommendation{" +
                "planHash=" + planHash +
                ", stepNumber=" + stepNumber +
                ", advice='" + advice + '\'' +
                ", impact=" + impact +
                ", ddl='" + ddl + '\'' +
                ", columns=" + columns +
                ", includedColumns=" + includedColumns +
                ", otherSqlRecommend=" + otherSqlRecommend +
                '}';
    }
}
