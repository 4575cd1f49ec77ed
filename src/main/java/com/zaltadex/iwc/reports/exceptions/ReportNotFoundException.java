/*
 * Raised when no report with the given id is in the Repository. The id is kept for callers.
 */
package com.zaltadex.iwc.reports.exceptions;

public class ReportNotFoundException
        extends ReportException {

    private static final long serialVersionUID = -5649286953221675733L;
    private String            reportId;

    /**
     * The missing id is put into the message and also kept for getReportId.
     */
    public ReportNotFoundException(String reportId) {
        super("A report with ID [" + reportId + "] could not be found in the Repository");
        this.reportId = reportId;
    }

    public String getReportId() {
        return reportId;
    }

}
