/*
 * Forwards each datasource call to a target datasource that is supplied through a setter after
 * construction, so callers can hold this object while the target is set or replaced. destroy and
 * close do nothing while no target is set, and getConnection and getServer check for a target
 * before forwarding.
 */
package com.zaltadex.idc.vsphere.datasource;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

/**
 * Delegates all calls to an underlying target VSphereDatasource
 * 
 */
public class VSphereDelegatingDatasource implements VSphereDatasource {

    private VSphereDatasource targetDatasource;

    public void setTargetDatasource(VSphereDatasource targetDatasource) {
        this.targetDatasource = targetDatasource;
    }

    public VSphereDatasource getTargetDatasource() {
        return targetDatasource;
    }

    /**
     * With no target there is nothing to release, so destroy and close quietly do nothing instead
     * of failing.
     */
    @Override
    public void destroy() {
        if (targetDatasource != null)
            targetDatasource.destroy();
    }

    @Override
    public void close() throws Exception {
        if (targetDatasource != null)
            targetDatasource.close();
    }

    @Override
    public VSphereConnection getConnection() {
        validateTarget();
        return targetDatasource.getConnection();
    }

    /**
     * Turns a missing target into an IllegalStateException with a clear message rather than a
     * NullPointerException from the forwarded call.
     */
    private void validateTarget() {
        if (targetDatasource == null)
            throw new IllegalStateException("Target VSphereDatasource not set");
    }

    @Override
    public VSphereServer getServer() {
        validateTarget();
        return targetDatasource.getServer();
    }

    @Override
    public VSphereConnectionProperties getConnectionProperties() {
        return targetDatasource.getConnectionProperties();
    }
}
