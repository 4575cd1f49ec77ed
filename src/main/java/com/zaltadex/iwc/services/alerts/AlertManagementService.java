/*
 * Declares alert management for a repository: reading alerts singly, all at once, per database or
 * split into schedulable and non-schedulable sets. It also covers saving, importing and deleting
 * alerts, recording execution status and history, and assigning email templates. Alert changes and
 * a cache sit behind one contract, and invalidateAlertCache lets callers clear the cache
 * explicitly.
 */
package com.zaltadex.iwc.services.alerts;

import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.ManagedAlert;
import com.zaltadex.iwc.alerts.history.AlertHistoryEntry;
import com.zaltadex.iwc.alerts.tasks.DatabaseAlertExecutionResults;
import com.zaltadex.iwc.alerts.tasks.postprocessor.AlertStatusHistory;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.rest.internal.customentities.domain.AlertDetailDTO;
import com.zaltadex.iwc.services.RepositoryAccessingService;

import java.util.List;

public interface AlertManagementService extends RepositoryAccessingService {
	/**
	 * Alert category names; as interface fields they are implicitly public, static and final.
	 */
	static final String ALERT_CATEGORY_WAIT = "wait";
	static final String ALERT_CATEGORY_DBA = "dba";
	
	Alert getAlert(Repository repo, String alertId);

	Alert[] getAlerts(Repository repo);

	List<DatabaseAlert> getAlertsForDatabase(Repository repo, Integer dbId);

	Alert[] getNonSchedulableAlerts(Repository repo);

	Alert[] getSchedulableAlerts(Repository repo); 

	boolean doesAlertNameExist(String alertName, String alertCategory);

	AlertStatusHistory getAlertStatusHistory(DatabaseAlert alert);

	void updateDatabaseAlert(DatabaseAlertExecutionResults dr, AlertStatusHistory history);

	void saveAlertHistory(Repository repo, AlertHistoryEntry entryForSave);

	String saveAlert(Repository repo, ManagedAlert alert);

	/**
	 * Overload that also takes a long database alert ID; both forms return a String.
	 */
	String saveAlert(Repository repo, ManagedAlert alert, long dbAlertId);

	void deleteAlert(Repository repo, String alertId);

	boolean isAlertDatabaseValid(Repository repo, String alertId, Integer selectedDatabase);

	/**
	 * Returns a boxed Long rather than a long, so a null result is possible.
	 */
	Long getEmailTemplateIdForAlert(long alertDatabaseId);

	void assignEmailTemplateToAlert(long alertDatabaseId, long templateId, Repository repo);

	void resetAssignedEmailTemplateToDefault(long alertDatabaseId, Repository repo);

	AlertStatus getAlertStatus(Repository repo, int databaseId, int alertDatabaseId);

	void invalidateAlertCache();

	String importAlert(Repository repo, ManagedAlert alert, AlertDetailDTO inputData);

	/**
	 * Returns an int, not a boolean.
	 */
	int isAlertIdPresent(String id);
}
