/*
 * Poll service contract with startup and shutdown, per-server event processing with a resync flag,
 * and clock-offset notifications.
 */
package com.zaltadex.idc.vsphere.events.service;

import com.zaltadex.idc.vsphere.clock.VSphereServerClockOffsetListener;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

public interface VSphereEventsPollService extends VSphereServerClockOffsetListener {
    void startup();
    void shutdown();
    boolean processLatestEvents(VSphereServer server, boolean resync);
}
