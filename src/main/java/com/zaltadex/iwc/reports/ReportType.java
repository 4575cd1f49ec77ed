package com.zaltadex.iwc.reports;

/**
 * Type of report
 */
public enum ReportType {
    /**
     * setIdOnReport in ReportServiceImpl handles only these two types.
     */
    WAITTIME, METRIC;
}
