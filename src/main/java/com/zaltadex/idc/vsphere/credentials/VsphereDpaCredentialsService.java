/*
 * Stores vSphere credentials locally through a DAO keyed by server id. Reads and removals go
 * straight to the DAO. setCredentials captures the prior credentials, writes the new ones, then
 * records a VSPHERE_CHANGED audit entry with both.
 */
package com.zaltadex.idc.vsphere.credentials;

import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.credentials.dao.CredentialsDao;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.service.AbstractDpaCredentialsService;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

public class VsphereDpaCredentialsService extends AbstractDpaCredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VsphereDpaCredentialsService.class);

    @Autowired
    @Lazy
    @Qualifier("vsphereCredentialsDao")
    private CredentialsDao vmDpaCredentialsDao;

    @Override
    public Credentials getCredentials(long entityId) {
        LOGGER.trace("VsphereDpaCredentialsService.getCredentials(entityId=[{}])", entityId);
        return vmDpaCredentialsDao.getCredentials(entityId);
    }

    @Override
    public void setCredentials(long vsphereId, @NotNull Credentials credentials) {
        LOGGER.trace("setCredentials(vsphereId = [{}], credentials = [{}])", vsphereId, credentials);
        // Must be read before the write below; reading afterwards would return the new
        // credentials, and the audit would show old and new as equal.
        Credentials credentialsForAuditing = getCredentialsForAuditing(vsphereId);
        vmDpaCredentialsDao.setCredentials(vsphereId, credentials);
        auditChange(AuditActivityType.VSPHERE_CHANGED, vsphereId, credentialsForAuditing, credentials);
    }

    @Override
    public void removeCredentials(long vsphereId) {
        LOGGER.trace("removeCredentials(vsphereId = [{}])", vsphereId);
        // Unlike setCredentials, removal records no audit entry.
        vmDpaCredentialsDao.removeCredentials(vsphereId);
    }
}
