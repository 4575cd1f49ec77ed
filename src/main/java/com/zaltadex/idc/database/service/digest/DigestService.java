/*
 * Contract for queuing SQL digest rows, flushing them, and deduplicating and counting stored SQL
 * hash mappings.
 */
package com.zaltadex.idc.database.service.digest;

public interface DigestService
{

    void addToQueue(Long hashId, String digestText, Long digestHash);

    int dedupeSqlMap();

    /**
     * Get the current duplicate count
     */
    int getDuplicateCount();

    int flushQueue();

}
