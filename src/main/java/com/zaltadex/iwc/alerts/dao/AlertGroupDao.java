package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.AlertGroup;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.repository.Repository;

import java.util.List;

/**
 * DAO interface to get at alert group data stored in the
 * CON_ALERTGROUP,CON_ALERTGROUP_ALERTNAMES tables.
 *
 */
public interface AlertGroupDao extends RepositoryAccessingDao {

    /**
     * Saves the given valid AlertGroup object to the database.
     *
     * @param alertGroup
     * AlertGroup object which will be saved in the iwc DB,
     * @return String This returns the object id of the alert group stored
     * in the DB
     */
    String saveAlertGroup(AlertGroup  alertGroup);

    /**
     * Updates the alert ids in given repository and alert group id.
     *
     * @param repository
     * @param alertGroupId
     * @param alertIds
     */
    void updateAlertGroupAlertIds(Repository repository, String alertGroupId, String[] alertIds);

    /**
     * Updates the DB ids in given repository and alert group id.
     *
     * @param repository
     * @param alertGroupId
     * @param databaseIds
     */
    void updateAlertGroupDBIds(Repository repository, String alertGroupId, List<Integer> databaseIds);

    /**
     * This method deletes the alert group with the given id from the IWC database.
     *
     * @param alertGroupId
     * object Id of the alertgroup that has to be deleted
     * from the IWC database
     */
    void deleteAlertGroup(String alertGroupId);

    /**
     * This method checks if the entry in the CON_alertgroup with the given
     * groupname and id already exists in the IWC database or not.
     *
     * @param alertgroupname
     * Name of the group to be matched,
     * @param alertgroupId
     * Id of the alertgroup to be matched.
     * @return boolean true/false that indicates if the entry already exists or not
     */
    boolean isExistingAlertGroupObject(String alertgroupname, String alertgroupId);

    /**
     * This method returns an AlertGroup with the given name from the iwc
     * database.
     *
     * @param alertgroupname
     * Name of the alertgroup.
     * @return AlertGroup The AlertGroup from the databases
     */

    AlertGroup getAlertGroupByName(String alertgroupname);

    /**
     * This method returns an AlertGroup with the given id from the iwc
     * database.
     *
     * @return AlertGroup Group which matches the given id
     */
    AlertGroup getAlertGroupById(String alertgroupId);

    /**
     * This method returns a list of AlertGroups which contain the alert
     * with the given id.
     *
     * @param id the alert id
     * @return list of AlertGroups containing the given alert
     */

    List<AlertGroup> getAlertGroupsByAlertId(String id);

    /**
     * This method returns a list of all AlertGroups from the database.
     *
     * @return list of all AlertGroups
     */

    List<AlertGroup> getAlertGroups();

    /**
     * This method returns a list of alert ids which belong to the
     * respective AlertGroupId from the database.
     *
     * @param alertGroupId the alert group id
     */
    List<String> getAlertGroupAlertIds(String alertGroupId);

    /**
     * This method returns a list of DBIDs which were tagged with the
     * respective AlertGroupId from the database.
     *
     * @param alertGroupId the alert group id
     */
    List<Integer> getAlertGroupDBIds(String alertGroupId);

    /**
     * Gets the alert groups by alert name and database id.
     *
     * @param alertname the alertname
     * @param dbId the database id
     * @return the alert groups by alert id and database id
     */
    List<AlertGroup> getAlertGroupsByAlertIdandDatabaseId(String alertname, Integer dbId);

}
