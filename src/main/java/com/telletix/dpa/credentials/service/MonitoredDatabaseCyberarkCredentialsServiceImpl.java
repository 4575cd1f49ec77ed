package com.telletix.dpa.credentials.service;

import com.telletix.dpa.credentials.domain.Credentials;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/*
    Credentials management in DPA is settled in these layers:

    - CredentialsService: exposes credentials management to the rest of DPA
    - CredentialsRequestService: an extra layer used with CyberArk, to allow storage of CyberArk queries apart from credential secrets
    - CredentialsDao: accesses credential secrets stored in DPA
    - RemoteCredentialsManager: accesses credentials from external provider (CyberArk)

    Depending on the credential type (application server vs monitored database vs other features) and credential store provider (DPA itself vs CyberArk, ...) the rest of DPA uses specific implementation of the CredentialsService injected by Spring
 */
public class MonitoredDatabaseCyberarkCredentialsServiceImpl extends AbstractCyberArkCredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredDatabaseCyberarkCredentialsServiceImpl.class);

    @Autowired
    @Qualifier("monitoredDatabaseCredentialsRequestService")
    private CredentialsRequestService monitoredDatabaseCyberArkCredentialsRequestService;

    /**
     * Resolves credentials in two steps: first the query stored for this database, then a CyberArk
     * lookup with it. A failure in the first step surfaces as a CredentialsException from the
     * request service.
     */
    @Override
    public Credentials getCredentials(final long entityId) {
        LOGGER.trace("getCredentials(entityId=[{}])", entityId);

        String request = this.monitoredDatabaseCyberArkCredentialsRequestService.getCredentialsRequest(entityId);
        // This call skips the base getCredentials(String), so a failure here is not logged by this
        // class.
        return this.cyberArkRemoteCredentialsManager.getCredentials(request);
    }
}
