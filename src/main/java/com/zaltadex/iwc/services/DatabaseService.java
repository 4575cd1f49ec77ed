package com.zaltadex.iwc.services;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.waits.DatabaseWaitEvent;

import java.util.List;

/**
 * Per-database settings: which wait events are excluded, connection properties and DBA checks.
 */
public interface DatabaseService extends RepositoryAccessingService {

    /**
     * <p>
     * Returns the most recent wait events for a database.
     * </p>
     *
     * @param db database being monitored
     *
     * @return a list of the wait events
     */
    List<DatabaseWaitEvent> getDatabaseWaitEvents(MonitoredDatabase db);

    /**
     * <p>
     * Updates a group of wait events for a database.
     * </p>
     *
     * @param db database being monitored
     * @param waitEvents list of wait events to mark as enabled and disabled
     */
    void updateExcludedWaitEvents(MonitoredDatabase db, List<DatabaseWaitEvent> waitEvents);

    /**
     * <p>
     * Set a database host and port.
     * </p>
     *
     * @param db database being monitored
     * @param host database host
     * @param port database port (can be empty for databases where port is not used).
     * @param serviceName Oracle's database service name
     */
    void setMonitoredDatabaseConnectionProperties(MonitoredDatabase db, String host, String port, String serviceName);

    /**
     * <p>
     * Checks whether the user is a DBA user.
     * </p>
     */
    boolean isDBAUser(MonitoredDatabase databaseEntity, String[] user);
}
