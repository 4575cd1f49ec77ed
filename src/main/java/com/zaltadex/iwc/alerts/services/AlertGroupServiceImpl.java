package com.zaltadex.iwc.alerts.services;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.alertTemplate.AlertTemplateDatabase;
import com.zaltadex.iwc.alerts.dao.AlertBlackoutDao;
import com.zaltadex.iwc.alerts.dao.AlertGroupDao;
import com.zaltadex.iwc.alerts.exceptions.DuplicateAlertGroupNameException;
import com.zaltadex.iwc.alerts.exceptions.InsufficientAlertGroupPrivilegesException;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnauthorizedDatabaseAccessException;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.alerts.AlertManagementService;
import com.telletix.dpa.alert.groups.AlertGroupChangeEvent;
import com.telletix.dpa.alert.groups.AlertGroupChangeEventImpl;
import com.telletix.dpa.core.messaging.MessagePublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Alert group administration for one repository; writes, deletes and most reads need a repository
 * administrator and throw InsufficientAlertGroupPrivilegesException otherwise.
 */
public class AlertGroupServiceImpl extends AbstractRepositoryService implements AlertGroupService {
    private AlertGroupDao alertGroupDao;
    private AlertBlackoutDao alertBlackoutDao;
    // We need access to the alert management service for getting the alert,
    // which could be in one of the repositories
    private AlertManagementService alertManagementService;
    private MessagePublisher<AlertGroupChangeEvent> groupChangeEventMessagePublisher;

    public void setAlertGroupDao(AlertGroupDao alertGroupDao) {
        this.alertGroupDao = alertGroupDao;
    }
    public void setAlertBlackoutDao(AlertBlackoutDao alertBlackoutDao) {
        this.alertBlackoutDao = alertBlackoutDao;
    }

    public void setAlertManagementService(AlertManagementService managementService) {
        this.alertManagementService = managementService;
    }
    public void setGroupChangeEventMessagePublisher(MessagePublisher<AlertGroupChangeEvent> groupChangeEventMessagePublisher) {
        this.groupChangeEventMessagePublisher = groupChangeEventMessagePublisher;
    }
    /**
     * Saves the group, then replaces its alert and database links, then refreshes alert and
     * blackout caches and publishes a change event; returns the saved group id.
     */
    @Override
    public String saveAlertGroup(Repository repository, AlertGroup group, String[] alertIds, List<Integer> databaseIds) {
        String result = null;

        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }

        // These are the table-level authentication checks to get this far.
        // Let the service implementation deal with the business logic and authorization further
        // Only the administrator should be allowed to save the group. If not, throw an exception
        if (!repository.getIsRepositoryAdministrator()) {
            throw new InsufficientAlertGroupPrivilegesException(
                    "You need to be an administrator to save an AlertGroup",
                    group.getId(), group.getName());
        }

        // Start implementation
        if (group == null) {
            throw new IllegalArgumentException("AlertGroup object is required");
        }
        if (StringUtils.isEmpty(group.getName())) {
            throw new IllegalArgumentException("Alert Group Name is required");
        }

        logger.info("Saving alert group: {}", group.getName());

        // check for duplicate group object name
        if (alertGroupDao.isExistingAlertGroupObject(group.getName(), group.getId())) {
            throw new DuplicateAlertGroupNameException(group.getName());
        }

        String alertGroupId = alertGroupDao.saveAlertGroup(group);

        // Null alert ids are treated as an empty set, so the group's alert links are replaced by
        // none rather than skipped.
        if (alertIds == null) {
            alertIds = new String[] {}; // set a length 0 array
        }
        // Links are written with the id returned by the save, so a new group gets links under its
        // newly assigned id.
        alertGroupDao.updateAlertGroupAlertIds(repository, alertGroupId, alertIds);
        // Null database ids likewise become an empty list, which replaces the group's database
        // links with none.
        if (databaseIds == null) {
            databaseIds = Collections.emptyList();
        }
        alertGroupDao.updateAlertGroupDBIds(repository, alertGroupId, databaseIds);

        // update the cache in the alert management service implementation
        AlertManagementServiceImpl.refreshAlertCache();

        // make sure we refresh the cache
        alertBlackoutDao.clearCache();

        // Tell the world we've changed things...
        groupChangeEventMessagePublisher.publish(new AlertGroupChangeEventImpl());

        return alertGroupId;
    }

    /**
     * Deletes the group, removes its id from blackout schedules and refreshes the alert cache;
     * there is no duplicate or existence check here.
     */
    @Override
    public void deleteAlertGroup(Repository repository, String groupId) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }

        // These are the table-level authentication checks to get this far.
        // Let the service implementation deal with the business logic and authorization further
        // Only the administrator should be allowed to delete the group. If not, throw an exception
        if (!repository.getIsRepositoryAdministrator()) {
            throw new InsufficientAlertGroupPrivilegesException(
                    "You need to be an administrator user to delete an AlertGroup",
                    groupId, null);
        }
        // Start implementation
        if (groupId == null) {
            throw new IllegalArgumentException("AlertGroup ID is required");
        }
        logger.debug("Delete alert group: {}", groupId);

        alertGroupDao.deleteAlertGroup(groupId);

        // this would remove the group id from the allowed values list
        alertBlackoutDao.deleteAlertGroupFromBlackoutSchedules(groupId);

        // update the cache in the alert management service implementation
        AlertManagementServiceImpl.refreshAlertCache();

        // Tell the world we've changed things...
        groupChangeEventMessagePublisher.publish(new AlertGroupChangeEventImpl());
    }

    @Override
    public AlertGroup getAlertGroupById(Repository repository, String groupId) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }

        // These are the table-level authentication checks to get this far.
        // Let the service implementation deal with the business logic and authorization further
        // Only the administrator should be allowed to get the group. If not, throw an exception
        if (!repository.getIsRepositoryAdministrator()) {
            throw new InsufficientAlertGroupPrivilegesException(
                    "You need to be an administrator user to get an AlertGroup",
                    groupId, null);
        }
        // Start implementation
        if (groupId == null) {
            throw new IllegalArgumentException("AlertGroup ID is required");
        }
        logger.debug("Get the alert group for id {}", groupId);
        return alertGroupDao.getAlertGroupById(groupId);
    }

    /**
     * No repository or administrator check here; the returned list is read-only.
     */
    @Override
    public List<AlertGroup> getAlertGroups() {
        logger.debug("Get all the alert groups");
        return Collections.unmodifiableList(alertGroupDao.getAlertGroups());
    }

    /**
     * Needs a repository only as a null check; the administrator flag is not checked.
     */
    @Override
    public List<AlertGroup> getAlertGroupsByAlertId(Repository repository, String alertId) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }
        if (alertId == null) {
            throw new IllegalArgumentException("Alert ID is required");
        }
        return alertGroupDao.getAlertGroupsByAlertId(alertId);
    }

    /**
     * With a null or UNKNOWN type every alert is returned; otherwise alerts whose template
     * supports that type, or lists an UNKNOWN type, are kept.
     */
    @Override
    public List<Alert> getAlertsForAlertGroups(Repository repository, DatabaseType databaseType) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }

        // These are the table-level authentication checks to get this far.
        // Let the service implementation deal with the business logic and authorization further
        // Only the administrator should get the full list throw an exception
        if (!repository.getIsRepositoryAdministrator()) {
            throw new InsufficientAlertGroupPrivilegesException(
                    "You need to be an administrator to get alerts for the AlertGroup",
                    null, null);
        }

        List<Alert> alertList = new ArrayList<>();
        // The alert service implementation does all the authorization
        Alert[] alerts = alertManagementService.getAlerts(repository);
        // If a valid database type is selected, then show only those alerts
        if (databaseType == null || databaseType == DatabaseType.UNKNOWN) {
            // Add all the alerts to the list
            alertList = Arrays.asList(alerts);
        } else {
            for (Alert anAlert : alerts) {
                // An alert is added once per matching template database, so a template listing two
                // matching entries puts the alert in the list twice.
                for (AlertTemplateDatabase alertTemplate: anAlert.getTemplate().getAlertTemplateDatabases()) {
                    DatabaseType templateDatabaseType = alertTemplate.getType();
                    if ((databaseType == templateDatabaseType) || (templateDatabaseType == DatabaseType.UNKNOWN)) {
                        alertList.add(anAlert);
                    }
                }
            }
        }
        // Sorting by name throws if any alert name is null.
        alertList.sort(Comparator.comparing(Alert::getName));
        return Collections.unmodifiableList(alertList);
    }

    /**
     * Collects the databases of every group holding the alert, keeps those the alert is valid for,
     * and returns them sorted by name without duplicates.
     */
    @Override
    public List<MonitoredDatabase> getDatabasesInAlertGroupsForAlert(Repository repository, String alertId) {
        // Get all the groups for this alert
        List<AlertGroup> alertGroups = getAlertGroupsByAlertId(repository, alertId);
        // Look thru all the groups and collect the database IDs in the groups. try to use the util
        // to filter out the groups the user does not have access to
        Map<Integer, MonitoredDatabase> databaseMap = new HashMap<>();
        for (AlertGroup alertGroup : alertGroups) {
            List<MonitoredDatabase> dbList = getDatabasesByAlertGroupId(repository, alertGroup.getId());
            for (MonitoredDatabase db : dbList) {
                // We got this earlier, but the alert can move between repositories...alert Id is string
                // And we need to calculate for each database
                if (alertManagementService.isAlertDatabaseValid(repository, alertId, db.getId())) {
                    // Keying by database id drops duplicates when a database sits in several
                    // groups of the alert.
                    databaseMap.put(db.getId(), db);
                }
            }
        }

        List<MonitoredDatabase> databaseList = new ArrayList<>(databaseMap.values());
        databaseList.sort(Comparator.comparing(MonitoredDatabase::getName));
        return databaseList;

    }

    /**
     * Returns all repository databases of the given type, or all of them for a null or UNKNOWN
     * type, sorted by name and read-only.
     */
    @Override
    public List<MonitoredDatabase> getDatabasesForAlertGroups(Repository repository, DatabaseType databaseType) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }

        // There are only general table-level authentication checks to get this far. The select list
        // in the administration console is filtered to the databases the user can view or alter.
        // The remaining code returns all the databases of that type
        List<MonitoredDatabase> dbList = new ArrayList<>();
        MonitoredDatabase[] databases = repository.getDatabases();
        if (databaseType == null || databaseType == DatabaseType.UNKNOWN) {
            // Add all the databases to the list
            dbList = Arrays.asList(databases);
        } else {
            for (MonitoredDatabase aDatabase : databases) {
                if (databaseType == aDatabase.getDatabaseType()) {
                    dbList.add(aDatabase);
                }
            }
        }
        dbList.sort(Comparator.comparing(MonitoredDatabase::getName));
        return Collections.unmodifiableList(dbList);
    }

    /**
     * Alerts that getAlert cannot return are left out, so the result can be shorter than the
     * stored id list.
     */
    @Override
    public List<Alert> getAlertsByAlertGroupId(Repository repository, String alertGroupId) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }

        // These are the table-level authentication checks to get this far.
        // Let the service implementation deal with the business logic and authorization further
        // Only the administrator should be able to get alerts for an alert group. If not, throw an exception
        if (!repository.getIsRepositoryAdministrator()) {
            throw new InsufficientAlertGroupPrivilegesException(
                    "You need to be an administrator user to get alerts for an AlertGroup",
                    alertGroupId, null);
        }
        // Start implementation
        if (alertGroupId == null) {
            throw new IllegalArgumentException("AlertGroup ID is required");
        }

        List<Alert> resultAlertList = new ArrayList<>();

        List<String> alertIdList = alertGroupDao.getAlertGroupAlertIds(alertGroupId);

        // Find the Alert object used by the client application...return the list of
        // matching alerts. This could be replaced by a join query in a more complex system
        // But if we were to move all this to an implementation of cache, then this is
        // a quick operation

        for (String alertId: alertIdList) {
            Alert alert = alertManagementService.getAlert(repository, alertId);
            if (alert != null) {
                resultAlertList.add(alert);
            }
        }
        resultAlertList.sort(Comparator.comparing(Alert::getName));
        return resultAlertList;
    }
    /**
     * Databases the user cannot view, or cannot view alerts on, are skipped rather than failing
     * the call.
     */
    @Override
    public List<MonitoredDatabase> getDatabasesByAlertGroupId(Repository repository, String alertGroupId) {
        if (repository == null) {
            throw new IllegalArgumentException("Repository object is required");
        }

        // We are are doing something similar to the 'db alert configuration' code to return the list
        // of databases for the alert group. (It happened to be the same SQL). We use the same Dao call
        // here and convert to the databases object instead of the alerts for that group
		if (alertGroupId == null) {
			throw new IllegalArgumentException("AlertGroup ID is required");
		}
		List<MonitoredDatabase> databaseList = new ArrayList<>();
		List<Integer> dbIdList = alertGroupDao.getAlertGroupDBIds(alertGroupId);
		for (Integer aDbId : dbIdList) {
		   try {
		       MonitoredDatabase db = repository.getDatabaseById(aDbId);
		       if (db.getUserCanViewAlerts()) {
		           databaseList.add(db);
		       }
		   } catch (UnauthorizedDatabaseAccessException e) {
               logger.trace("User does not have permission to view database for id {}",aDbId);
		   }
       }
       databaseList.sort(Comparator.comparing(MonitoredDatabase::getName));
       return databaseList;
    }

    /**
     * Both ids are required; there is no repository or administrator check.
     */
    @Override
    public List<AlertGroup> getAlertGroupsByAlertIdAndDatabaseId(String alertId, Integer databaseId) {
        if (alertId == null) {
            throw new IllegalArgumentException("Alert ID is required");
        }
        if (databaseId == null) {
            throw new IllegalArgumentException("Database ID is required");
        }
        return alertGroupDao.getAlertGroupsByAlertIdandDatabaseId(alertId, databaseId);
    }
}
