package com.zaltadex.idc.iostats.service;

public interface IOCollectionService {

    void init();

    /**
     * Poll the target database to get new performance data.
     */
    void collectIOStats();

    /**
     * Analyze results of pulled data
     */
    void summarizeIOStats();

    /**
     * Check that the file limit has not been exceeded.
     */
    void checkFileLimitNotExceeded();
}
