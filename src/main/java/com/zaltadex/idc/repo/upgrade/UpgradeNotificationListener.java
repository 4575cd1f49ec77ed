package com.zaltadex.idc.repo.upgrade;

import com.zaltadex.iwc.repository.RepositoryArtifact;

import java.util.List;

/**
 * A listener that is invoked by the {@link UpgradeNotification} class when an
 * upgrade is required.
 */
interface UpgradeNotificationListener {

    /**
     * Invoked when an upgrade is required.
     *
     * @param artifacts A list of {@link RepositoryArtifact} objects to upgrade
     * to.
     */
    void upgradeNeeded(List<RepositoryArtifact> artifacts);
}
