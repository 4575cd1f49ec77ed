package com.zaltadex.iwc.rest.internal.advisors.domain;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.util.List;

/**
 * Result of analysing one SQL statement: the problem id, its alarm level, the end of the analysed
 * period as display text and the analyses ordered by rank.
 */
public class ProblemAnalysisSummaryDTO {
	private String id;
	private AlarmLevel status;
	/**
	 * Display text, not a timestamp, so it cannot be compared or sorted as a time.
	 */
	private String endTime;
	private List<ProblemAnalysisDTO> analyzes;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public AlarmLevel getStatus() {
		return status;
	}

	public void setStatus(AlarmLevel status) {
		this.status = status;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public List<ProblemAnalysisDTO> getAnalyzes() {
		return analyzes;
	}

	/**
	 * Keeps the list in the order given. Nothing here sorts it by rank.
	 */
	public void setAnalyzes(List<ProblemAnalysisDTO> analyzes) {
		this.analyzes = analyzes;
	}
}
