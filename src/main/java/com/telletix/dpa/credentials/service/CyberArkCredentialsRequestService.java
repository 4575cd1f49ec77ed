/*
 * Keeps the CyberArk query text for one credentials type per instance, keyed by entity id, reading
 * and writing it through a DAO. The type given to the constructor is passed with every DAO call.
 * Setting a query reads the old value, writes the new one, then audits the pair; removal writes
 * without auditing. Read failures surface as CredentialsException.
 */
package com.telletix.dpa.credentials.service;

import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.auditing.service.AuditService;
import com.telletix.dpa.credentials.dao.CyberArkCredentialsRequestDao;
import com.telletix.dpa.credentials.domain.CredentialsException;
import com.telletix.dpa.credentials.domain.CredentialsType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/*
    When using CyberArk to retrieve credentials, there might be an extra layer for accessing query (of ways to search credentials) to be used for CredentialsService, aside from accessing the credentials themselves.

    CyberArkCredentialsRequestService is the base class used to access these queries (of ways to search credentials) in MonitoredDatabaseCyberarkCredentialsServiceImpl
 */
public class CyberArkCredentialsRequestService implements CredentialsRequestService {
    private static final Logger LOGGER = LoggerFactory.getLogger(CyberArkCredentialsRequestService.class);

    @Autowired
    private CyberArkCredentialsRequestDao cyberArkRemoteCredentialsRequestDao;

    @Autowired
    private AuditService auditService;

    /**
     * Fixed per instance; selects which stored queries the DAO works on and, in auditChange, which
     * audit activity type is used.
     */
    private final CredentialsType credentialsType;

    public CyberArkCredentialsRequestService(final CredentialsType credentialsType) {
        this.credentialsType = credentialsType;
    }

    @Override
    public String getCredentialsRequest(final long entityId) {
        LOGGER.trace("getCredentialsRequest(entityId=[{}]) for credentialsType [{}]", entityId, this.credentialsType);
        try {
            return this.cyberArkRemoteCredentialsRequestDao.getRequest(this.credentialsType, entityId);
        }
        catch (Exception e) {
            LOGGER.error("Failed to retrieve credentials request for {} of id {}", this.credentialsType, entityId);
            // Any exception from the DAO, checked or runtime, is rethrown as CredentialsException
            // with the original kept as cause.
            throw new CredentialsException("Failed to retrieve credentials request", e);
        }
    }

    @Override
    public void setCredentialsRequest(final long entityId, final String request) {
        LOGGER.trace("setCredentialsRequest(entityId=[{}], request=[{}]) for credentialsType [{}]", entityId, request, this.credentialsType);
        // Stays null if the lookup fails; that failure is swallowed so a first-time write still
        // goes ahead, and null is passed to the audit as the previous value.
        String prevRequest = null;
        try {
            prevRequest = getCredentialsRequest(entityId);
        }
        catch (Exception ignored) {}

        // The previous query must be read before this write; reading it afterwards would return
        // the new value and the audit would show no change.
        this.cyberArkRemoteCredentialsRequestDao.setRequest(this.credentialsType, entityId, request);

        // auditing
        this.auditChange(entityId, prevRequest, request);
    }

    @Override
    public void removeCredentialsRequest(final long entityId) {
        LOGGER.trace("removeCredentialsRequest(entityId=[{}]) for credentialsType [{}]", entityId, this.credentialsType);
        this.cyberArkRemoteCredentialsRequestDao.removeRequest(this.credentialsType, entityId);
    }

    private void auditChange(final long entityId, final String prevRequest, final String request) {
        // Only DATABASE and VSPHERE map to an activity, e.g. VSPHERE gives VSPHERE_CHANGED; any
        // other type leaves this null and nothing is audited.
        AuditActivityType auditActivityType = null;
        if (this.credentialsType == CredentialsType.DATABASE) {
            auditActivityType = AuditActivityType.DATABASE_CHANGED;
        }
        else if (this.credentialsType == CredentialsType.VSPHERE) {
            auditActivityType = AuditActivityType.VSPHERE_CHANGED;
        }

        if (auditActivityType != null) {
            this.auditService.auditFieldChange(
                auditActivityType, entityId,
                "CyberArk Query",
                () -> prevRequest, () -> request);
        }
    }
}
