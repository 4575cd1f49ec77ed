package com.zaltadex.iwc.rest.internal.advisors.domain;

import java.util.Map;

/**
 * One analysis of an SQL problem: its type id, its rank among the analyses and its details.
 */
public class ProblemAnalysisDTO {
	private int type;
	private int rank;
	private Map<String, Object> details;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getRank() {
		return rank;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public Map<String, Object> getDetails() {
		return details;
	}

	/**
	 * Keeps the given map itself, so later changes by the caller show through. Its values are
	 * untyped Objects.
	 */
	public void setDetails(Map<String, Object> details) {
		this.details = details;
	}
}
