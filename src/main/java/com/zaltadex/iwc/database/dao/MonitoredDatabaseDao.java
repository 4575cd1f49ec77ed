package com.zaltadex.iwc.database.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.core.properties.DatabaseGroupProperties;
import com.zaltadex.iwc.core.properties.DatabaseProperties;
import com.zaltadex.iwc.database.waits.DatabaseWaitEvent;

import java.util.List;

/**
 * Methods to retrieve information about the databases being monitored
 * 
 */
public interface MonitoredDatabaseDao extends RepositoryAccessingDao {

    /**
     * Returns the database groups and their databases
     * 
     * @return the database groups and their databases
     */
    List<DatabaseGroupProperties> getDatabaseGroupProperties();

    /**
     * Returns the databases for this repository JVM
     * 
     * @return the databases for this repository JVM
     */
    List<DatabaseProperties> getDatabaseProperties();


    /**
     * Lists the wait events recorded for one monitored database.
     */
    List<DatabaseWaitEvent> getWaitEvents(Integer monitoredDatabaseId);

    /**
     * Stores which of the given wait events are excluded from monitoring for this database.
     */
    void updateExcludedWaitEvents(Integer monitoredDatabaseId, List<DatabaseWaitEvent> waitEvents);

}
