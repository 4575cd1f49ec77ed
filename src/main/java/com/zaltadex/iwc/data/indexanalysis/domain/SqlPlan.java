/*
 * Describes one SQL execution plan by its plan hash, a cumulative score, its index recommendations
 * and its ordered steps, with an optional fetch date added after construction. Both lists are
 * stored as the references passed in, not copied, so later changes by the caller show up here and
 * affect equals and hashCode.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

public class SqlPlan {

  private final long planHash;
  private final double cumulativeScore;
  private final List<IndexRecommendation> indexRecommendation;
  private final List<PlanStep> steps;
  /**
   * The only mutable field; it stays null until setPlanFetchDate is called, and it takes part in
   * equality.
   */
  private LocalDate planFetchDate;

  public SqlPlan(long planHash,
                 double cumulativeScore,
                 List<IndexRecommendation> indexRecommendation,
                 List<PlanStep> steps) {
    this.planHash = planHash;
    this.cumulativeScore = cumulativeScore;
    this.indexRecommendation = indexRecommendation;
    this.steps = steps;
  }

  public long getPlanHash() {
    return planHash;
  }

  public void setPlanFetchDate(LocalDate planFetchDate) {
    this.planFetchDate = planFetchDate;
  }

  public LocalDate getPlanFetchDate() {
    return planFetchDate;
  }

  public double getCumulativeScore() {
    return cumulativeScore;
  }

  public List<IndexRecommendation> getIndexRecommendation() {
    return indexRecommendation;
  }

  public List<PlanStep> getSteps() {
    return steps;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SqlPlan sqlPlan = (SqlPlan) o;
    // The cumulative score is compared with Double.compare, so NaN matches NaN; a plan with a null
    // fetch date equals only another plan whose fetch date is also null.
    return planHash == sqlPlan.planHash &&
            Objects.equals(planFetchDate, sqlPlan.planFetchDate) &&
            Double.compare(sqlPlan.cumulativeScore, cumulativeScore) == 0 &&
            Objects.equals(indexRecommendation, sqlPlan.indexRecommendation) &&
            Objects.equals(steps, sqlPlan.steps);
  }

  @Override
  public String toString() {
    return "SqlPlan{" +
           "planHash=" + planHash +
           ", cumulativeScore=" + cumulativeScore +
           ", indexRecommendation=" + indexRecommendation +
           ", steps=" + steps +
           ", planFetchDate=" + planFetchDate +
           '}';
  }

  @Override
  public int hashCode() {
    return Objects.hash(planHash, planFetchDate, cumulativeScore, steps, indexRecommendation);
  }
}
