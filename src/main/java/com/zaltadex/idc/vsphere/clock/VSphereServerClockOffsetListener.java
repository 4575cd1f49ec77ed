package com.zaltadex.idc.vsphere.clock;

/**
 * Allows classes to be notified when a clock offset is calculated for a VSphere server.
 *
 */
public interface VSphereServerClockOffsetListener {

    /**
     * Called when the clock offset for a VSphere server is updated.
     *
     * @param event The event.
     */
    void handleClockOffset(VSphereServerClockOffsetEvent event);

}
