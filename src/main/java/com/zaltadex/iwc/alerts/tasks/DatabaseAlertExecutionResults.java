package com.zaltadex.iwc.alerts.tasks;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An encapsulation of the results of the execution of a single DatabaseAlert
 * 
 */
public class DatabaseAlertExecutionResults {

  /**
   * The outcome is either one unnamed result or a set of named results, and a broken run clears
   * both.
   */
  private DatabaseAlert databaseAlert;
  private long timeOfExecution;
  private boolean alertChanged;
  private boolean broken;
  private Throwable alertError;
  private AlertResult result;
  private boolean singleResult;
  /**
   * Starts at NORMAL and is only raised by named results, so getStatus never returns null.
   */
  private AlertStatus highestStatus = AlertStatus.NORMAL;
  private Set<AlertResult> resultSet;

  /**
   * Kept for frameworks that need a no-argument constructor.
   */
  @SuppressWarnings("unused")
  private DatabaseAlertExecutionResults() { }

  public DatabaseAlertExecutionResults(
          final DatabaseAlert databaseAlert, final long timeOfExecution) {
      this.databaseAlert = databaseAlert;
      this.timeOfExecution = timeOfExecution;
  }

  /**
   * Name kept as spelled, since callers use it.
   */
  public DatabaseAlert getDatabasAlert() {
      return databaseAlert;
  }

  /**
   * Marks the run as broken: status becomes BROKEN and every earlier result is dropped.
   */
  public void setAsBroken(Throwable brokenExecutionError) { 
      this.broken = true;
      this.alertError = brokenExecutionError;
      this.highestStatus = AlertStatus.BROKEN;
      this.result = null;
      this.resultSet = null;
  }

  public void addResult(final AlertResult result) {
    // A result with no parameter name replaces the single result, and its status overrides the
    // highest status, even a lower one.
    if(result.getParameterName() == null) {
      this.result = result;
      this.highestStatus = result.getStatus();
      this.singleResult = true;
    }
    else {
      if(resultSet == null) {
        // LinkedHashSet keeps insertion order and drops results equal to one already added.
        resultSet = new LinkedHashSet<>();
      }
      resultSet.add(result);
      this.singleResult = false;
      
      final AlertStatus signalStrength = result.getStatus();
      // Relies on the declaration order of AlertStatus, with later constants meaning more severe.
      if(signalStrength.compareTo(highestStatus) > 0) {
        this.highestStatus = signalStrength;
      }
    }
  }

  public boolean isSingleResult() {
    return singleResult;
  }

  public AlertResult getResult() {
    return result;
  }

  /**
   * If this DatabaseAlert has multiple (named parameter) AlertResults, then the highest 
   * AlertStatus is returned. Otherwise, the AlertStatus of the single result is returned.
   * 
   * @return the AlertStatus of highest priority. Never returns <code>null</code>.
   */
  public AlertStatus getStatus() {
    return highestStatus;
  }

  public boolean isAlertBroken() {
      return broken;
  }

  public Throwable getAlertError() {
      return alertError;
  }

  /**
   * Falls back to toString when the message is null or empty, so the text is never blank.
   */
  public String getAlertErrorAsString() {
      if ( alertError != null ) {
          String errorMsg = alertError.getMessage();
          if ( StringUtils.isEmpty(errorMsg) ) {
              return alertError.toString();
          }
          return errorMsg;
      }
      return "No error returned from alert";
  }
  
  public Set<AlertResult> getResultSet() {
    return resultSet;
  }

  /**
   * Returns null when there are no named results; results are sorted by the natural order of
   * AlertResult.
   */
  public List<AlertResult> getSortedResults() {
    if (resultSet == null) {
      return null;
    }
    final List<AlertResult> sortedResults = new ArrayList<>(resultSet);
    Collections.sort(sortedResults);
    return sortedResults;
  }

  /**
   * Returns the AlertResults mapped to their Parameter Names for display purposes.
   * 
   * @return a Map of Parameter Names to their corresponding AlertResults. Never returns
   *         <code>null</code>.
   */
  public Map<String, AlertResult> getResultMap() {
    // A single result is stored under the null key, which HashMap allows; named results keep their
    // sorted order in a LinkedHashMap.
    final Map<String, AlertResult> resultMap;
    if (this.result != null) {
      resultMap = new HashMap<>();
      // If a result exists without a parameter name, then this is a single result.
      resultMap.put(null, this.result);
    } else {
      resultMap = new LinkedHashMap<>();
      final List<AlertResult> results = getSortedResults();
      if (results != null) {
        for (final AlertResult result : results) {
          resultMap.put(result.getParameterName(), result);
        }
      }
    }

    return resultMap;
  }

  /**
   * Returns the value of the single AlertResult for this execution of the DatabaseAlert. If there
   * are multiple results, then this method returns <code>null</code>
   * 
   * @return the value of the single AlertResult for this execution of the DatabaseAlert. If there
   *         are multiple results, then this method returns <code>null</code>
   */
  public String getResultValue() {
    return this.result != null ? this.result.getValue() : null;
  }

  /**
   * Returns the description of the single AlertResult for this execution of the
   * DatabaseAlert, or the alert error if there was one. If there are multiple results, then this 
   * method returns <code>null</code>
   * 
   * @return the description of the single AlertResult for this execution of the
   *         DatabaseAlert. If there are multiple results, then this method returns 
   *         <code>null</code>
   */
  public String getResultDescription() {
    // A broken run reports the error text instead of a description.
    if ( isAlertBroken() ) {
        return getAlertErrorAsString();
    }
    return this.result != null ? this.result.getDescription() : null;
  }

  public long getTimeOfExecution() {
      return timeOfExecution;
  }
  
  public void setAlertChanged(boolean alertChanged) {
      this.alertChanged = alertChanged;
  }
  
  public boolean getAlertChanged() {
      return alertChanged;
  }
}
