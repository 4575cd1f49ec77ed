/*
 * Holds one immutable part of a stored SQL text, keyed by the text's hash and its part number,
 * with every field set once through a constructor.
 */
package com.zaltadex.idc.database.domain;

/**
 * One stored part of a SQL text. Only part 0 carries the truncation flag, statement offsets,
 * procedure name and line number; the other parts leave them null.
 */
public class SQLTextBlock {

    /**
     * Boxed, so a block may carry no hash and getHash then returns null.
     */
    private final Long hash;
    private final int part;
    private final String text;
    private final boolean truncated;
    /**
     * Boxed Integers, so parts other than 0 can leave offsets and line number null instead of an
     * invented 0.
     */
    private final Integer statementStartOffset;
    private final Integer statementEndOffset;
    private final String procedureName;
    private final Integer lineNumber;

    /**
     * Leaves the truncation flag false and the four part-0 fields null, the form described for
     * parts other than 0.
     */
    public SQLTextBlock(Long hash, int part, String text) {
        this(hash, part, text, false, null, null, null, null);
    }

    public SQLTextBlock(Long hash, int part, String text, boolean truncated, Integer statementStartOffset,
                        Integer statementEndOffset, String procedureName, Integer lineNumber) {
        this.hash = hash;
        this.part = part;
        this.text = text;
        this.truncated = truncated;
        this.statementStartOffset = statementStartOffset;
        this.statementEndOffset = statementEndOffset;
        this.procedureName = procedureName;
        this.lineNumber = lineNumber;
    }

    public Long getHash() {
        return hash;
    }

    public int getPart() {
        return part;
    }

    public String getText() {
        return text;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public Integer getStatementStartOffset() {
        return statementStartOffset;
    }

    public Integer getStatementEndOffset() {
        return statementEndOffset;
    }

    public String getProcedureName() {
        return procedureName;
    }

    public Integer getLineNumber() {
        return lineNumber;
    }
}
