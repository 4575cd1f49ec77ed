/*
 * Management operations: shut down, or destroy, start or stop a monitor by database id.
 */
package com.zaltadex.idc.database;

public interface DatabaseManagerMBean {

    void shutdown();

    void destroyDatabaseMonitor(Integer databaseID);

    void startDatabaseMonitor(Integer databaseID);

    void stopDatabaseMonitor(Integer databaseID);
}
