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
     * This reports the state of the extended events session with the given name, preferring the
     * given ring_buffer target.
     */
    ExtendedEventsSessionState getExtendedEventsSessionState(String sessionName, DatabaseType databaseType, String preferredRingBufferTargetName);

    /**
     * This creates and starts the named session with a ring_buffer target of at most
     * ringBufferMaxMemoryKb kilobytes, with settings based on the database version.
     */
    void createAndStartExtendedEventsSession(String sessionName, int ringBufferMaxMemoryKb, DatabaseVersion databaseVersion);

    /**
     * This drops the named extended events session.
     */
    void dropExtendedEventsSession(String eventsSessionName, DatabaseType databaseType);

    /**
     * This runs the query with the bound parameters and passes each result row to the handler.
     */
    void getDeadlockData(String query, PreparedStatementSetter pss, RowCallbackHandler rowCallbackHandler);

    /**
     * This returns the deadlock data of the named session and target as a single string.
     */
    String getDeadlockDataPlain(String eventsSessionName, String targetName);

    /**
     * Returns a query that fetches deadlock rows from the extended events files.
     *
     * @param extendedEventsSessionState state of the extended events files
     * @param observedDatabases number of database name and id column pairs to select
     * @param sourceQuery query the events are read from instead of the target, or empty
     * @param databaseVersion database version
     * @return Deadlock data query
     */
    String getDeadlockDataQuery(ExtendedEventsSessionState extendedEventsSessionState,
                                              int observedDatabases,
                                              String sourceQuery,
                                              DatabaseVersion databaseVersion);

    /**
     * Returns a setter binding the parameters of the deadlock poll query.
     *
     * @param extendedEventsSessionState State of the extended_events xel files
     * @param offsetTimeStamp timestamp of the last offset
     * @param offsetFileName name of the *.xel file last processed
     * @param fileOffset offset within the file
     * @param hasSourceQuery whether the poll query reads from a source query (the fake FROM clause) instead of the target
     * @return Setter of the poll query parameters
     */
    PreparedStatementSetter getDeadlockPollQueryPss(ExtendedEventsSessionState extendedEventsSessionState,
                                                    Long offsetTimeStamp, String offsetFileName,
                                                    Long fileOffset, boolean hasSourceQuery);

    /**
     * This builds a handler that passes deadlocks to the consumer. observedDatabases is the number of
     * database id columns in each row.
     */
    RowCallbackHandler getDeadlockPollQueryHandler(DeadlockConsumer deadlockConsumer, int observedDatabases);
    /**
     * This tells whether a failure came from a bad event file name or file offset, so the caller
     * can restart reading without the stored position.
     */
    boolean isEventFileNameOrFileOffsetInvalidException(DataAccessException exception);
}
