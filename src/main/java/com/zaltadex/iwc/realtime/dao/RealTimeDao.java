package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;

/**
 * One implementation per database type; callers reach them through RealTimeDelegatingDao.
 */
public interface RealTimeDao {

	/**
	 * Returns the number of sessions which can be displayed for the provided Database Type.
	 * 
	 * The number of sessions shown is impacted by the 'internal' and 'inactive' options.
	 * 
	 * @param dataSource The datasource
	 * @param properties The Real Time Properties for the database, where we can get the 'internal' and 'inactive' options
	 * @return the number of sessions shown on the Sessions page
	 */
	int getSessionCount(MonitoredDatabase database, DataSource dataSource, RealTimeSessionProperties properties) throws DataAccessException;


	/**
	 * Returns an array of name value pairs that represents the current list of sessions in the database.
	 * 
	 * @param dataSource The datasource
	 * @param database The database
	 * @return an array of name value pairs that represents the current list of sessions in the database.
	 */
	List<List<RealTimeNameValuePair>> getSessions(MonitoredDatabase database, DataSource dataSource,
			RealTimeSessionProperties properties) throws DataAccessException;


	/**
	 * Returns the number of sessions currently blocked, as the implementing DAO counts them.
	 */
	int getBlockedSessionCount(MonitoredDatabase database, DataSource dataSource);


	/**
	 * Result is keyed by session id, each entry holding the session's row data and its blocker id.
	 */
	Map<String, RealTimeBlockingRawData> getBlockingData(MonitoredDatabase Database, DataSource dataSource);


	/**
	 * Implementations may set hasUnknownObjectNames to report lock rows whose object could not be
	 * named.
	 */
	List<List<RealTimeNameValuePair>> getLockingData(MonitoredDatabase database, DataSource dataSource, MutableBoolean hasUnknownObjectNames) throws DataAccessException;


	List<List<RealTimeNameValuePair>> getTransactionsData(MonitoredDatabase database, DataSource dataSource) throws DataAccessException;


	/**
	 * Implementations must validate sessionId before putting it into SQL.
	 */
	void killSession(MonitoredDatabase database, DataSource dataSource, String sessionId) throws DataAccessException;


	String setTracing(MonitoredDatabase database, DataSource dataSource, String sessionId, boolean traceFlag) throws DataAccessException;


}
