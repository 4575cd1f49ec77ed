package com.zaltadex.idc.vsphere.datasource;

import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

/**
 * Represents an open vSphere Connection
 * 
 */
public interface VSphereConnection {
    /**
     * Rejects a null or already logged-out ServerConnection so every instance starts usable.
     */
    ServerConnection getServerConnection();

    /**
     * Returns null once the connection is logged out; isClosed() relies on this.
     */
    ServiceInstance getServiceInstance();

    /**
     * Closes this Connection
     */
    void close();

    /**
     * Returns if this VSphereConnection is closed or not
     * 
     * @return <code>true</code> if this VSphereConnection is closed, <code>false</code> if not
     */
    boolean isClosed();
}
