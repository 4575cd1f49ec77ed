/*
 * Holds one problem SQL statement in an advisor report: its alarm status, its execution share as
 * preformatted text, and its ranked detail rows. Jackson serializes it through the getters.
 */
package com.zaltadex.iwc.rest.internal.advisors.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

/**
 * Data object for SQL Advisor problems.
 */
public class SqlProblemDTO {
	private String sqlHash;
	private String sqlName;
	private double score;
	private AlarmLevel status;
	private String execPercent;
	private List<SqlProblemDataDTO> sqlProblemData;

	public SqlProblemDTO(String sqlHash, String sqlName, double score, AlarmLevel status, String execPercent,
	                     List<SqlProblemDataDTO> sqlProblemData) {
		this.sqlHash = sqlHash;
		this.sqlName = sqlName;
		this.score = score;
		this.status = status;
		this.execPercent = execPercent;
		// The list is stored as passed rather than copied, so later changes by the caller show up
		// in the serialized output.
		this.sqlProblemData = sqlProblemData;
	}

	public String getSqlHash() {
		return sqlHash;
	}

	public String getSqlName() {
		return sqlName;
	}

	/**
	 * The score is excluded from the JSON, so only Java callers can read it.
	 */
	@JsonIgnore
	public double getScore() {
		return score;
	}

	public AlarmLevel getStatus() {
		return status;
	}

	public String getExecPercent() {
		return execPercent;
	}

	public List<SqlProblemDataDTO> getSqlProblemData() {
		return sqlProblemData;
	}
}
