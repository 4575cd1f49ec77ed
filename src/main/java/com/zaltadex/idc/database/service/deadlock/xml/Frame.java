/*
 * Holds one frame of an execution stack: procedure name, line, statement offsets, handle and hash
 * strings, plus text that arrives in pieces through addToText. The text buffer is created once and
 * only ever appended to, so getText returns everything added so far as one string.
 */
package com.zaltadex.idc.database.service.deadlock.xml;

public class Frame {
	private String procname;
	private Integer line;
	private Integer stmtstart;
	private Integer stmtend;
	private String sqlhandle;
	private String queryHash;
	private String queryPlanHash;
	/**
	 * Final and never reset, so one Frame should not be reused for a second frame's text.
	 */
	private final StringBuilder text = new StringBuilder();
	
	public String getProcName() {
		return procname;
	}
	public void setProcName(String procname) {
		this.procname = procname;
	}
	public Integer getLine() {
		return line;
	}
	public void setLine(Integer line) {
		this.line = line;
	}
	public Integer getStmtStart() {
		return stmtstart;
	}
	public void setStmtStart(Integer stmtstart) {
		this.stmtstart = stmtstart;
	}
	public Integer getStmtEnd() {
		return stmtend;
	}
	public void setStmtEnd(Integer stmtend) {
		this.stmtend = stmtend;
	}
	public String getSqlHandle() {
		return sqlhandle;
	}
	public void setSqlHandle(String sqlhandle) {
		this.sqlhandle = sqlhandle;
	}
	public String getQueryHash() {
		return queryHash;
	}
	public void setQueryHash(String queryHash) {
		this.queryHash = queryHash;
	}
	public String getQueryPlanHash() {
		return queryPlanHash;
	}
	public void setQueryPlanHash(String queryPlanHash) {
		this.queryPlanHash = queryPlanHash;
	}
	public String getText() {
		return text.toString();
	}
	/**
	 * Appends rather than replaces, so text delivered in several chunks comes out concatenated,
	 * and nothing here clears it.
	 */
	public void addToText(String value) {
		text.append(value);
	}
	
	/**
	 * Prints the text buffer under the label value.
	 */
	@Override
	public String toString() {
		return String.format("%s [procname=%s, line=%s, stmtstart=%s, stmtend=%s, sqlhandle=%s, queryhash=%s, queryplanhash=%s, value=%s]",
			getClass().getSimpleName(), procname, line, stmtstart, stmtend, sqlhandle, queryHash, queryPlanHash, text);
	}
	
	
	
	
}
