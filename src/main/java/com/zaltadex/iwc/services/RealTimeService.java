package com.zaltadex.iwc.services;

import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;
import com.telletix.dpa.database.mysql.validation.PerformanceSchemaState;

import java.util.List;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;

/**
 * <p>
 * A service for handling requests for real time information.
 * </p>
 *
 */
public interface RealTimeService {
    /**
     * <p>
     * Returns the number of active sessions.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @return number of sessions
     * @throws DataAccessException if the database cannot be queried
     */
    public int getSessionCount( MonitoredDatabase db, String userId ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns a List of a list of Name Value Pairs representing the sessions on the a database.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @param showInternalSession flag to include internal (system) sessions
     * @param showInactiveSession flag to include inactive (idle) sessions
     * @return a List of a list of Name Value Pairs representing each active session
     * @throws DataAccessException if the database cannot be queried
     */
    public List<List<RealTimeNameValuePair>> getSessions( MonitoredDatabase db, String userId, boolean showInternalSession, boolean showInactiveSession ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns a count of blocking sessions.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @return an int of blocking sessions
     * @throws DataAccessException if the database cannot be queried
     */
    public int getBlockingCount( MonitoredDatabase db, String userId ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns a List of {@link RealTimeBlockingRawData} representing the blocking data for each session.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @return a List of {@link RealTimeBlockingRawData} representing the blocking data for each session
     * @throws DataAccessException if the database cannot be queried
     */
    public List<RealTimeBlockingRawData> getBlockingData( MonitoredDatabase db, String userId ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns a List of a list of Name Value Pairs representing the locking data.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @return a List of a list of Name Value Pairs representing the locking data
     * @throws DataAccessException if the database cannot be queried
     */
    public List<List<RealTimeNameValuePair>> getLockingData( MonitoredDatabase db, String userId, MutableBoolean hasUnknownObjectNames ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns a List of a list of Name Value Pairs representing the transactions data.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @return a List of a list of Name Value Pairs representing the transactions data
     * @throws Exception if the data cannot be retrieved
     */
    public List<List<RealTimeNameValuePair>> getTransactionsData(MonitoredDatabase db, String userId) throws Exception ;

    /**
     * <p>
     * Attempts to kill a session.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @param sessionId session identifier to kill
     * @throws DataAccessException if the database cannot be queried
     */
    public void killSession( MonitoredDatabase db, String userId, String sessionId ) throws DataAccessException, Exception;

    /**
     * <p>
     * Toggles trace on or off for a session.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @param sessionId session identifier
     * @param traceOn flag to indicate trace on or off
     * @return a String indicating the command performed as well as the additional output
     * @throws DataAccessException if the database cannot be queried
     */
    public String setTracing( MonitoredDatabase db, String userId, String sessionId, boolean traceOn ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns the full SQL statement for a hash.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @param hash SQL hash of the statement
     * @return the full SQL statement for a hash
     * @throws DataAccessException if the database cannot be queried
     */
    public String getOracleSqlFromHash( MonitoredDatabase db, String userId, String hash ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns the full SQL statement for a hash.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @param sqlHandle SQL Server handle of the statement's batch
     * @param sqlHash SQL hash of the statement
     * @param statementStartOffsetString start offset of the statement in the batch, unparsed
     * @param statementEndOffsetString end offset of the statement in the batch, unparsed
     * @return the full SQL statement for a hash
     * @throws DataAccessException if the database cannot be queried
     */
    public String getSQLServerSqlFromHash( MonitoredDatabase db, String userId, String sqlHandle, String sqlHash, String statementStartOffsetString, String statementEndOffsetString ) throws DataAccessException, Exception;

    /**
     * <p>
     * Checks and returns if performance_schema is enabled on the target database, and setup_instruments and setup_consumers are configured correctly.
     * </p>
     *
     * @param db database object for client connection
     * @param userId user name as client identification
     * @return the current performance schema state
     * @throws DataAccessException if the database cannot be queried
     */
    public PerformanceSchemaState getPerformanceSchemaState( MonitoredDatabase db, String userId ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns the lookback time for the recent sql queries.
     * <p>
     *
     * @param db database being monitored
     * @return int indicating minutes to look back
     * @throws Exception if the duration cannot be determined
     */
    public int getRecentSqlDurationInMinutes(MonitoredDatabase db) throws Exception;
}
