/*
 * Keeps a pooled vSphere connection usable only while it is checked out. An active flag, toggled
 * by the pool through the factory, gates access to the service instance and turns close() into a
 * hand-back to the pool through the listener. The real logout happens only through destroy() or
 * when that hand-back fails.
 */
package com.zaltadex.idc.vsphere.datasource.pool;

import com.zaltadex.idc.vsphere.datasource.VSphereConnectionImpl;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//VSphere Connection that delegates close calls to a VSpherePooledConnectionCloseListener instead of actually closing itself

public class VSpherePooledConnection extends VSphereConnectionImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(VSpherePooledConnection.class);

    private final VSpherePooledConnectionCloseListener closeListener;
    /**
     * False until the pool activates the object; while false, getServiceInstance and close both
     * throw IllegalStateException.
     */
    private boolean active;

    public VSpherePooledConnection(ServerConnection connection, VSpherePooledConnectionCloseListener closeListener) {
        super(connection);
        this.closeListener = closeListener;
    }

    protected void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public ServiceInstance getServiceInstance() {
        if (active)
            return super.getServiceInstance();
        else
            throw new IllegalStateException("PooledVSphereConnection in not checked out");
    }

    @Override
    public void close() {
        if (active) {
            // If handing the connection back fails, it is logged out so that a broken connection
            // is not left open.
            try {
                closeListener.connectionClosed(this);
            } catch (Exception e) {
                LOGGER.debug("Error returning VSphereConnection to pool. Closing the connection.", e);
                super.close();
            }
        } else
            throw new IllegalStateException("PooledVSphereConnection in not checked out");
    }

    public void destroy() {
        super.close();
    }
}
