/*
 * Contract for the job-driven step that writes queued IO rollups.
 */
package com.zaltadex.idc.iostats.service;

public interface IOPersistenceService {

    void persist();
}
