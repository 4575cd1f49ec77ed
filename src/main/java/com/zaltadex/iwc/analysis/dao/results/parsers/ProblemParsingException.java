/*
 * Wraps any failure met while turning a stored problem's XML into a Problem. It keeps the database
 * name, problem id and raw XML so callers can report or inspect the input that failed.
 */
package com.zaltadex.iwc.analysis.dao.results.parsers;

import com.zaltadex.iwc.core.exceptions.IgniteRuntimeException;

/**
 * Exception thrown when an error occurs parsing problem information.
 */
public class ProblemParsingException extends IgniteRuntimeException {

    private static final long serialVersionUID = -1273267004190248773L;

    private String databaseName;
    private String problemId;
    private String problemXML;

    public ProblemParsingException(String databaseName, String problemId, String problemXML, Throwable e) {
        // The message embeds the cause's text as well as chaining it, so the root error shows even
        // where only the message is logged.
        super("Error occurred parsing XML for problem ["+problemId+"] in database instance ["+databaseName+"]: "+e, e);
        this.databaseName = databaseName;
        this.problemId = problemId;
        this.problemXML = problemXML;
    }

    /**
     * @return the databaseName
     */
    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * @return the problemId
     */
    public String getProblemId() {
        return problemId;
    }

    /**
     * @return the problemXML
     */
    public String getProblemXML() {
        return problemXML;
    }

}
