/*
 * Reacts to database registration, unregistration and repointing by telling the RepositoryManager
 * to refresh its set of monitored databases. A pending unregistration is ignored because the
 * unregistered event that follows triggers the refresh. When the constructor flag is set, the
 * listener subscribes itself through the static IDCStateProviderService.
 */
package com.zaltadex.idc.database;

import com.zaltadex.ignite.common.idcstate.IDCStateProviderService;
import com.zaltadex.ignite.common.listener.DatabaseRegistrationListener;
import com.zaltadex.ignite.common.messages.DatabaseConnectionData;
import com.zaltadex.iwc.core.RepositoryManager;
import com.zaltadex.iwc.repository.exceptions.RepositoryNotAccessibleException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitoredDatabaseChangeListener implements DatabaseRegistrationListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(MonitoredDatabaseChangeListener.class);
    private RepositoryManager repoManager;

    /**
     * Passing false creates the listener without subscribing it to registration events.
     */
    public MonitoredDatabaseChangeListener(boolean addListener) {
        if (addListener) {
            IDCStateProviderService.addDatabaseRegistrationListener(this);
        }
    }

    public RepositoryManager getRepoManager() {
        return repoManager;
    }

    public void setRepoManager(RepositoryManager repoManager) {
        this.repoManager = repoManager;
    }

    @Override
    public void databaseRegistered(Integer databaseId) {
        refreshDatabases();
    }

    @Override
    public void databaseUnregistrationPending(Integer databaseId) {
        // nothing to do; databases are refreshed once unregistered
    }

    @Override
    public void databaseUnregistered(Integer databaseId) {
        refreshDatabases();
    }

    @Override
    public void databaseRepointed(Integer databaseId, DatabaseConnectionData previousFingerprint, DatabaseConnectionData currentFingerprint) {
        refreshDatabases();
    }

    /**
     * Only RepositoryNotAccessibleException is caught and logged; any other exception propagates
     * back to whoever raised the event.
     */
    private void refreshDatabases() {
        try {
            repoManager.refreshDatabases();
        } catch (RepositoryNotAccessibleException e) {
            LOGGER.error("Failed to update cache of monitored databases. Repository not accessible.", e);
        }
    }
}
