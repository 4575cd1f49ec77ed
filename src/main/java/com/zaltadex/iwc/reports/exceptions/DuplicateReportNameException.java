/*
 * Raised when a report name is already in use. The offending name is carried in the message and
 * through getName.
 */
package com.zaltadex.iwc.reports.exceptions;

public class DuplicateReportNameException
        extends ReportException {

    private static final long serialVersionUID = 4231241941146816107L;
    private String            duplicateName;

    public DuplicateReportNameException(String duplicateName) {
        super("A report named [" + duplicateName + "] already exists");
        this.duplicateName = duplicateName;

    }

    /**
     * Returns the name that clashed.
     */
    public String getName() {
        return duplicateName;
    }

}
