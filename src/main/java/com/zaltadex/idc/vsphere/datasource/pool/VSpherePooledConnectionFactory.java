/*
 * Supplies the commons-pool lifecycle callbacks for VSpherePooledConnection objects. New objects
 * are opened from one fixed set of connection properties and share one close listener. The pool
 * marks them active on checkout and inactive on return through activateObject and passivateObject,
 * validates them with a server time call, and logs them out through destroyObject when it discards
 * them.
 */
package com.zaltadex.idc.vsphere.datasource.pool;

import com.zaltadex.idc.vsphere.datasource.VSphereConnection;
import com.zaltadex.idc.vsphere.datasource.VSphereConnectionUtils;
import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import org.apache.commons.pool.BasePoolableObjectFactory;

public class VSpherePooledConnectionFactory extends BasePoolableObjectFactory {

    private VSpherePooledConnectionCloseListener closeListener;
    private VSphereConnectionProperties connProps;

    public VSpherePooledConnectionFactory(VSphereConnectionProperties connProps, VSpherePooledConnectionCloseListener closeListener) {
        this.connProps = connProps;
        this.closeListener = closeListener;
    }

    @Override
    public Object makeObject() throws Exception {
        ServerConnection serverConnection = VSphereConnectionUtils.getServerConnection(connProps);
        return new VSpherePooledConnection(serverConnection, closeListener);
    }

    /**
     * Any failure counts as invalid, including the IllegalStateException that getServiceInstance
     * throws for an inactive connection, so this probe only succeeds on an active, responsive
     * connection.
     */
    @Override
    public boolean validateObject(Object object) {
        try {
            VSphereConnection ic = (VSphereConnection) object;
            ServiceInstance serviceInstance = ic.getServiceInstance();
            serviceInstance.currentTime();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void destroyObject(Object object) throws Exception {
        VSpherePooledConnection ic = (VSpherePooledConnection) object;
        ic.destroy();
    }

    /**
     * Activation has to happen before the connection reaches a borrower, because
     * getServiceInstance and close reject an inactive connection.
     */
    @Override
    public void activateObject(Object object) throws Exception {
        VSpherePooledConnection ic = (VSpherePooledConnection) object;
        ic.setActive(true);
        super.activateObject(object);
    }

    @Override
    public void passivateObject(Object object) throws Exception {
        VSpherePooledConnection ic = (VSpherePooledConnection) object;
        ic.setActive(false);
        super.passivateObject(object);
    }
}
