/*
 * Callback contract for a server's inventory events, with a flag marking an initial load.
 */
package com.zaltadex.idc.vsphere.events.listener;

import com.zaltadex.idc.vsphere.events.VSphereEventInfo;

import java.util.List;

public interface VSphereInventoryEventsListener {
    void handleInventoryEvents(Integer serverId, List<VSphereEventInfo> events, boolean initialLoad);
}
