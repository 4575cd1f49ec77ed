package com.zaltadex.iwc.logs.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.logs.RepositoryLogEntry;
import com.zaltadex.iwc.logs.RepositoryLogFilter;
import com.zaltadex.iwc.logs.RepositoryLogItem;
import com.zaltadex.iwc.logs.RepositoryLogItemDetail;
import com.zaltadex.iwc.logs.RepositoryLogLevelFilter;

import java.util.List;
import java.util.Map;

/**
 * DAO access to the database repository log table.
 */
public interface RepositoryLogDao extends RepositoryAccessingDao
{
    /**
     * Returns the set of log items that match the specified filter criteria.
     * @param filter the repository log filter that supplies the matching criteria
     * @return the list of log items that match the specified criteria
     */
    public List<RepositoryLogItem> getRepositoryLogItems(RepositoryLogFilter filter,
                                                         String[] names);

    /**
     * Deletes all items in the log older than the specified date/time.
     * @param cutoffTimeMillis the cutoff date/time
     */
    public void purgeLog(long cutoffTimeMillis);

    /**
     * Gets a detailed log entry object for an ID.
     * @param logEntryID the log entry ID
     * @return the detail object
     */
    public RepositoryLogItemDetail getLogDetail(String logEntryID);

    /**
     * Adds a log entry.
     * @param logEntry the repository log entry to be added
     */
    public void addLogEntry(RepositoryLogEntry logEntry);

    /**
     * Gets the set of database and application server names that are referenced in the log.
     * @return the set of database and application server names that are referenced in the log
     */
    public List<String> getDatabaseAndAppServerNames();

    /**
     * Returns repository log entry counts for databases and application servers for
     * the specified maximum number of past hours and the specified log level filter.
     * @param numPastHours the number of past hours that must be considered in the count
     * @param levelFilter the log level filter
     * @return a map of the repository log entry count w.r.t database/application server 
     * entity ID and the count of log entries for that entity.
     */
    public Map<String, Integer> getLogEntryCounts(int numPastHours,
                                                  RepositoryLogLevelFilter levelFilter);

}
