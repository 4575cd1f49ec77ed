package com.zaltadex.ignite.common.bootstrap;

/**
 * Listener notified when the repository is ready.
 */
public interface RepositoryReadyListener {
    /**
     * Called once the repository is ready for use.
     */
    void onRepositoryReady();
}
