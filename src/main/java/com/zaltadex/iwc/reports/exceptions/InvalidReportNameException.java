package com.zaltadex.iwc.reports.exceptions;

public class InvalidReportNameException
        extends ReportException {

    private static final long serialVersionUID = -3398017364927136621L;
    /**
     * Set only in the constructor and returned by getName as given, possibly null or empty.
     */
    private String            invalidName;

    /**
     * The rejected name is kept so callers can show which name was refused.
     */
    public InvalidReportNameException(String message, String invalidName) {
        super(message);
        this.invalidName = invalidName;
    }

    public String getName() {
        return invalidName;
    }

}
