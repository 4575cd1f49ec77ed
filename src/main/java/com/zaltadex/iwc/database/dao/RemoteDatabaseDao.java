package com.zaltadex.iwc.database.dao;

/**
 * Queries run against the monitored instance itself, not the repository.
 */
public interface RemoteDatabaseDao
{
    /**
     * Shows if the given user, or the currently connected user when null,
     * has the DBA role for the monitored Oracle instance.
     * @param userName the user to check, or null for the current user
     * @return true if the user has DBA privileges, false otherwise.
     */
    boolean isDBAUser(String userName);

    /**
     * Get current Oracle instance name
     * @return the instance name currently connected
     */
    String getInstanceName();
}
