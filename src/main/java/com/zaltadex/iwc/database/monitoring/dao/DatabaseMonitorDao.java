/*
 * Declares the operations for reading monitor states, sending start or stop commands to one or all
 * monitors, and checking whether a monitor is in a blackout period.
 */
package com.zaltadex.iwc.database.monitoring.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;

import java.util.Map;

public interface DatabaseMonitorDao extends RepositoryAccessingDao {

    void startMonitor(MonitoredDatabase db);

    void stopMonitor(MonitoredDatabase db);

    void stopAllMonitors();

    void startAllMonitors();

    Map<String, MonitorStatus> getRunningMonitors();

    boolean isMonitorInBlackoutPeriod(MonitoredDatabase db);

}
