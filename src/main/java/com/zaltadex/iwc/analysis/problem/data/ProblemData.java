package com.zaltadex.iwc.analysis.problem.data;

import com.zaltadex.iwc.analysis.problem.Problem;

/**
 * Classes implementing this interface store the details of problem analyses for use in reports.
 */
public interface ProblemData {

  /**
   * The problem these results belong to.
   */
  Problem getProblem();

  String toXML();
}
