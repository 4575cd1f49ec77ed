/*
 * Wraps a vSphere ServerConnection as a VSphereConnection, where closing means logging out and a
 * missing service instance means the connection counts as closed.
 */
package com.zaltadex.idc.vsphere.datasource;

import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

public class VSphereConnectionImpl implements VSphereConnection {
    private ServerConnection serverConnection;

    /**
     * Fails fast on a null connection or one whose service instance is already gone, so every
     * instance starts out open.
     */
    public VSphereConnectionImpl(ServerConnection serverConnection) {
        if (serverConnection == null)
            throw new IllegalArgumentException("ServerConnection cannot be null");
        if (serverConnection.getServiceInstance() == null)
            throw new IllegalStateException("ServerConnection is closed");

        this.serverConnection = serverConnection;
    }

    @Override
    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    @Override
    public ServiceInstance getServiceInstance() {
        return serverConnection.getServiceInstance();
    }

    @Override
    public void close() {
        serverConnection.logout();
    }

    /**
     * Reads the service instance on each call instead of caching a flag, so the answer follows the
     * wrapped connection's current state.
     */
    @Override
    public boolean isClosed() {
        return (getServiceInstance() == null);
    }
}
