/*
 * Raised when the properties XML for a report cannot be built during a save. It keeps the report
 * and the underlying cause.
 */
package com.zaltadex.iwc.reports.exceptions;

import com.zaltadex.iwc.reports.Report;

public class ReportPropertyCreationException
        extends ReportException {

    private static final long serialVersionUID = -2676543635803155829L;
    public Report             report;

    public ReportPropertyCreationException(Report report, Throwable cause) {
        // The message calls report.getName(), so a null report fails here instead of producing
        // this exception.
        super("Error building report property XML when saving report [" + report.getName() + "]",
                cause);
        this.report = report;
    }

    public Report getReport() {
        return report;
    }

}
