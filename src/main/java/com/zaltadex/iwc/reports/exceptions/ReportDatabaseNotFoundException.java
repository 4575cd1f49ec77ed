/*
 * Raised when a report cannot be opened because its database no longer exists in the Repository.
 * It carries the report id and name, plus the database identifier taken from the
 * DatabaseNotFoundException it wraps.
 */
package com.zaltadex.iwc.reports.exceptions;

import com.zaltadex.iwc.database.exceptions.DatabaseNotFoundException;

public class ReportDatabaseNotFoundException
        extends ReportException {

    private static final long serialVersionUID = 5916475397971078552L;

    private String reportId;
    private String reportName;
    private String databaseId;

    public ReportDatabaseNotFoundException(String reportId, String reportName,
            DatabaseNotFoundException dbNotFoundException) {
        // The database identifier is read from the wrapped exception for the message and again for
        // the field, so both always show the same value.
        super("The report [" + reportName + "] could not be opened because it is assoicated with " +
                "a database [id=" + dbNotFoundException.getDatabaseIdentifier() + "] that no longer " +
                "exists in the Repository.");
        this.reportId = reportId;
        this.reportName = reportName;
        this.databaseId = dbNotFoundException.getDatabaseIdentifier();

    }

    public String getReportId() {
        return reportId;
    }

    public String getReportName() {
        return reportName;
    }

    public String getDatabaseId() {
        return databaseId;
    }

}
