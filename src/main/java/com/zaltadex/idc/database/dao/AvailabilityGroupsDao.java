/*
 * Declares read operations for availability group data: a group info map, listeners for given
 * monitored database properties, a cluster name, and one holder that combines the data.
 */
package com.zaltadex.idc.database.dao;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.ag.domain.AgDataHolder;
import com.zaltadex.idc.database.domain.AgGroupInfoMap;
import com.zaltadex.idc.database.domain.AgListener;

import java.util.List;

public interface AvailabilityGroupsDao {
    AgGroupInfoMap getAgGroupInfoMap();

    List<AgListener> getAgListenerList(MonitoredDatabaseProperties props);

    String getAgClusterName();

    AgDataHolder getAgData();
}
