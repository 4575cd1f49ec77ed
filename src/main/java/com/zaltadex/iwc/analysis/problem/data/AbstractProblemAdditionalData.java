package com.zaltadex.iwc.analysis.problem.data;

import com.zaltadex.iwc.analysis.problem.Problem;

/**
 * There are some best practices that applied to SQL that don't match any problem scenario. However,
 * we still want to include those practices in the list of recommendations, so we pull this
 * information out. The same object pattern for the scenario list is used here even though all we
 * need to know is if the problem check applied.
 */
public abstract class AbstractProblemAdditionalData implements ProblemAdditionalData {

  private Problem problem;

  /**
   * The problem is stored as given and returned as is by getProblem; a null problem is not
   * rejected here.
   */
  public AbstractProblemAdditionalData(Problem problem) {
    this.problem = problem;
  }

  @Override
  public Problem getProblem() {
    return problem;
  }
}
