/*
 * Holds one ranked summary line for a SQL problem. The rank getter is ignored by Jackson, so only
 * summary and type reach the JSON.
 */
package com.zaltadex.iwc.rest.internal.advisors.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class SqlProblemDataDTO {
	private int rank;
	private String summary;
	private int type;

	public SqlProblemDataDTO(int rank, String summary, int type) {
		this.rank = rank;
		this.summary = summary;
		this.type = type;
	}

	@JsonIgnore
	public int getRank() {
		return rank;
	}

	public String getSummary() {
		return summary;
	}

	public int getType() {
		return type;
	}
}
