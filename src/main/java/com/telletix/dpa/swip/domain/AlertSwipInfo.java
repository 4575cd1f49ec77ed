package com.telletix.dpa.swip.domain;

/**
 * Wrapper class holding information about alerts to be reported to SWIP.
 *
 */
public class AlertSwipInfo {
    /**
     * All three counts are boxed and may be null; abnormal stays null until the setter is called,
     * since the constructor does not take it.
     */
    private Integer defined;
    private Integer assignedDbs;
    private Integer abnormal;

    /**
     * Creates wrapper class for alert SWIP info with value for each alert.
     *
     * @param defined     Number of defined alerts.
     * @param assignedDbs Number of database with such alert.
     */
    public AlertSwipInfo(Integer defined, Integer assignedDbs) {
        // No null or range check is made here, so callers that unbox these values must handle null
        // themselves.
        this.defined = defined;
        this.assignedDbs = assignedDbs;
    }

    /**
     * Returns number of defined alerts.
     *
     * @return Number of defined alerts.
     */
    public Integer getDefined() {
        return defined;
    }

    /**
     * Returns number of databases with alert.
     *
     * @return Number of databases with alert.
     */
    public Integer getAssignedDbs() {
        return assignedDbs;
    }

    /**
     * Returns number of abnormal states for the alert.
     *
     * @return Number of abnormal states for the alert.
     */
    public Integer getAbnormal() {
        // Returns null when setAbnormal was never called.
        return abnormal;
    }

    /**
     * Sets number of abnormal states for the alert.
     *
     * @param abnormal Number of abnormal states for the alert.
     */
    public void setAbnormal(Integer abnormal) {
        this.abnormal = abnormal;
    }
}
