/*
 * Creates pooled datasources by pulling a VSpherePooledDatasource from an injected ObjectFactory
 * and binding it to a server and its credentials. On any failure it wraps the error in a
 * VSphereDatasourceCreationException. The message of that exception names a username taken either
 * from the credentials request service or from the credentials service, chosen by a flag from the
 * credentials initializer.
 */
package com.zaltadex.idc.vsphere.datasource.pool;

import com.zaltadex.idc.vsphere.datasource.VSphereDatasource;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasourceCreationException;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasourceFactory;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.telletix.dpa.credentials.bootstrap.CredentialsInitializer;
import com.telletix.dpa.credentials.domain.CredentialsType;
import com.telletix.dpa.credentials.service.CredentialsRequestService;
import com.telletix.dpa.credentials.service.CredentialsService;

import org.springframework.beans.factory.ObjectFactory;

/**
 * Builds pooled VSphereDatasources, obtaining each datasource object from the configured ObjectFactory.
 * 
 */
public class VSpherePooledDatasourceFactory implements VSphereDatasourceFactory {

    /**
     * The object it returns is cast to VSpherePooledDatasource, so any other type fails with a
     * ClassCastException that gets wrapped like any other creation error.
     */
    private ObjectFactory datasourceObjectFactory;
    private CredentialsService credentialsService;
    private CredentialsInitializer credentialsInitializer;
	private CredentialsRequestService credentialsRequestService;

    public void setDatasourceObjectFactory(ObjectFactory datasourceObjectFactory) {
        this.datasourceObjectFactory = datasourceObjectFactory;
    }

    public void setCredentialsService(CredentialsService credentialsService) {
        this.credentialsService = credentialsService;
    }
    
    public void setCredentialsInitializer(CredentialsInitializer credentialsInitializer) {
		this.credentialsInitializer = credentialsInitializer;
	}
    
    public void setCredentialsRequestService(CredentialsRequestService credentialsRequestService) {
  		this.credentialsRequestService = credentialsRequestService;
  	}

    @Override
    public VSphereDatasource createDatasource(VSphereServer server, String username, char[] password) throws VSphereDatasourceCreationException {
        try {
            VSpherePooledDatasource result = (VSpherePooledDatasource) datasourceObjectFactory.getObject();
            result.setServer(server, username, password);
            return result;
        } catch (Exception e) {
        	// The name shown in the message comes from a fresh lookup by server id, not from the
        	// username argument.
        	String userName = (credentialsInitializer.isCyberArkEnabled(CredentialsType.VSPHERE)) ? credentialsRequestService.getCredentialsRequest(server.getId()) : credentialsService.getCredentials(server.getId()).getUsername();
            throw new VSphereDatasourceCreationException(server, e, userName);
        }
    }
}
