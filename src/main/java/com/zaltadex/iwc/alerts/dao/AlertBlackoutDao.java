package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.blackout.AlertBlackoutSchedule;
import com.zaltadex.iwc.alerts.blackout.AlertScheduleType;

import java.util.List;

/**
 * DAO interface to get at maintenance window / blackout schedule data stored in the CON_MAINTENANCE_WINDOW,
 * CON_MAINTENANCE_WINDOW_YEARS, CON_MAINTENANCE_WINDOW_MONTHS, CON_MAINTENANCE_WINDOW_WEEKS,
 * CON_MAINTENANCE_WINDOW_WKDAY, CON_MAINTENANCE_WINDOW_MDAY, and CON_MAINTENANCE_WINDOW_DBCODE
 * tables of the IgniteDB database. No other tables are accessed from the DAO methods in this interface.
 *
 */
public interface AlertBlackoutDao {
    /**
     * Get a single AlertBlackoutSchedule object from the database.
     *
     * @param scheduleId The maintenance window id.
     * @return A single AlertBlackoutSchedule object corresponding to the given maintenance window id.
     */
    AlertBlackoutSchedule getSchedule(Long scheduleId);

    /**
     * Gets a list of all AlertBlackoutSchedule objects from the database.
     *
     * @return List of all AlertBlackoutSchedule objects.
     */
    List<AlertBlackoutSchedule> getAllAlertSchedules();

    /**
     * Gets a list of all AlertBlackoutSchedule objects contianing the given alert in their
     * alert list.
     *
     * @param alertId The alert id of the alert objects that we want to get all of the blackout schedules for.
     * @return List of all AlertBlackoutSchedule objects containing the given alert in their alert list.
     */
    List<AlertBlackoutSchedule> getSchedulesWithAlert(Long alertId);

    /**
     * Gets a list of all AlertBlackoutSchedule objects contianing the given database in their
     * database list.
     *
     * @param databaseId The database id of the database objects that we want to get all of the blackout schedules
     *                   for.
     * @return List of all AlertBlackoutSchedule objects containing the given database in their database list.
     */
    List<AlertBlackoutSchedule> getSchedulesWithDatabase(Integer databaseId);

    /**
     * Gets a list of all AlertBlackoutSchedule objects contianing the given type.
     *
     * @param type The schedule type that we want to get all of the blackout schedules
     *             for.
     * @return List of all AlertBlackoutSchedule objects containing the given type.
     */
    List<AlertBlackoutSchedule> getSchedulesByType(AlertScheduleType type);

     /**
     * Gets a list of all AlertBlackoutSchedule objects contianing the given alert.
     *
     * @param alertId The id of the alert that we want to get all of the blackout schedules
     *             for.
     * @return List of all AlertBlackoutSchedule objects containing the given alert.
     */
    List<AlertBlackoutSchedule> getAlertSchedules(Long alertId);

    /**
     * Gets a list of all AlertBlackoutSchedule objects contianing the given database.
     *
     * @param databaseId The database id of the database objects that we want to get all of the blackout schedules
     *             for.
     * @return List of all AlertBlackoutSchedule objects containing the given database.
     */
    List<AlertBlackoutSchedule> getDatabaseSchedules(Integer databaseId);

     /**
     * Gets a list of all AlertBlackoutSchedule objects contianing the given AlertGroup.
     *
     * @param alertGroupId The id of the alert group that we want to get all of the blackout schedules
     *             for.
     * @return List of all AlertBlackoutSchedule objects containing the given AlertGroup.
     */

    List<AlertBlackoutSchedule> getAlertGroupSchedules(Long alertGroupId);

    /**
     * Save the given AlertBlackoutSchedule object to the database. This method inserts rows to
     * the following tables in the IgniteDB database for the AlertBlackoutSchedule object: CON_MAINTENANCE_WINDOW,
     * CON_MAINTENANCE_WINDOW_YEARS, CON_MAINTENANCE_WINDOW_MONTHS, CON_MAINTENANCE_WINDOW_WEEKS,
     * and CON_MAINTENANCE_WINDOW_DBCODE. The AlertBlackoutSchedule object must pass validation checks in order
     * to be inserted successfully.
     *
     * @param newSchedule The AlertBlackoutSchedule object being saved to the database.
     */
    void addAlertBlackoutSchedule(AlertBlackoutSchedule newSchedule) ;

    /**
     * Updates the given AlertBlackoutSchedule object in the database. This method first deletes and then
     * re-inserts the AlertBlackoutSchedule object in the database tables: CON_MAINTENANCE_WINDOW,
     * CON_MAINTENANCE_WINDOW_YEARS, CON_MAINTENANCE_WINDOW_MONTHS, CON_MAINTENANCE_WINDOW_WEEKS, and
     * CON_MAINTENANCE_WINDOW_DBCODE. The AlertBlackoutSchedule object must pass validation checks in order
     * to be updated/inserted into the database successfully.
     *
     * @param schedule The AlertBlackoutSchedule object being updated in the database.
     */
    void updateAlertBlackoutSchedule(AlertBlackoutSchedule schedule) ;

    /**
     * Deletes the AlertBlackoutSchedule with the given object Id, from the database. The
     * corresponding rows are deleted in the following tables of the IgniteDB database:
     * CON_MAINTENANCE_WINDOW, CON_MAINTENANCE_WINDOW_YEARS, CON_MAINTENANCE_WINDOW_MONTHS,
     * CON_MAINTENANCE_WINDOW_WEEKS, and CON_MAINTENANCE_WINDOW_DBCODE.
     *
     * @param scheduleId The object Id of the AlertBlackoutSchedule that we want to delete.
     */
    void deleteBlackoutSchedule(long scheduleId) ;

    /**
     * Deletes the given alert name/object from all of the AlertBlackoutSchedule's which contain the given alert name.
     *
     * @param alertName The name of the alert being deleted.
     */
    void deleteAlertFromBlackoutSchedules(String alertName) ;

    /**
     * Deletes the given alert group name from all of the AlertBlackoutSchedule's which contain the given alert group name.
     *
     * @param alertGroupName The name of the alert group being deleted.
     */
    void deleteAlertGroupFromBlackoutSchedules(String alertGroupName) ;

    /**
     * Deletes the given database object from all of the AlertBlackoutSchedule's which contain the given database.
     *
     * @param databaseId The id of the database object being deleted from blackout schedules.
     */
    void deleteDatabaseFromBlackoutSchedules(Integer databaseId) ;

    /**
     * Deletes the given database object from all of the AlertBlackoutSchedule's which contain the given
     * alert and database. This is a more effecient way to delete just one database object from the database
     * associated with a given alert object stored in the database.
     *
     * @param alertName  The name of the alert in the database that will have have the database deleted from it.
     * @param databaseId The id of the database that's being deleted.
     */
    void deleteAlertDatabaseFromBlackout(String alertName, Integer databaseId) ;

    /**
     * Checks if the given Alert object is in a blackout period or not, returns true if it is in a blackout
     * period, and returns false otherwise.
     *
     * @param alert The alert that is being checked for blackout period.
     * @return boolean value representing whether or not the alert is in a blackout period.
     */
    boolean isAlertInBlackoutPeriod(DatabaseAlert alert);

    /**
     * Clears the cache which maintains all of the MaintenanceWindow objects.
     */
    void clearCache() ;
}
