package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.alertTemplate.AlertDatabaseTemplate;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplate;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.alerts.tasks.postprocessor.AlertStatusHistory;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;

import java.util.List;
import java.util.Map;

/**
 * Repository access for managed alert definitions, their parameters, levels, status history and
 * email templates.
 */
public interface AlertManagementDao extends RepositoryAccessingDao {

    /**
     * Fetches all <a>ManagedAlert</a>s from repository indexed by (unique) alert name.
     *
     * @param id the repository ID
     * @return a map of Alerts
     */
    Map<String, ManagedAlert> getAlerts(String id);

    /**
     * Returns all enabled alerts, indexed by their unique alert name
     */

    Map<String, ManagedAlert> getEnabledAlerts();

    /**
     * Returns a Map of parameters and their values by parameter name
     *
     * @param alertId
     */
    Map<String, Map<String, String>> getAlertParameters(String alertId);

    /**
     * Returns lists of AlertLevels, one per WarnLevel
     *
     * @param alertId
     */
    Map<String, List<AlertLevel>> getAlertLevels(String alertId);

    /**
     * Merges the database alerts for the given repository and epId into the supplied alerts map,
     * which is changed in place.
     */
    public void addDatabaseAlertsToAlerts(Repository repository, Map<String, ManagedAlert> alerts, String epId);

    /**
     * Saves or updates the provided alert. If this is a new alert, it will assign an ID to the alert and save it to DB.
     * If this is an existing alert, IDs will be provided (though associated parameters and levels may not!) and the
     * alerts table updated as will be associated "owner" and "contactees" tables.
     *
     * @param alert
     */
    public String saveAlert(ManagedAlert alert);

    /**
     * Deletes an existing alert. Will verify that the alert IDs, or if needed name and other fields, only delete the
     * alert intended.
     *
     * @param alert
     */
    public void deleteAlert(ManagedAlert alert);

    /**
     * Does a query against the alerts config repo for a new alert name. Will help prevent a database error.
     *
     * @param alertName
     */
    public boolean doesAlertNameExist(String alertName, String repoId);

    /**
     * Checks by numeric ID, where doesAlertNameExist checks by name within a repository.
     */
    boolean doesAlertIdExist(long alertId);

    /**
     * Capture all DatabaseAlert data, including most recent state & status data since simple From, To message. Has:
     *
     * - AlertExecutionResults, containing AlertStatus (state) & messages - Any alerts persisted to the alert history
     * logs
     *
     * Also changes any alert -state- (from alert -statusHistory-)
     *
     * @param results
     * @param updatedAlertStatus
     */
    public void updateDatabaseAlert(DatabaseAlertExecutionResults results, AlertStatusHistory updatedAlertStatus, boolean unackOnChange);

    /**
     * Returns the current and next alert status information for the provided alert
     *
     * @param alertId
     */
    public AlertStatusHistory getAlertStatusHistory(String alertId, Integer databaseId);

    /**
     * Returns the email template ID assigned to the alert; resetAssignedEmailTemplateToDefault
     * sets it back to the default value 0.
     */
    public Long getEmailTemplateIdForAlert(long alertId);

    /**
     * assign a new email template for alert
     *
     * @param alertId
     * @param emailTemplateId
     */
    public void assignEmailTemplateToAlert(long alertId, long emailTemplateId);

    /**
     * reset email template to default (0) for assigned alert
     *
     * @param alertId
     */
    public void resetAssignedEmailTemplateToDefault(long alertId);

    /**
     * marks input alerts as stale
     *
     * @param staleIds
     */
    public void markAsStale(Map<String, List<Integer>> staleIds);

    /**
     * insert the imported alert details into the configured repository
     *
     * @param importedAlert
     * @param alertDetail
     */
    String importAlert(ManagedAlert importedAlert, AlertDetailDTO alertDetail);

    /**
     * Looks up an alert by dispatch ID and returns an int result, not a boolean.
     */
    public int isAlertIdPresent(String dispatchId);

    /**
     * Saves an alert template; getAllTemplatesFromDb reads the saved templates back.
     */
    public void saveAlertToDb(AlertTemplate alertTemplate);

    public List<AlertDatabaseTemplate> getAllTemplatesFromDb();
}
