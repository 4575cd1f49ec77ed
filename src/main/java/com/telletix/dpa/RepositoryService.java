package com.telletix.dpa;

/**
 * Services of the repository DPA is connected to.
 */
public interface RepositoryService {

    /**
     * Writes information about the repository (size, version, settings) to the logs.
     */
    void writeRepositoryInfoLogs();
}
