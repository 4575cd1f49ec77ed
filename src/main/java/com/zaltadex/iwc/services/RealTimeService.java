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
     * @param includeIdle flag to include or exclude idle sessions
     * @param includeSystem flag to include system users or all users
     * @return a List of a list of Name Value Pairs representing each active session
     * @throws DataAccessException if the database cannot be queried
     */
    public List<List<RealTimeNameValuePair>> getSessions( MonitoredDatabase db, String userId, boolean includeIdle, boolean includeSystem ) throws DataAccessException, Exception;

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
    public List<List<RealTimeNameValuePair>> getLockingData( MonitoredDatabase db, String userId, MutableBoolean showSid ) throws DataAccessException, Exception;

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
     * @param killString session identifier to kill
     * @param userId user name as client identification
     * @throws DataAccessException if the database cannot be queried
     */
    public void killSession( MonitoredDatabase db, String killString, String userId ) throws DataAccessException, Exception;

    /**
     * <p>
     * Toggles trace on or off for a session.
     * </p>
     *
     * @param db database object for client connection
     * @param traceString session identifier
     * @param traceOn flag to indicate trace on or off
     * @param userId user name as client identification
     * @return a String indicating the command performed as well as the additional output
     * @throws DataAccessException if the database cannot be queried
     */
    public String setTracing( MonitoredDatabase db, String userId, String traceString, boolean traceOn ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns the full SQL statement for a hash.
     * </p>
     *
     * @param db database object for client connection
     * @param hash SQL hash as client identification
     * @param userId user name as client identification
     * @return the full SQL statement for a hash
     * @throws DataAccessException if the database cannot be queried
     */
    public String getOracleSqlFromHash( MonitoredDatabase db, String hash, String userId ) throws DataAccessException, Exception;

    /**
     * <p>
     * Returns the full SQL statement for a hash.
     * </p>
     *
     * @param db database object for client connection
     * @param hash SQL hash as client identification
     * @param sqlText SQL statement from the last real-time refresh
     * @param startTime start time to restrict the performance_schema query
     * @param endTime end time to restrict the performance_schema query
     * @param userId user name as client identification
     * @return the full SQL statement for a hash
     * @throws DataAccessException if the database cannot be queried
     */
    public String getSQLServerSqlFromHash( MonitoredDatabase db, String hash, String sqlText, String startTime, String endTime, String userId ) throws DataAccessException, Exception;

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
