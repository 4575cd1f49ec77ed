/*
 * Contract for managing alert groups: saving a group together with its alert IDs and monitored
 * database IDs, deleting it, and looking up the links between groups, alerts and monitored
 * databases. Most calls take a Repository to work against, and some filter by DatabaseType.
 */
package com.zaltadex.iwc.alerts.services;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.RepositoryAccessingService;

import java.util.List;

public interface AlertGroupService extends RepositoryAccessingService {

    /**
     * Takes the group, the alert IDs and the database IDs in a single call and returns a String.
     */
    String saveAlertGroup(Repository repositoryId, AlertGroup alertGroup, String[] alertIds, List<Integer> databaseIds);

    void deleteAlertGroup(Repository repository, String id);

    List<AlertGroup> getAlertGroups();

    AlertGroup getAlertGroupById(Repository repositoryId, String id);

    List<Alert> getAlertsForAlertGroups(Repository repositoryId, DatabaseType databaseType);

    List<AlertGroup> getAlertGroupsByAlertId(Repository repository, String alertId);

    List<MonitoredDatabase> getDatabasesForAlertGroups(Repository repositoryId, DatabaseType databaseType);

    List<Alert> getAlertsByAlertGroupId(Repository repositoryId,String alertGroupId);

    List<MonitoredDatabase> getDatabasesByAlertGroupId(Repository repositoryId,String alertGroupId);

    /**
     * Like getAlertGroups, this lookup takes no Repository argument.
     */
    List<AlertGroup> getAlertGroupsByAlertIdAndDatabaseId(String alertId, Integer monitoredDatabaseId);

    List<MonitoredDatabase> getDatabasesInAlertGroupsForAlert(Repository repositoryId, String alertId);
}
