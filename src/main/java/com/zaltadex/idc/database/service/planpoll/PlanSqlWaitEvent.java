/*
 * Holds a trimmed copy of a SQLWaitEvent carrying only plan-related fields, plus a stale flag and
 * plan text set afterwards. The constructor copies selected values into a fresh SQLWaitEvent, so
 * later changes to the source object do not reach this wrapper. Equality and hash code delegate
 * entirely to that copy, so planIsStale and sqlPlan never affect set or map membership.
 */
package com.zaltadex.idc.database.service.planpoll;

import com.zaltadex.idc.database.domain.SQLWaitEvent;

/**
 * Helper class holding a copy of the plan related attributes of a SQLWaitEvent
 */
class PlanSqlWaitEvent {
    /**
     * New instance built in the constructor from the source's database type and a null second
     * argument, then filled field by field.
     */
    private SQLWaitEvent sqlWaitEvent;
    /**
     * Mutable flag outside equals and hashCode.
     */
    private boolean planIsStale;
    private String sqlPlan;

    /**
     * Only the fields set below survive the copy. A getter for any other SQLWaitEvent attribute
     * would return the fresh object's unset value unless the field is also copied here.
     */
    PlanSqlWaitEvent(SQLWaitEvent sqlWaitEvent) {
        // Copy only the required attributes from SQLWaitEvent coming in
        this.sqlWaitEvent = new SQLWaitEvent(sqlWaitEvent.getDatabaseType(), null);

        this.sqlWaitEvent.setSqlHash(sqlWaitEvent.getSqlHash());
        this.sqlWaitEvent.setPlanHash(sqlWaitEvent.getPlanHash());
        this.sqlWaitEvent.setPlanHandle(sqlWaitEvent.getPlanHandle());
        this.sqlWaitEvent.setPlanStatementStartOffset(sqlWaitEvent.getPlanStatementStartOffset());
        this.sqlWaitEvent.setPlanStatementEndOffset(sqlWaitEvent.getPlanStatementEndOffset());
        this.sqlWaitEvent.setQueryPlanHash(sqlWaitEvent.getQueryPlanHash());
        this.sqlWaitEvent.setQueryStartTime(sqlWaitEvent.getQueryStartTime());
        this.sqlWaitEvent.setSqlTextTruncated(sqlWaitEvent.isSqlTextTruncated());
        this.sqlWaitEvent.setRawSqlText(sqlWaitEvent.getRawSqlText());
        this.sqlWaitEvent.setOsUsername(sqlWaitEvent.getOsUsername());
    }

    public void setSqlPlan(String sqlPlan) {
        this.sqlPlan = sqlPlan;
    }

    public Long getPlanHash() {
        return sqlWaitEvent.getPlanHash();
    }

    public String getPlanHandle() {
        return sqlWaitEvent.getPlanHandle();
    }

    public Integer getPlanStatementEndOffset() {
        return sqlWaitEvent.getPlanStatementEndOffset();
    }

    public Integer getPlanStatementStartOffset() {
        return sqlWaitEvent.getPlanStatementStartOffset();
    }

    public String getQueryPlanHash() {
        return sqlWaitEvent.getQueryPlanHash();
    }

    public Long getQueryStartTime() {
        return sqlWaitEvent.getQueryStartTime();
    }

    /**
     * Changing this does not change equality, so a wrapper already in a hashed collection stays
     * findable.
     */
    public void setPlanIsStale(boolean planIsStale) {
        this.planIsStale = planIsStale;
    }

    public boolean getPlanIsStale() {
        return planIsStale;
    }

    public Long getSqlHash() {
        return sqlWaitEvent.getSqlHash();
    }

    public String getRawSqlText() {
        return sqlWaitEvent.getRawSqlText();
    }

    public String getOsUsername() {
        return sqlWaitEvent.getOsUsername();
    }

    public boolean isSqlTextTruncated() {
        return sqlWaitEvent.isSqlTextTruncated();
    }

    @Override
    public String toString() {

        // Omits raw SQL text, OS username and plan text, keeping the output short.
        return this.getClass().getSimpleName() + " [" +
                "sqlHash="+getSqlHash() +
                ", planHash="+getPlanHash() +
                ", planHandle="+getPlanHandle() +
                ", planStatementStartOffset="+getPlanStatementStartOffset() +
                ", planStatementEndOffset="+getPlanStatementEndOffset() +
                ", queryPlanHash="+getQueryPlanHash() +
                ", queryStartTime="+getQueryStartTime() +
                ", planIsStale="+getPlanIsStale() +
                "]";
    }

    @Override
    public boolean equals(Object other) {

        // Two wrappers that differ only in stale flag or plan text compare equal, because only the
        // copied SQLWaitEvent fields are compared.
        return other instanceof PlanSqlWaitEvent && sqlWaitEvent.equals(((PlanSqlWaitEvent) other).sqlWaitEvent);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both delegate to the same copied SQLWaitEvent.
        return sqlWaitEvent.hashCode();
    }
}
