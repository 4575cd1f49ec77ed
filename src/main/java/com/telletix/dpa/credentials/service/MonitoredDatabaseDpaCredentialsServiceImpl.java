package com.telletix.dpa.credentials.service;

import com.telletix.dpa.auditing.domain.AuditActivityType;
import com.telletix.dpa.credentials.dao.CredentialsDao;
import com.telletix.dpa.credentials.domain.Credentials;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;

/*
    Credentials management in DPA is settled in these layers:

    - CredentialsService: exposes credentials management to the rest of DPA
    - CredentialsRequestService: an extra layer used with CyberArk, to allow storage of CyberArk queries apart from credential secrets
    - CredentialsDao: accesses credential secrets stored in DPA
    - RemoteCredentialsManager: accesses credentials from external provider (CyberArk)

    Depending on the credential type (application server vs monitored database vs other features) and credential store provider (DPA itself vs CyberArk, ...) the rest of DPA uses specific implementation of the CredentialsService injected by Spring
 */
public class MonitoredDatabaseDpaCredentialsServiceImpl extends AbstractDpaCredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredDatabaseDpaCredentialsServiceImpl.class);

    /**
     * The DAO is injected lazily, so the real bean is only resolved on first use.
     */
    @Autowired
    @Lazy
    @Qualifier("monitoredDatabaseDpaCredentialsDao")
    private CredentialsDao monitoredDatabaseDpaCredentialsDao;

    @Override
    public Credentials getCredentials(final long entityId) {
        LOGGER.trace("MonitoredDatabaseDpaCredentialsServiceImpl.getCredentials(entityId=[{}])", entityId);
        return this.monitoredDatabaseDpaCredentialsDao.getCredentials(entityId);
    }

    /**
     * Order matters here. The old credentials must be read before the DAO write, or the audit
     * would compare the new value with itself.
     */
    @Override
    public void setCredentials(final long entityId, final @NotNull Credentials credentials) {
        LOGGER.trace("MonitoredDatabaseDpaCredentialsServiceImpl.setCredentials(entityId=[{}], credentials=[{}])", entityId, credentials);
        final Credentials credentialsForAuditing = getCredentialsForAuditing(entityId);
        this.monitoredDatabaseDpaCredentialsDao.setCredentials(entityId, credentials);
        auditChange(AuditActivityType.DATABASE_CHANGED, entityId, credentialsForAuditing, credentials);
    }

    /**
     * Removal is not audited.
     */
    @Override
    public void removeCredentials(final long entityId) {
        LOGGER.trace("MonitoredDatabaseDpaCredentialsServiceImpl.removeCredentials(entityId=[{}])", entityId);
        this.monitoredDatabaseDpaCredentialsDao.removeCredentials(entityId);
    }
}
