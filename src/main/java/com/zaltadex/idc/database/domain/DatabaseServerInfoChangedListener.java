package com.zaltadex.idc.database.domain;

/**
 * Implemented by classes that receive events when a database instance's
 * {@link DatabaseServerInfo} values have been collected, meaning they may have changed.
 */
public interface DatabaseServerInfoChangedListener {
    /**
     * Tells listeners why the server info was collected again.
     */
    enum CollectionReason {
        START,  // app startup
        REGISTRATION,
        REPOINT
    }

    /**
     * Called after server info has been collected, which may or may not mean it changed.
     */
    void databaseServerInfoCollected(Integer dbInstanceId, DatabaseServerInfo info, CollectionReason reason);
}
