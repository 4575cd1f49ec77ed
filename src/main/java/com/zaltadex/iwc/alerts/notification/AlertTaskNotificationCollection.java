/*
 * Notification collection for a scheduled alert task run. It passes the task, the results and the
 * summarize flag to the base class and keeps the task's execution parameters, which the messenger
 * feeds into single-result email templates.
 */
package com.zaltadex.iwc.alerts.notification;

import com.zaltadex.iwc.alerts.tasks.AlertTask;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;

import java.util.Map;

public class AlertTaskNotificationCollection extends AlertNotificationCollection {

  private Map<String, String> executionParameters;

  public AlertTaskNotificationCollection(AlertTask task, DatabaseAlertExecutionResults executionResults, boolean summarizeResults) {
    super(task, executionResults, summarizeResults);
    this.executionParameters = task.getExecutionParameters();
  }

  public Map<String, String> getExecutionParameters() {
    return this.executionParameters;
  }

}
