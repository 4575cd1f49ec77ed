/*
 * Holds one step of an SQL execution plan: the operation and option it runs, its row count, four
 * flags and the index it uses, plus the predicates that qualify it. The constructor fixes the plan
 * data, while the percentage of table rows, the indexed and partially indexed markers, the alarm
 * status and the full-scan marker start empty and are filled in later through setters. Predicates
 * are added after construction through addPredicate or addPredicates. Equality and hashing cover
 * every field, including the ones filled in later.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import com.zaltadex.idc.database.indexanalysis.domain.Predicate;
import com.zaltadex.idc.database.indexanalysis.domain.PredicateType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alarms.AlarmLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PlanStep {

  private final long stepNumber;
  private final String stepOperation;
  private final String stepOption;
  private final long stepRows;
  /**
   * Boxed so that null can mean "not yet computed"; it stays null until setPercentOfTableRows is
   * called.
   */
  private Double percentOfTableRows;
  private final boolean predicateWarningFlag;
  private final boolean lookupFlag;
  private final boolean parallelFlag;
  private final boolean spoolFlag;
  /**
   * Tri-state like partiallyIndexed: null until a setter runs, then true or false.
   */
  private Boolean indexed;
  private Boolean partiallyIndexed;
  private final IndexObject index;
  /**
   * Final list that grows only through the add methods; duplicates are kept, and the capacity of 2
   * is just the starting size.
   */
  private final List<Predicate> predicates = new ArrayList<>(2);

  /**
   * Together with fullScanOperation, set only through setters after construction; null and false
   * until then.
   */
  private AlarmLevel status;
  private boolean fullScanOperation;

  public PlanStep(long stepNumber,
                  String stepOperation,
                  String stepOption,
                  long stepRows,
                  boolean predicateWarningFlag,
                  boolean lookupFlag,
                  boolean parallelFlag,
                  boolean spoolFlag,
                  IndexObject index) {
    this.stepNumber = stepNumber;
    this.stepOperation = stepOperation;
    this.stepOption = stepOption;
    this.stepRows = stepRows;
    this.predicateWarningFlag = predicateWarningFlag;
    this.lookupFlag = lookupFlag;
    this.parallelFlag = parallelFlag;
    this.spoolFlag = spoolFlag;
    this.index = index;
  }

  public void addPredicate(PredicateType predicateType, String text) {
    predicates.add(new Predicate(predicateType, text));
  }

  /**
   * Appends the given predicates after any already present, keeping their order; a null list makes
   * ArrayList.addAll throw NullPointerException.
   */
  public void addPredicates(List<Predicate> predicates) {
    this.predicates.addAll(predicates);
  }

  public long getStepNumber() {
    return stepNumber;
  }

  public String getStepOperation() {
    return stepOperation;
  }

  public String getStepOption() {
    return stepOption;
  }

  public boolean isPredicateWarningFlag() {
    return predicateWarningFlag;
  }

  public boolean isLookupFlag() {
    return lookupFlag;
  }

  public boolean isParallelFlag() {
    return parallelFlag;
  }

  public boolean isSpoolFlag() {
    return spoolFlag;
  }

  /**
   * Returns the live internal list, so callers that change it also change this step's equals and
   * hashCode results.
   */
  public List<Predicate> getPredicates() {
    return predicates;
  }

  public IndexObject getIndex() {
    return index;
  }

  public long getStepRows() {
    return stepRows;
  }

  public Double getPercentOfTableRows() {
    return percentOfTableRows;
  }

  public void setPercentOfTableRows(Double percentOfTableRows) {
    this.percentOfTableRows = percentOfTableRows;
  }

  public AlarmLevel getStatus() {
    return status;
  }

  public void setStatus(AlarmLevel status) {
    this.status = status;
  }

  public boolean isFullScanOperation() {
    return fullScanOperation;
  }

  public void setFullScanOperation(boolean fullScanOperation) {
    this.fullScanOperation = fullScanOperation;
  }

  /**
   * Builds an upper-cased label from operation and option, for example "index" with option " range
   * scan " gives "INDEX RANGE SCAN". Only stepOption is null-checked, so stepOperation must be
   * non-null. The space is added only when StringUtils.hasText accepts the trimmed option.
   */
  public String getStepDescription() {
    String desc = stepOption != null ? stepOption.toUpperCase().trim() : "";
    return stepOperation.toUpperCase().trim() + (StringUtils.hasText(desc) ? " " : "") + desc;
  }

  public Boolean isIndexed() {
    return indexed;
  }

  public void setIndexed(Boolean indexed) {
    this.indexed = indexed;
  }

  public Boolean isPartiallyIndexed() {
    return partiallyIndexed;
  }

  public void setPartiallyIndexed(Boolean partiallyIndexed) {
    this.partiallyIndexed = partiallyIndexed;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PlanStep planStep = (PlanStep) o;
    return stepNumber == planStep.stepNumber &&
            stepRows == planStep.stepRows &&
            predicateWarningFlag == planStep.predicateWarningFlag &&
            lookupFlag == planStep.lookupFlag &&
            parallelFlag == planStep.parallelFlag &&
            spoolFlag == planStep.spoolFlag &&
            status == planStep.status &&
            fullScanOperation== planStep.fullScanOperation &&
            Objects.equals(percentOfTableRows, planStep.percentOfTableRows) &&
            Objects.equals(stepOperation, planStep.stepOperation) &&
            Objects.equals(stepOption, planStep.stepOption) &&
            Objects.equals(predicates, planStep.predicates) &&
            Objects.equals(index, planStep.index) &&
            Objects.equals(indexed, planStep.indexed) &&
            Objects.equals(partiallyIndexed, planStep.partiallyIndexed);
  }

  /**
   * Hashes the same fields equals compares, so equal steps hash alike; because several of them
   * change through setters, a step should not be changed while it sits in a hash-based collection.
   */
  @Override
  public int hashCode() {
    return Objects.hash(stepNumber, stepOperation, stepOption, stepRows, percentOfTableRows, predicateWarningFlag, lookupFlag, parallelFlag, spoolFlag, status, index, predicates, fullScanOperation, indexed, partiallyIndexed);
  }

  @Override
  public String toString() {
    return "PlanStep{" +
    	   "stepNumber=" + stepNumber +
           ", stepOperation='" + stepOperation + '\'' +
           ", stepOption='" + stepOption + '\'' +
           ", stepRows=" + stepRows +
           ", percentOfTableRows=" + percentOfTableRows +
           ", predicateWarningFlag=" + predicateWarningFlag +
           ", lookupFlag=" + lookupFlag +
           ", parallelFlag=" + parallelFlag +
           ", spoolFlag=" + spoolFlag +
           ", indexed=" + indexed +
           ", partiallyIndexed=" + partiallyIndexed +
           ", index=" + index +
           ", predicates=" + predicates +
           ", status=" + status +
           ", fullScanOperation=" + fullScanOperation +
           '}';
  }
}
