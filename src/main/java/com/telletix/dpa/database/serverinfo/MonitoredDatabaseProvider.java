package com.telletix.dpa.database.serverinfo;

import java.util.List;

/**
 * Gives the monitored databases the current user may see.
 */
public interface MonitoredDatabaseProvider {

    /**
     * Depends on the current user, so a result is valid only for the user who asked.
     */
    List<Integer> getMonitoredDatabaseIdsVisibleForUser();
}
