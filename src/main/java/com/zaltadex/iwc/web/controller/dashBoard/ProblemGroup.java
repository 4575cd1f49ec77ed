/*
 * Collects ProblemAnalysisData entries under a key made from the first entry's problem id and
 * analysis type id joined by "!99"; later entries are appended without checking that key.
 */
package com.zaltadex.iwc.web.controller.dashBoard;

import com.zaltadex.iwc.analysis.problem.data.ProblemAnalysisData;

import java.util.ArrayList;
import java.util.List;

public class ProblemGroup {
	public ProblemGroup(ProblemAnalysisData pad) {
		problemsAnalysisData.add(pad);
		problemKey = pad.getProblem().getId() + "!99" + pad.getAnalysisType().getId();
	}
	
	private List problemsAnalysisData = new ArrayList();
	private String problemKey;
	
	public void addProblemAnalysisData(ProblemAnalysisData pad) {
		problemsAnalysisData.add(pad);
	}
	
	public List getProblemAnalysisData() {
		return problemsAnalysisData;
	}
	
	public String getProblemKey() {
		return problemKey;
	}
}
