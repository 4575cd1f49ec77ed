package com.zaltadex.idc.database.service;

/**
 * Collects SQL examples between polls and saves them on request.
 */
public interface SqlExamplePollService {

    /** Add an example. */
    void addExample(Long sqlhash, String sqlText, boolean truncated);

    /**
     * Request that the pending examples be saved.
     */
    void saveExamples();

    /**
     * The time between SQL example polls, measured in milliseconds.
     */
    long getSqlExamplePollIntervalMillis();
}
