/*
 * Declares the operations on alert blackout schedules: lookups by id, type, alert, database or
 * alert group, adding, updating and deleting schedules, listing alerts, and checking whether a
 * database alert is in a blackout period. In the implementation shown, the lookups that take a
 * Repository also fill in alert, alert group and database names on each schedule entry.
 */
package com.zaltadex.iwc.alerts.services;

import com.zaltadex.iwc.alerts.Alert;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutSchedule;
import com.zaltadex.iwc.alerts.blackout.AlertScheduleType;
import com.zaltadex.iwc.repository.Repository;

import java.util.List;

/**
 * Service which manages alert blackout schedules.
 *
 */
public interface AlertBlackoutService
{
    AlertBlackoutSchedule getSchedule(Long scheduleId);
    List<AlertBlackoutSchedule> getSchedulesByType(Repository repository, AlertScheduleType type);
    List<AlertBlackoutSchedule> getAllAlertSchedules(Repository repository);
    List<AlertBlackoutSchedule> getSchedulesWithAlert(Repository repository, Long alertId);
    List<AlertBlackoutSchedule> getSchedulesWithDatabase(Repository repository, Integer databaseId);
    /**
     * Unlike getSchedulesWithAlert, this takes no Repository, and in the implementation shown the
     * DAO result is returned without name resolution.
     */
    List<AlertBlackoutSchedule> getAlertSchedules(Long alertId);
    List<AlertBlackoutSchedule> getDatabaseSchedules(Integer databaseId);
    List<AlertBlackoutSchedule> getAlertGroupSchedules(Long alertGroupId);

    void addAlertSchedule(AlertBlackoutSchedule schedule);
    void updateAlertSchedule(AlertBlackoutSchedule schedule);
    void deleteAlertSchedule(Long scheduleId);

    List<Alert> getAlerts(Repository repository, boolean sortByName);
    boolean isAlertInBlackoutPeriod(DatabaseAlert alert);
}
