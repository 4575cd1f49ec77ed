package com.zaltadex.iwc.alerts.dao;

import com.zaltadex.iwc.alerts.AlertState;
import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;

import java.util.List;

/**
 * DAO to access and update the DB in charge of persisting alert state information
 */
public interface AlertStateDao extends RepositoryAccessingDao {

    //CRUD operations

    /**
     * insertion operation
     *
     * @param alertState alert state to insert
     */
    void insertAlertState(AlertState alertState);

    /**
     * read operation (fetches a list of states associated to a particular alertId and dbId)
     *
     * @param alertId alert id which states will be fetched
     */
    List<AlertState> getAlertStates(int alertId, int dbId);

    /**
     * update operation
     *
     * @param alertState alert state to update
     */
    void updateAlertState(AlertState alertState);

    /**
     * delete operation
     *
     * @param alertId alert id which states' will be deleted
     */
    void deleteAlertStates(int alertId);

    /**
     * delete operation
     *
     * @param alertId alert id
     * @param dbId    database/repo id
     */
    void deleteAlertState(int alertId, int dbId);

    /**
     * delete operation
     *
     * @param alertId Alert's ID
     * @param dbId    database's ID
     * @param name    name of the state to be deleted
     * @param index   index of the state to be deleted
     */
    void deleteAlertState(int alertId, int dbId, String name, int index);

}
