package com.zaltadex.iwc.alerts;

import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateView;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.telletix.dpa.alert.domain.AcknowledgeType;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.jetbrains.annotations.Nullable;

/**
 * Per-database state of one ManagedAlert. Definition data (name, frequency, levels, parameters) is
 * read through the shared alert on every call, while run state (status, result, last run and
 * change) belongs to this object alone.
 */
public class DatabaseAlert {


    private ManagedAlert alert;
    private MonitoredDatabase database;
    private String escapedDBName;

    /**
     * Set to true if the monitored database is missing some sort of information needed to run the alert.
     */
    private boolean broken;

    /**
     * The time and date when this alert was run for this database. 0 if the alert has not been run.
     */
    private long lastRun;

    /**
     * The time and date when the alert on this database last changed.
     * 0 if the value has not changed.
     */
    private long lastChange;

    private AlertLinkType linkType;

    @Nullable
    private AcknowledgeType acknowledgeType;

    private AlertStatus status;

    private String resultValue;

    private String resultDescription;

    /** The name of this alert to be displayed in the alert list **/
    private String displayAlertName;

    /** The alert result for each parameter. */
    private Set<AlertResult> parameterResultSet;


    /** Only use the private constructor via reflection.
     */
    private DatabaseAlert() {
    }


    /**
     * Both arguments are required because most getters dereference them without a null check.
     */
    public DatabaseAlert (ManagedAlert alert, MonitoredDatabase database) {
        if (alert == null) {
            throw new IllegalArgumentException("Alert is required");
        }
        if (database == null) {
            throw new IllegalArgumentException("Database is required");
        }

        this.alert = alert;
        this.database = database;
        // The database name is quoted with Matcher.quoteReplacement so it can be used as a regex
        // replacement string; a name containing '$' or '\' would otherwise be read as a group
        // reference or escape.
        this.escapedDBName = Matcher.quoteReplacement(database.getName());
    }

    public String getAlertId() {
        return alert.getId();
    }

    public String getAlertName() {
        return alert.getName();
    }

    public String getAlertComment() {
        return alert.getAlertComment();
    }

    public AlertTemplateView getAlertTemplate() {
        return alert.getTemplate();
    }

    public AlertResultType getResultType () {
        return alert.getResultType();
    }

    public boolean getAlertReturnsMultipleResults() {
        return alert.returnsMultipleResults();
    }

    /**
     * Returns when a notification (email or otherwise) will be sent out for alerts in this trigger.
     * @return  when a notification (email or otherwise) will be sent out for this alert
     */
    public AlertNotificationTrigger getAlertNotificationTrigger() {
        return alert.getNotificationTrigger();
    }

    public long getAlertFrequencyInMillis() {
        return alert.getFrequencyInMillis();
    }

    public int getAlertFrequency() {
        return alert.getFrequency();
    }

    public Map<AlertStatus, AlertLevel> getAlertLevelMap() {
        return alert.getLevelMap();
    }

    public AlertLevel[] getAlertLevels() {
        return alert.getLevels();
    }

    public Long getEmailTemplateId() {
        return alert.getEmailTemplateId();
    }

    public Map<String, String> getUserDefinedParameters() {
        return alert.getUserParameters();
    }

    public Map<String, String> getAlertParameters() {
        return  alert.getAlertParameters();
    }

    public boolean isAlertEnabled(){
        return alert.isEnabled();
    }

    public MonitoredDatabase getDatabase() {
        return database;
    }

    public String getDatabaseName() {
        return database.getName();
    }

    public String getEscapedDBName() {
        return this.escapedDBName;
    };

    public long getLastRun() {
        return lastRun;
    }

    public void setLastRun(long lastRun) {
        this.lastRun = lastRun;
    }

    public long getLastChange() {
        return lastChange;
    }

    public void setLastChange(long lastChange) {
        this.lastChange = lastChange;
    }

    /**
     * Returns an empty string when the alert has never changed (lastChange 0); otherwise a day,
     * month, year and 24-hour time in the default locale and time zone.
     */
    public String getLastChangeString() {
        String lastChangeString = "";
        if (lastChange != 0) {
            // A new SimpleDateFormat is built on each call because instances are not thread-safe.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm");
            lastChangeString = sdf.format(new Date(lastChange), new StringBuffer(), new FieldPosition(0)).toString();
        }

        return lastChangeString;
    }

    public void setLinkType(AlertLinkType linkType) {this.linkType = linkType;}
    public AlertLinkType getLinkType() { return this.linkType; }


    public AlertStatus getStatus() {
        return status;
    }

    public String getCurrentStatusAsString() {
        return (status != null) ? status.toString() : "";
    }

    public void setStatus(AlertStatus status) {
        this.status = status;
    }

    public String getResultValue() {
        return resultValue;
    }

    public void setResultValue(String resultValue) {
        this.resultValue = resultValue;
    }

    public String getResultDescription() {
        return resultDescription;
    }

    public void setResultDescription(String resultDescription) {
        this.resultDescription = resultDescription;
    }

    public String getReturnUnits() {
        return alert.getReturnUnits();
    }

    public String getAlertDescription() {
        return alert.getDescription();
    }

    public Integer getDatabaseId() {
        return database.getId();
    }

    public boolean isBroken() {
        return broken;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }

    public String getDisplayAlertName() {
        return displayAlertName;
    }

    public void setDisplayAlertName(String displayAlertName) {
        this.displayAlertName = displayAlertName;
    }

    @Nullable
    public AcknowledgeType getAcknowledgeType() {
        return acknowledgeType;
    }

    public void setAcknowledgeType(@Nullable AcknowledgeType acknowledgeType) {
        this.acknowledgeType = acknowledgeType;
    }

    /**
     * Replaces any previous set rather than merging into it.
     */
    public void addParameterResults(Set<AlertResult> parameterResultSet) {
        this.parameterResultSet = parameterResultSet;
    }

    /**
     * Update this alert with the results of a single execution.
     * @param results the results of the execution
     */
    public void updateState(DatabaseAlertExecutionResults results) {
        // lastRun is assigned before lastChange so that a changed result records the same
        // execution time in both fields.
        this.lastRun = results.getTimeOfExecution();
        if (results.getAlertChanged()) {
            this.lastChange = this.lastRun; // If the alert has changed, then this was the last time it changed
        }
        this.broken = results.isAlertBroken();
        this.resultValue = results.getResultValue();
        this.resultDescription = results.getResultDescription();
        this.status = results.getStatus();
        // The acknowledge type comes from the alert object the results refer to, not from this
        // one, and may be null.
        this.acknowledgeType = results.getDatabasAlert().getAcknowledgeType();

        // The set is stored by reference, replacing any earlier set, and may be null.
        this.parameterResultSet = results.getResultSet();
    }

    /**
     * Returns null rather than an empty array when no parameter results have been set.
     */
    public AlertResult[] getParameterResults() {
        return parameterResultSet != null ? parameterResultSet.toArray(AlertResult[]::new) : null;
    }

    @Override
    public String toString() {
        return "DatabaseAlert [alert=" + alert.getName() + ", database=" + database.getName() + "]";
    }

    /**
     * True only for alerts linked by a rule. A null link type counts as not rule-based.
     */
    public boolean isRuleBased() {
        return linkType == AlertLinkType.RULE;
    }
}
