/*
 * Callback contract for passing a server's batch of vSphere annotation events to a handler.
 */
package com.zaltadex.idc.vsphere.events.listener;

import com.zaltadex.idc.vsphere.events.VSphereEventInfo;

import java.util.List;

public interface VSphereAnnotationEventsListener {
    void handleAnnotationEvents(Integer serverId, List<VSphereEventInfo> events);
}
