/*
 * Callbacks for observers of a DatabaseMonitor's lifecycle, one for each transition: inited,
 * aborted, started, stopped and destroyed.
 */
package com.zaltadex.idc.database;

public interface DatabaseMonitorListener {

    void databaseMonitorInited(DatabaseMonitor monitor);

    void databaseMonitorAborted(DatabaseMonitor monitor);

    void databaseMonitorStarted(DatabaseMonitor monitor);

    void databaseMonitorStopped(DatabaseMonitor monitor);

    void databaseMonitorDestroyed(DatabaseMonitor monitor);

}
