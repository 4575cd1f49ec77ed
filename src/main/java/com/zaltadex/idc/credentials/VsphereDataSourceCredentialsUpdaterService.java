/*
 * Keeps a delegating vSphere datasource pointed at a target built from the latest credentials, by
 * overriding the credentials hook of AbstractEntityCredentialsUpdaterService, whose update
 * interval is given in minutes. On each call the current target is closed, then the factory builds
 * a new one from the server and the given username and password. A CyberArk success or failure
 * notice follows, keyed on the server id. If creation fails, the target is cleared.
 */
package com.zaltadex.idc.credentials;

import com.zaltadex.idc.vsphere.datasource.VSphereDatasourceCreationException;
import com.zaltadex.idc.vsphere.datasource.VSphereDatasourceFactory;
import com.zaltadex.idc.vsphere.datasource.VSphereDelegatingDatasource;
import com.zaltadex.ignite.vsphere.domain.VSphereServer;
import com.zaltadex.iwc.notifications.credentials.CyberArkVsphereNotificationService;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsphereDataSourceCredentialsUpdaterService extends AbstractEntityCredentialsUpdaterService {
	private static final Logger LOGGER = LoggerFactory.getLogger(VsphereDataSourceCredentialsUpdaterService.class);
	
	private final VSphereDelegatingDatasource vSphereDatasource;
	private final VSphereDatasourceFactory vSphereDatasourceFactory;
	private final VSphereServer vSphereServer;
	private final CyberArkVsphereNotificationService cyberArkVsphereNotificationService;
	
	public VsphereDataSourceCredentialsUpdaterService(VSphereDelegatingDatasource vSphereDatasource, VSphereDatasourceFactory vSphereDatasourceFactory, VSphereServer vSphereServer, int updateIntervalMinutes, CyberArkVsphereNotificationService cyberArkVsphereNotificationService) {
		super(Duration.ofMinutes(updateIntervalMinutes));
		this.vSphereDatasource = vSphereDatasource;
		this.vSphereDatasourceFactory = vSphereDatasourceFactory;
		this.vSphereServer = vSphereServer;
		this.cyberArkVsphereNotificationService = cyberArkVsphereNotificationService;
	}
	
	@Override
	protected void setEntityCredentials(String username, String password) {
		if (vSphereDatasource == null) {
			LOGGER.error("Vsphere data source has not been set.");
			return;
		}
		
		try {
			// The old target is closed before it is replaced; a close failure is only logged, and
			// the swap still goes ahead.
			vSphereDatasource.close();
		} catch (Exception e) {
			LOGGER.error("Target data source could not be closed. Checked out connections may not be properly closed.", e);
		}
		
		try {
			// A null password stays null instead of becoming an empty char array.
			vSphereDatasource.setTargetDatasource(vSphereDatasourceFactory.createDatasource(vSphereServer, username, password != null ? password.toCharArray() : null));
			// Null username and password count as failure, even though a datasource was still
			// created and set.
			if(username == null && password == null){
				cyberArkVsphereNotificationService.notifyFailure(vSphereServer.getId().intValue());
			} else {
				cyberArkVsphereNotificationService.notifySuccess(vSphereServer.getId().intValue());
			}
		} catch (VSphereDatasourceCreationException e) {
			LOGGER.error("New target data source could not be created.", e);
			// Leaves the delegate with no target after a failed creation; no notification is sent
			// on this path.
			vSphereDatasource.setTargetDatasource(null);
		}
		
	}


}
