package com.zaltadex.idc.database.service.deadlock.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.database.service.deadlock.DeadlockConsumer;
import com.zaltadex.idc.database.service.deadlock.ExtendedEventsSessionState;
import com.zaltadex.ignite.common.database.DatabaseType;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * {@code SQLServerDeadlockDao} represents a deadlock data DAO.
 */
public interface SQLServerDeadlockDao {

    /**
     * This reports the state of the extended events session with the given name, read from the
     * given directory.
     */
    ExtendedEventsSessionState getExtendedEventsSessionState(String extendedEventsDir, DatabaseType databaseType, String eventsSessionName);

    /**
     * This creates and starts the session, writing files to the directory. It keeps at most
     * maxRolloverFiles rollover files, with settings based on the database version.
     */
    void createAndStartExtendedEventsSession(String extendedEventsDir, int maxRolloverFiles, DatabaseVersion databaseVersion);

    /**
     * This drops the named extended events session.
     */
    void dropExtendedEventsSession(String eventsSessionName, DatabaseType databaseType);

    /**
     * This runs the query with the bound parameters and passes each result row to the handler.
     */
    void getDeadlockData(String query, PreparedStatementSetter pss, RowCallbackHandler rowCallbackHandler);

    /**
     * This returns the deadlock data of the named session as a single string.
     */
    String getDeadlockDataPlain(String eventsSessionName, String extendedEventsDir);

    /**
     * Returns a query that fetches deadlock rows from the extended events files.
     *
     * @param extendedEventsSessionState state of the extended events files
     * @param timeRangeMinutes time window to query
     * @param eventsSessionName name of the extended events session
     * @param databaseVersion database version
     * @return Deadlock data query
     */
    String getDeadlockDataQuery(ExtendedEventsSessionState extendedEventsSessionState,
                                              int timeRangeMinutes,
                                              String eventsSessionName,
                                              DatabaseVersion databaseVersion);

    /**
     * Returns a setter binding the parameters of the deadlock poll query.
     *
     * @param extendedEventsSessionState State of the extended_events xel files
     * @param offsetTimeStamp timestamp of the last offset
     * @param offsetFileName name of the *.xel file last processed
     * @param fileOffset offset within the file
     * @param processLastMatchingRow whether the row matching the previous boundary should be processed
     * @return Setter of the poll query parameters
     */
    PreparedStatementSetter getDeadlockPollQueryPss(ExtendedEventsSessionState extendedEventsSessionState,
                                                    Long offsetTimeStamp, String offsetFileName,
                                                    Long fileOffset, boolean processLastMatchingRow);

    /**
     * This builds a handler that passes deadlocks to the consumer. queryCountLimit caps how much
     * one poll handles.
     */
    RowCallbackHandler getDeadlockPollQueryHandler(DeadlockConsumer deadlockConsumer, int queryCountLimit);
    /**
     * This tells whether a failure came from a bad event file name or file offset, so the caller
     * can restart reading without the stored position.
     */
    boolean isEventFileNameOrFileOffsetInvalidException(DataAccessException exception);
}
