/*
 * Detects a problem of one category for a single named item, using the given analysis properties.
 */
package com.zaltadex.iwc.analysis.problem;

import com.zaltadex.iwc.analysis.AnalysisProperties;

public interface SingleItemProblemDetector extends ProblemDetector {

    public ProblemCategory getProblemCategory(); 
    
    
    public Problem getProblem(String item, AnalysisProperties analysisProperties);
    
}
