/*
 * Implements alert blackout schedule management by delegating storage and the blackout check to an
 * AlertBlackoutDao and enriching the schedules it returns. The four lookups that take a Repository
 * fetch schedules from the DAO and pass each one through setAlertDetails, which writes display
 * names for the alert, alert group and database referenced by each schedule data entry, using the
 * alert management and alert group services and the repository. The other lookups and the add,
 * update and delete calls go straight to the DAO without that step. The three collaborators are
 * supplied through setters and must be set before any method that uses them is called.
 */
package com.zaltadex.iwc.alerts.services;

import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutSchedule;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutScheduleData;
import com.zaltadex.iwc.alerts.blackout.AlertScheduleType;
import com.zaltadex.iwc.alerts.dao.AlertBlackoutDao;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.alerts.AlertManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlertBlackoutServiceImpl extends AbstractRepositoryService implements AlertBlackoutService
{
    private AlertBlackoutDao alertBlackoutDao;

    private AlertManagementService alertManagementService;

    private AlertGroupService alertGroupService;

    public void setAlertBlackoutDao(AlertBlackoutDao alertBlackoutDao)
    {
        this.alertBlackoutDao = alertBlackoutDao;
    }

    public void setAlertManagementService(
            AlertManagementService alertManagementService)
    {
        this.alertManagementService = alertManagementService;
    }

    public void setAlertGroupService(AlertGroupService alertGroupService)
    {
        this.alertGroupService = alertGroupService;
    }

    @Override
    public void addAlertSchedule(AlertBlackoutSchedule schedule)
    {
        alertBlackoutDao.addAlertBlackoutSchedule(schedule);
    }

    @Override
    public void updateAlertSchedule(AlertBlackoutSchedule schedule)
    {
        alertBlackoutDao.updateAlertBlackoutSchedule(schedule);
    }

    @Override
    public void deleteAlertSchedule(Long scheduleId)
    {
        alertBlackoutDao.deleteBlackoutSchedule(scheduleId);
    }

    @Override
    public AlertBlackoutSchedule getSchedule(Long scheduleId)
    {
        return alertBlackoutDao.getSchedule(scheduleId);
    }

    @Override
    public List<AlertBlackoutSchedule> getSchedulesByType(Repository repository, AlertScheduleType type)
    {
        // The DAO's own list is returned after setAlertDetails mutates its schedule data entries
        // in place, so callers get the same objects with names filled in; an empty list skips the
        // loop and comes back empty.
        List<AlertBlackoutSchedule> schedules = alertBlackoutDao.getSchedulesByType(type);
        for (AlertBlackoutSchedule schedule : schedules)
        {
            setAlertDetails(repository, schedule);
        }

        return schedules;
    }

    @Override
    public List<AlertBlackoutSchedule> getAllAlertSchedules(Repository repository)
    {
        List<AlertBlackoutSchedule> schedules = alertBlackoutDao.getAllAlertSchedules();
        for (AlertBlackoutSchedule schedule : schedules)
        {
            setAlertDetails(repository, schedule);
        }

        return schedules;
    }

    @Override
    public List<AlertBlackoutSchedule> getSchedulesWithAlert(Repository repository, Long alertId)
    {
        List<AlertBlackoutSchedule> schedules = alertBlackoutDao.getSchedulesWithAlert(alertId);
        for (AlertBlackoutSchedule schedule : schedules)
        {
            setAlertDetails(repository, schedule);
        }

        return schedules;
    }

    @Override
    public List<AlertBlackoutSchedule> getSchedulesWithDatabase(Repository repository, Integer databaseId)
    {
        List<AlertBlackoutSchedule> schedules = alertBlackoutDao.getSchedulesWithDatabase(databaseId);
        for (AlertBlackoutSchedule schedule : schedules)
        {
            setAlertDetails(repository, schedule);
        }

        return schedules;
    }

    @Override
    public List<AlertBlackoutSchedule> getAlertSchedules(Long alertId)
    {
        // No Repository is given, so setAlertDetails is not run and schedule data keeps only what
        // the DAO supplies.
        return alertBlackoutDao.getAlertSchedules(alertId);
    }

    @Override
    public List<AlertBlackoutSchedule> getDatabaseSchedules(Integer databaseId)
    {
        return alertBlackoutDao.getDatabaseSchedules(databaseId);
    }

    @Override
    public List<AlertBlackoutSchedule> getAlertGroupSchedules(Long alertGroupId)
    {
        return alertBlackoutDao.getAlertGroupSchedules(alertGroupId);
    }

    @Override
    public List<Alert> getAlerts(Repository repository, boolean sortByName)
    {
        // The array is copied into a presized ArrayList so it can be sorted as a list; with
        // sortByName false the list keeps the order returned by the alert management service.
        Alert[] arr = alertManagementService.getAlerts(repository);

        List<Alert> alerts = new ArrayList<Alert>(arr.length);
        for (Alert alert : arr)
        {
            alerts.add(alert);
        }

        if (sortByName)
        {
            // String.compareTo is case-sensitive by UTF-16 code unit: "Zeta" sorts before "alpha"
            // because 'Z' (90) is less than 'a' (97). Collections.sort is stable, so equal names
            // keep their original order, and an alert with a null name can make the sort throw
            // NullPointerException.
            Collections.sort(alerts, new Comparator<Alert>() {
                @Override
                public int compare(Alert o1, Alert o2)
                {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }

        return alerts;
    }

    @Override
    public boolean isAlertInBlackoutPeriod(DatabaseAlert alert)
    {
        return this.alertBlackoutDao.isAlertInBlackoutPeriod(alert);
    }

    /**
     * A single schedule data entry may reference an alert, an alert group and a database at once;
     * each reference is resolved independently and sets only its own name field.
     */
    private void setAlertDetails(Repository repository, AlertBlackoutSchedule schedule) {
        for (AlertBlackoutScheduleData scheduleData : schedule.getScheduleData())
        {
            Long alertId = scheduleData.getAlertId();
            Long alertGroupId = scheduleData.getAlertGroupId();
            Integer databaseId = scheduleData.getDatabaseId();

            // An id that is null, zero or negative counts as unset and triggers no lookup; for
            // example, alertId 0 leaves the alert name as it was, and a missing alert or group
            // likewise leaves the name untouched.
            if (alertId != null && alertId > 0)
            {
                Alert alert = alertManagementService.getAlert(repository, alertId.toString());
                if (alert != null)
                    scheduleData.setAlertName(alert.getName());
            }

            if (alertGroupId != null && alertGroupId > 0)
            {
                AlertGroup group = alertGroupService.getAlertGroupById(repository, alertGroupId.toString());
                if (group != null)
                    scheduleData.setAlertGroupName(group.getName());
            }

            if (databaseId != null && databaseId > 0)
            {
                MonitoredDatabase database = null;
                // Only the database lookup is guarded: any exception from the repository sets the
                // name to "Unknown" and logs the id, whereas a null result leaves the name unset;
                // exceptions from the alert or group lookups propagate to the caller.
                try {
                    database = repository.getDatabaseById(databaseId);
                    if (database != null) {
                        scheduleData.setDatabaseName(database.getName());
                    }
                }
                catch (Exception e)
                {
                    scheduleData.setDatabaseName("Unknown");
                    logger.error("Error getting database {}.", databaseId.toString(), e);
                }
            }
        }
    }
}
