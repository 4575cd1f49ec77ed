package com.zaltadex.idc.repo.upgrade;

import com.zaltadex.iwc.repository.RepositoryArtifact;
import com.zaltadex.iwc.repository.RepositoryVersionedArtifact;
import com.zaltadex.iwc.repository.dao.RepositoryDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class used to notify any classes extending type
 * {@link UpgradeNotificationListener} that an upgrade to a repository entity is
 * required.
 */
public class UpgradeNotification {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradeNotification.class);
    private RepositoryDao repoDao;
    private List<UpgradeNotificationListener> upgradeListeners;

    /**
     * This method queries the {@link RepositoryDao} to loading the list of
     * installed {@link RepositoryArtifact} and compares its internal list of
     * known {@link RepositoryArtifact} to produce a list of
     * {@link RepositoryArtifact} that are to be upgraded to.
     *
     * If the resulting list has size greater than zero, then all
     * {@link UpgradeNotificationListener} objects are invoked with this list.
     */
    public void checkForUpgrades() {
        // Keyed by the known artifact, so a lookup miss below means the artifact has no installed
        // row.
        Map<RepositoryVersionedArtifact, RepositoryArtifact> installedArtifacts = repoDao.getArtifactVersions();

        Collection<RepositoryVersionedArtifact> knownArtifacts = RepositoryVersionedArtifact.getAllRepositoryVersionedArtifacts();
        List<RepositoryArtifact> uninstalledArtifacts = new ArrayList<>();
        for (RepositoryVersionedArtifact knownArtifact : knownArtifacts) {
            RepositoryArtifact installedArtifact = installedArtifacts.get(knownArtifact);
            // A null available version means the artifact is not versioned, and it is never queued
            // for upgrade.
            Integer availableVersion = knownArtifact.getArtifactVersion();
            
            // If the artifact is already installed:
            if (installedArtifact != null) {
                // The artifact may require an upgrade if one has been released.
                int installedVersion = installedArtifact.getVersion();
                if (availableVersion != null && availableVersion > installedVersion) {
                    // The installed record is queued, not the known one, so listeners see the
                    // currently installed version number.
                    uninstalledArtifacts.add(installedArtifact);
                }
                
            // If the artifact isn't currently installed:
            } else {
                // if the artifact version is not null
                if (availableVersion != null) {
                    // First time upgrade
                    uninstalledArtifacts.add(new RepositoryArtifact(knownArtifact, 0, 0L));
                }
            }
        }

        // An empty listener list must be injected, not null, or this line throws before any
        // listener runs.
        if (!upgradeListeners.isEmpty() && !uninstalledArtifacts.isEmpty()) {
            for (UpgradeNotificationListener ls : upgradeListeners) {
                try {
                    // Every listener gets the same list, including artifacts it does not handle;
                    // each listener filters for itself.
                    ls.upgradeNeeded(uninstalledArtifacts);
                } catch (Exception e) {
                    // One failing listener is logged and skipped so the rest still get notified.
                    LOGGER.warn("An exception occurred during upgrade ({})", ls.getClass().getName(), e);
                }
            }
        }
    }

    public void setRepositoryDao(RepositoryDao repoDao) {
        this.repoDao = repoDao;
    }

    public void setUpgradeNotificationListeners(List<UpgradeNotificationListener> upgradeListeners) {
        this.upgradeListeners = upgradeListeners;
    }
}
