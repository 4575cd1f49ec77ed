package com.zaltadex.idc.vsphere;

/**
 * An interface that exposes manageable operations.
 */
public interface VsphereManagerMBean {

    /**
     * Shutdown all the monitors.
     */
    public void shutdown();

    /**
     * Destroy a monitor for a vsphere server with the given id. If the monitor does not exist, do nothing.
     *
     * @param id the vsphere server id.
     */
    public void destroyMonitor(Integer id);

    /**
     * Start a monitor for a vsphere server with the given id. If the monitor does not exist, do nothing.
     *
     * @param id the vsphere server id.
     */
    public void startMonitor(Integer id);

    /**
     * Stop a monitor for a vsphere server with the given id. If the monitor does not exist, do nothing.
     *
     * @param id the vsphere server id.
     */
    public void stopMonitor(Integer id);

}
