package com.zaltadex.iwc.services;

import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.locking.BlockingOverview;
import com.zaltadex.iwc.locking.BlockingSessionCollection;
import com.zaltadex.iwc.locking.LastActivityMap;

import java.util.Map;

/**
 * <p>
 * Service to access Locking and Blocking information.
 * </p>
 */
public interface LockingService extends RepositoryAccessingService {

    /**
     * <p>
     * Gets the blocking sessions for a database.
     * </p>
     *
     * @param databaseEntity the entity of the database to retrieve the information for
     * @param timeStart the beginning of the time range
     * @param timeEnd the ending of the time range
     * @param filters additional filters to apply to the conjunction of sessions
     * @param unpublishedDataOkToInclude whether data that has not been published yet is included
     *
     * @return the collection of blocking sessions
     */
    BlockingSessionCollection getBlockingSessions(MonitoredDatabase databaseEntity, long timeStart, long timeEnd, Map<DataDimension, String> filters,
            boolean unpublishedDataOkToInclude);

    /**
     * <p>
     * Returns a blocking overview for a specified time range.
     * </p>
     *
     * @param databaseEntity the entity of the database to retrieve the information for
     * @param timeStart the beginning of the time range
     * @param timeEnd the ending of the time range
     * @param unpublishedDataOkToInclude whether data that has not been published yet is included
     *
     * @return a blocking overview for a specified time range
     */
    BlockingOverview getBlockingOverview(MonitoredDatabase databaseEntity, long timeStart, long timeEnd, boolean unpublishedDataOkToInclude);

    /**
     * <p>
     * Returns the most time recent active session still capable of being restored.
     * </p>
     *
     * @param databaseEntity the entity of the database to retrieve the information for
     * @param sessionId session identifier to search for
     * @param startTime starting range at which to find the session
     * @param endTime ending range at which to find the session
     *
     * @return the most time recent active session still capable of being restored
     */
    LastActivityMap findMostRecentActiveTimeForSession(MonitoredDatabase databaseEntity, String sessionId, long startTime, long endTime);

    /**
     * <p>
     * Returns the most time recent idle session still capable of being restored.
     * </p>
     *
     * @param databaseEntity the entity of the database to retrieve the information for
     * @param sessionId session identifier to search for
     * @param startTime starting range at which to find the session
     * @param endTime ending range at which to find the session
     *
     * @return the most time recent idle session still capable of being restored
     */
    LastActivityMap findMostRecentIdleTimeForSession(MonitoredDatabase databaseEntity, String sessionId, long startTime, long endTime);
}
