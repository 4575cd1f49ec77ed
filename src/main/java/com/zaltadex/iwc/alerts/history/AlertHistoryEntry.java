package com.zaltadex.iwc.alerts.history;

import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;

import java.util.Collection;

/**
 * One run (or non-run) of an alert against a database, as written to CON_ALERT_HISTORY with its
 * results.
 */
public class AlertHistoryEntry {

    private final String alertId;
    private final Integer databaseId;
    private long timeStamp;
    private AlertStatus status;
    private String value;
    private String description;
    private String contactees;
    private AlertResult[] results;

    /**
     * Copies only the two ids from the alert. The other fields stay unset (timestamp 0, status
     * null) until their setters run.
     */
    public AlertHistoryEntry(DatabaseAlert alert) {
        this.alertId = alert.getAlertId();
        this.databaseId = alert.getDatabaseId();
    }

    public String getAlertId() {
        return alertId;
    }

    public Integer getDatabaseId() {
        return databaseId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * May be null when the alert did not run.
     */
    public AlertStatus getStatus() {
        return status;
    }

    public void setStatus(AlertStatus status) {
        this.status = status;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The recipients notified for this run, as text.
     */
    public String getContactees() {
        return contactees;
    }

    public void setContactees(String contactees) {
        this.contactees = contactees;
    }

    /**
     * May be null when the run produced no results.
     */
    public AlertResult[] getResults() {
        return results;
    }

    public void setResults(Collection<AlertResult> results) {
        // Stores an array snapshot, so later changes to the passed collection do not reach the
        // entry. Null stays null, and an empty collection gives an empty array, not null.
        this.results = results == null ? null : results.toArray(new AlertResult[0]);
    }
}
