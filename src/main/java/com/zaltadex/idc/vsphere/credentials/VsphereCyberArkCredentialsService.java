/*
 * Gets vSphere credentials from the remote provider in two steps. First the qualified request
 * service builds a request string for the entity id. Then the remote credentials manager inherited
 * from the base class resolves that string to Credentials.
 */
package com.zaltadex.idc.vsphere.credentials;

import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.service.AbstractCyberArkCredentialsService;
import com.telletix.dpa.credentials.service.CredentialsRequestService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class VsphereCyberArkCredentialsService extends AbstractCyberArkCredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VsphereCyberArkCredentialsService.class);

    @Autowired
    @Qualifier("vsphereCredentialsRequestService")
    private CredentialsRequestService vsphereCyberArkCredentialsRequestService;

    @Override
    public Credentials getCredentials(long entityId) {
        LOGGER.trace("getCredentials(entityId=[{}])", entityId);
        // The request is built for each call, so a change in the entity's request settings applies
        // on the next lookup.
        String credentialsRequest = vsphereCyberArkCredentialsRequestService.getCredentialsRequest(entityId);
        return cyberArkRemoteCredentialsManager.getCredentials(credentialsRequest);
    }
}
