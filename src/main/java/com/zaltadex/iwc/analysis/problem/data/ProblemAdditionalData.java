package com.zaltadex.iwc.analysis.problem.data;

/**
 * Data from this interface isn't necessarily a problem, but needs to appear in the list of
 * recommendations.
 */
public interface ProblemAdditionalData extends ProblemData {
}
