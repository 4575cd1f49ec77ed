/*
 * Groups the table advices of one advisor run under that run's date, with a boolean flag set
 * separately through setMsSqlAmazonRds.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IndexAdvisor {

    /**
     * Defaults to false and is left out of equals and hashCode, so two advisors differing only
     * here are equal.
     */
    private boolean msSqlAmazonRds;
    private ZonedDateTime advisorsRunDate;
    private List<IndexAdvice> indexAdvice = new ArrayList<>();

    public IndexAdvisor(final ZonedDateTime advisorsRunDate) {
        this.advisorsRunDate = advisorsRunDate;
    }

    /**
     * Appends all given advices after the existing ones; a null list throws NullPointerException
     * from ArrayList.addAll.
     */
    public void addIndexAdviceList(final List<IndexAdvice> indexAdvice) {
        this.indexAdvice.addAll(indexAdvice);
    }

    public ZonedDateTime getAdvisorsRunDate() {
        return advisorsRunDate;
    }


    /**
     * Returns the live list, not a copy.
     */
    public List<IndexAdvice> getIndexAdvice() {
        return indexAdvice;
    }

    public boolean isMsSqlAmazonRds() {
        return msSqlAmazonRds;
    }

    public void setMsSqlAmazonRds(boolean msSqlAmazonRds) {
        this.msSqlAmazonRds = msSqlAmazonRds;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final IndexAdvisor that = (IndexAdvisor) o;
        return Objects.equals(advisorsRunDate, that.advisorsRunDate)
                && Objects.equals(indexAdvice, that.indexAdvice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(advisorsRunDate, indexAdvice);
    }
}
