package com.telletix.dpa.credentials.service;

/*
    When using CyberArk to retrieve credentials, there might be an extra layer for accessing query (of ways to search credentials) to be used for CredentialsService, aside from accessing the credentials themselves.

    MonitoredDatabaseCredentialsRequestService is used to access these queries (of ways to search credentials) in MonitoredDatabaseCyberarkCredentialsServiceImpl
 */
public interface CredentialsRequestService {
    /**
     * Returns the stored CyberArk query for an entity. It is kept apart from the credentials that
     * the query resolves to.
     */
    String getCredentialsRequest(long entityId);

    /**
     * Stores or replaces the query for an entity. Implementations may audit the change.
     */
    void setCredentialsRequest(long entityId, String request);

    void removeCredentialsRequest(long entityId);
}
