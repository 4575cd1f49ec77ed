package com.zaltadex.idc.vsphere.datasource;

import com.zaltadex.ignite.vsphere.domain.VSphereServer;

/**
 * Provides vSphere datasources
 * 
 */
public interface VSphereDatasourceFactory {
    /**
     * Creates a new data source
     * 
     * @param server the VSphereServer instance for which to create a datasource
     * @param username the Username with which the connection should be initialized
     * @param password the Password with which the connection should be initialized
     */
    VSphereDatasource createDatasource(VSphereServer server, String username, char[] password)
            throws VSphereDatasourceCreationException;
}
