/*
 * Captures the outcome of one test-run alert task. As soon as it is built, it writes that outcome
 * into the state of the task's database alert.
 */
package com.zaltadex.iwc.alerts;

import com.zaltadex.iwc.alerts.tasks.AlertTask;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.database.exceptions.UnlicensedDatabaseException;

import java.util.List;

public class AlertTestResult {

    private Throwable connectionError;
    private boolean databaseNotLicensed;
    private DatabaseAlert databaseAlert;

    public AlertTestResult(AlertTask task) {

        this.databaseAlert = task.getDatabaseAlert();
        processResults(task);
    }

    public DatabaseAlert getDatabaseAlert() {
        return databaseAlert;
    }

    public boolean getConnectionFailed() {
        return (connectionError != null);
    }

    public boolean getDatabaseNotLicensed() {
        return databaseNotLicensed;
    }

    public Throwable getConnectionError() {
        return connectionError;
    }

    /**
     * A failed connection keeps only the error and leaves the database alert's state untouched.
     * Otherwise the results are marked changed and filled from the task error, flagging an
     * UnlicensedDatabaseException, or from the task's result list. An empty or null list becomes
     * one result with null name and value, carrying the task's no-results message and status,
     * before updateState applies everything.
     */
    private void processResults(AlertTask task) {

        if (task.getDatabaseConnectionFailed()) {

            connectionError = task.getDatabaseConnectionError();

        } else {

            DatabaseAlertExecutionResults results = new DatabaseAlertExecutionResults(databaseAlert, task.getTimeOfExecution());
            results.setAlertChanged(true);

            if (task.isBroken()) {

                Throwable res = task.getAlertError();

                if (res instanceof UnlicensedDatabaseException) {

                    databaseNotLicensed = true;
                }

                results.setAsBroken(res);

            } else {

                List<AlertResult> results2 = task.getResults();

                if ((results2 == null) || results2.isEmpty()) {

                    results.addResult(new AlertResult(null, null, task.getNoResultsReturnedMessage(), task.getStatusForNoResultsReturned()));

                } else {

                    for (AlertResult res : results2) {
                        results.addResult(res);
                    }
                }
            }

            databaseAlert.updateState(results);
        }
    }
}
