package com.zaltadex.iwc.analysis;

import com.zaltadex.iwc.analysis.problem.Problem;

/**
 * Defines a problem detail analysis to be run
 */
public interface Analysis {

    /**
     * Amount added to the score of problems this analysis finds.
     */
    double getProblemScoreAdjustment();

    int getAnalysisRank();

    AnalysisType getAnalysisType();

    /**
     * Executes the analysis and sets the results on the problem
     *
     * @param analysisProperties the analysis properties
     * @param problem the problem to analyze
     */
    void runAnalysis(AnalysisProperties analysisProperties, Problem problem);
}
