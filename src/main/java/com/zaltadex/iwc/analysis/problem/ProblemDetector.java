package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.iwc.analysis.Analysis;
import com.zaltadex.iwc.analysis.AnalysisProperties;

import java.util.List;

/**
 * A service that looks for a particular item of well-defined interest, such as wait issues or work load spikes.
 */
public interface ProblemDetector {
	
	/**
	 * Also used as the key for looking up disabled items.
	 */
	public ProblemCategory getProblemCategory();
	
	public Problem[] getProblems(AnalysisProperties analysisProperties);
	
	/**
	 * Gives each problem its alarm level, which otherwise stays UNKNOWN in AbstractProblem.
	 */
	public void setProblemAlarmLevels(Problem[] problems, AnalysisProperties analysisProperties);
	
	/**
	 * Returns the analyses by which the retrieved problems are grouped.
	 */
	public List<Analysis> getProblemAnalyses();

}
