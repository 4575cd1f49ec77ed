/*
 * Routes every RealTimeDao call to the implementation registered for the monitored database's type
 * and passes the arguments on unchanged. setTargetDaos must fill the map before use. A call for a
 * type with no entry fails with IllegalArgumentException before the data source is touched.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.core.RealTimeSessionProperties;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeBlockingRawData;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.dao.DataAccessException;

/**
 * This implementation simply delegates to a specific target {@link RealTimeDao} implementation.  Essentially, each target DAO implementation
 * should handle only a specific Database Type.  This class determines which of those implementations to execute based on the particular Database type.
 */
public class RealTimeDelegatingDao implements RealTimeDao {

	/**
	 * Keyed by the DatabaseType parsed from each configuration key; only setTargetDaos writes it
	 * and only getTargetDao reads it.
	 */
	private Map<DatabaseType, RealTimeDao> targetDaoMap = new HashMap<DatabaseType, RealTimeDao>();


	/**
	 * Adds entries without clearing existing ones, so repeated calls merge. If two keys parse to
	 * the same type, whichever comes later in HashMap iteration wins. DatabaseType.fromString
	 * handles each key's conversion.
	 */
	public void setTargetDaos(Map<String, RealTimeDao> targetDaos) {

		for (Map.Entry<String, RealTimeDao> entry : targetDaos.entrySet()) {
			targetDaoMap.put(DatabaseType.fromString(entry.getKey()), entry.getValue());
		}
	}

	/**
	 * Every interface method goes through this lookup; a missing entry throws an exception naming
	 * the type instead of returning null.
	 */
	private RealTimeDao getTargetDao(DatabaseType databaseType) {
		RealTimeDao targetDao = targetDaoMap.get(databaseType);
		if (targetDao == null) {
			throw new IllegalArgumentException("No RealTimeDao implementation provided for Database Type [" + databaseType + "]");
		}
		return targetDao;
	}

	@Override
	public int getSessionCount(MonitoredDatabase database, DataSource dataSource, RealTimeSessionProperties properties) throws DataAccessException {
		// The type is read from the same MonitoredDatabase that is then passed to the target.
		return getTargetDao(database.getDatabaseType()).getSessionCount(database, dataSource, properties);
	}

	@Override
	public int getBlockedSessionCount(MonitoredDatabase database, DataSource dataSource) {
		return getTargetDao(database.getDatabaseType()).getBlockedSessionCount(database, dataSource);
	}

	@Override
	public List<List<RealTimeNameValuePair>> getSessions(MonitoredDatabase database, DataSource dataSource, RealTimeSessionProperties properties) throws DataAccessException {
		return getTargetDao(database.getDatabaseType()).getSessions(database, dataSource, properties);
	}

	@Override
	public Map<String, RealTimeBlockingRawData> getBlockingData(MonitoredDatabase database, DataSource dataSource) {
		return getTargetDao(database.getDatabaseType()).getBlockingData(database, dataSource);
	}

	@Override
	public List<List<RealTimeNameValuePair>> getLockingData(MonitoredDatabase database, DataSource dataSource, MutableBoolean hasUnknownObjectNames) throws DataAccessException {
		return getTargetDao(database.getDatabaseType()).getLockingData(database, dataSource, hasUnknownObjectNames);
	}

	@Override
	public List<List<RealTimeNameValuePair>> getTransactionsData(MonitoredDatabase database, DataSource dataSource) throws DataAccessException {
		return getTargetDao(database.getDatabaseType()).getTransactionsData(database, dataSource);
	}

	@Override
	public void killSession(MonitoredDatabase database, DataSource dataSource, String sessionId) throws DataAccessException {
		getTargetDao(database.getDatabaseType()).killSession(database, dataSource, sessionId);
	}

	@Override
	public String setTracing(MonitoredDatabase database, DataSource dataSource, String sessionId, boolean traceFlag) throws DataAccessException {
		return getTargetDao(database.getDatabaseType()).setTracing(database, dataSource, sessionId, traceFlag);
	}

}
