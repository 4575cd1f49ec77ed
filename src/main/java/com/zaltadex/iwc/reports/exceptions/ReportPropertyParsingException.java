/*
 * Raised when a saved report's properties XML cannot be parsed. It keeps the report name, the raw
 * XML and the cause for diagnosis.
 */
package com.zaltadex.iwc.reports.exceptions;

public class ReportPropertyParsingException
        extends ReportException {

    private static final long serialVersionUID = 3231921380472490735L;
    private String            reportName;
    private String            propertiesXml;

    public ReportPropertyParsingException(String reportName, String propertiesXml, Throwable cause) {
        super("Unexpected error occurred parsing saved report [" + reportName + "]", cause);
        this.reportName = reportName;
        this.propertiesXml = propertiesXml;
    }

    public String getReportName() {
        return reportName;
    }

    /**
     * Returns the raw XML that failed to parse, unchanged.
     */
    public String getPropertiesXml() {
        return propertiesXml;
    }

}
