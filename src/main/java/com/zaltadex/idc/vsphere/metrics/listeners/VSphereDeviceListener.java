package com.zaltadex.idc.vsphere.metrics.listeners;

import com.zaltadex.ignite.vsphere.domain.VSphereDevice;

/**
 * Receives notifications from VSphereDeviceLookupService after a device row is inserted.
 */
public interface VSphereDeviceListener {

    /**
     * Called when a new device has been inserted
     *
     * @param device - the newly added device
     */
    void deviceAdded(VSphereDevice device);
}
