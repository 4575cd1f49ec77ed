package com.zaltadex.iwc.services;

import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogFilter;
import com.zaltadex.iwc.logs.RepositoryLogItem;
import com.zaltadex.iwc.logs.RepositoryLogItemDetail;
import com.zaltadex.iwc.repository.Repository;

/**
 * Read, add and purge entries in the repository activity log. Purging takes an age in
 * milliseconds, not a point in time.
 */
public interface RepositoryLogService extends RepositoryAccessingService {

    /**
     * <p>
     * Returns all recent activity based on the filters passed in.
     * </p>
     *
     * @param filter filter definition used to get the recent activity
     *
     * @return list of recent activity
     */
    RepositoryLogItem[] getRepositoryLogItems(RepositoryLogFilter filter);

    /**
     * <p>
     * Deletes all log items that are older than the specified date.
     * </p>
     *
     * @param repository the repository to target to purge
     * @param denotingDate cutoff date in epoch milliseconds; items older than it are purged
     */
    void purgeRepositoryLog(Repository repository, long denotingDate);

    /**
     * <p>
     * Returns the details for an specific log entry.
     * </p>
     *
     * @param repository to retrieve activity from
     * @param logEntryId a unique indetifier for the snapshot
     *
     * @return the details for an specific log entry
     */
    RepositoryLogItemDetail getRepositoryLogDetail(Repository repository, String logEntryId);

    /**
     * <p>
     * Gets a list of all of the databases and application servers with activity in the repository.
     * </p>
     *
     * @param repository the repository to query all of the names from
     *
     * @return a list of all of the databases and application servers with activity in the repository
     */
    String[] getDatabaseAndApplicationServerNames(Repository repository);

    /**
     * <p>
     * Creates a log entry.
     * </p>
     *
     * @param logEntry log entry definition to create
     */
    void addRepositoryLogEntry(RepositoryLogEntry logEntry);
}
