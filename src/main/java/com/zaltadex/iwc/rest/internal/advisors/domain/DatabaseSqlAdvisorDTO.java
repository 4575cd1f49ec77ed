/*
 * Holds one database's SQL advisor report and has no setters. Jackson serializes it through its
 * getters. The database id getter is ignored, so the id stays available to Java code but is left
 * out of the JSON.
 */
package com.zaltadex.iwc.rest.internal.advisors.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Data object for a database SQL Advisor report.
 */
public class DatabaseSqlAdvisorDTO {
	private int dbId;
	private String runTime;
	private String startTime;
	private String endTime;
	private List<SqlProblemDTO> sqlProblems;

	public DatabaseSqlAdvisorDTO(int dbId, String runTime, ZonedDateTime start, ZonedDateTime end,
	                             List<SqlProblemDTO> sqlProblems) {
		this.dbId = dbId;
		this.runTime = runTime;
		// ISO_LOCAL_DATE_TIME drops the zone and offset, so start and end become wall-clock times
		// in their own zones. A null argument throws.
		this.startTime = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(start) ;
		this.endTime = DateTimeFormatter.ISO_LOCAL_DATE_TIME.format(end);
		this.sqlProblems = sqlProblems;
	}

	@JsonIgnore
	public int getDbId() {
		return dbId;
	}

	public String getRunTime() {
		return runTime;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public List<SqlProblemDTO> getSqlProblems() {
		return sqlProblems;
	}
}
