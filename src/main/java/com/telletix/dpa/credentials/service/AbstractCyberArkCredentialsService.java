package com.telletix.dpa.credentials.service;

import com.telletix.dpa.credentials.cyberark.CyberArkRemoteCredentialsManager;
import com.telletix.dpa.credentials.domain.Credentials;
import com.telletix.dpa.credentials.domain.CredentialsException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/*
    Credentials management in DPA is settled in these layers:

    - CredentialsService: exposes credentials management to the rest of DPA
    - CredentialsRequestService: an extra layer used with CyberArk, to allow storage of CyberArk queries apart from credential secrets
    - CredentialsDao: accesses credential secrets stored in DPA
    - RemoteCredentialsManager: accesses credentials from external provider (CyberArk)

    Depending on the credential type (appserver vs monitored database) and credential store provider (DPA itself vs CyberArk, ...) the rest of DPA uses specific implementation of the CredentialsService injected by Spring

 */
public abstract class AbstractCyberArkCredentialsService implements CredentialsService {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCyberArkCredentialsService.class);

    @Autowired
    protected CyberArkRemoteCredentialsManager cyberArkRemoteCredentialsManager;

    /**
     * Looks up credentials straight from CyberArk with the given query. A CredentialsException is
     * logged with the query and then rethrown unchanged, so callers still see the original
     * failure.
     */
    @Override
    public Credentials getCredentials(@NotNull String query) {
        LOGGER.trace("getCredentials(query=[{}])", query);

        try {
            return cyberArkRemoteCredentialsManager.getCredentials(query);
        }
        catch (CredentialsException e) {
            LOGGER.error("Failed to retrieve credentials using request '{}'", query, e);
            throw e;
        }
    }

    /**
     * CyberArk is read-only from here. Writes and removals always throw
     * UnsupportedOperationException, so the vault itself is never changed through this service.
     */
    @Override
    public void setCredentials(long entityId, @NotNull Credentials credentials) {
        throw new UnsupportedOperationException("Setting credentials is not supported with CyberAr credentials service.");
    }

    /**
     * Removal is refused for the same reason as setting. Any stored query is managed separately,
     * through a CredentialsRequestService.
     */
    @Override
    public void removeCredentials(long entityId) {
        throw new UnsupportedOperationException("Removing credentials is not supported with CyberAr credentials service.");
    }
}
