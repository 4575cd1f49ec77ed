/*
 * Immutable set of four execution counters for an SQL statement: executions, reads, rows processed
 * and wait time. Two instances are equal exactly when all four counters match, and hashCode uses
 * the same four values.
 */
package com.zaltadex.iwc.data.indexanalysis.domain;

import java.util.Objects;

public class SqlExecutionDetails {

  private final long executions;
  private final long reads;
  private final long rowsProcessed;
  private final long waitTime;

  public SqlExecutionDetails(long executions, long reads, long rowsProcessed, long waitTime) {
    this.executions = executions;
    this.reads = reads;
    this.rowsProcessed = rowsProcessed;
    this.waitTime = waitTime;
  }

  public long getExecutions() {
    return executions;
  }

  public long getReads() {
    return reads;
  }

  public long getRowsProcessed() {
    return rowsProcessed;
  }

  public long getWaitTime() {
    return waitTime;
  }

  /**
   * A plain numeric comparison: no field can be null, so the check needs no null handling.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SqlExecutionDetails that = (SqlExecutionDetails) o;
    return executions == that.executions &&
           reads == that.reads &&
           rowsProcessed == that.rowsProcessed &&
           waitTime == that.waitTime;
  }

  @Override
  public int hashCode() {
    return Objects.hash(executions, reads, rowsProcessed, waitTime);
  }

  @Override
  public String toString() {
    return "SqlExecutionDetails{" +
           "executions=" + executions +
           ", reads=" + reads +
           ", rowsProcessed=" + rowsProcessed +
           ", waitTime=" + waitTime +
           '}';
  }
}
