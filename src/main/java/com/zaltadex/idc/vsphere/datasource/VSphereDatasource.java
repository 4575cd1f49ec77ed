package com.zaltadex.idc.vsphere.datasource;

import com.zaltadex.ignite.vsphere.domain.VSphereConnectionProperties;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;

/**
 * Provides access to vSphere SDK Connections to a VSphereServer
 * 
 */
public interface VSphereDatasource {

    /**
     * @return the VSphereServer for which this Datasource's connection is valid
     */
    VSphereServer getServer();

    /**
     * Used to build error messages when a connection attempt fails.
     */
    VSphereConnectionProperties getConnectionProperties();

    /**
     * Gets a VSphereConnection from available connections. This connection must be closed by the caller and should only be used
     * in a code block.
     */
    VSphereConnection getConnection();

    /**
     * Optionally destroy the connections managed by this Datasource. This will make it generally useless, except to eventually
     * be released by GC.
     */
    @Deprecated
    void destroy();

    /**
     * Optionally destroy the connections managed by this Datasource. This will make it generally useless, except to eventually
     * be released by GC.
     */
    void close() throws Exception;
}
