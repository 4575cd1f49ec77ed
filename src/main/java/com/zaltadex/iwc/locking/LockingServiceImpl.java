/*
 * Builds the blocking-session tree for one monitored database and time slice, and answers overview
 * and last-activity queries. getBlockingSessions takes raw blocker/waiter rows from the
 * LockingDao, or a fixed sample set when useTestData is set. It resolves their dimension ids to
 * names and SQL text through the SQL statement and search services, then folds the rows into
 * sorted LockingSessionImpl trees returned in a BlockingSessionCollection. The overview and
 * activity methods delegate to the DAO after checks; the active-time search steps back hour by
 * hour up to a limit read from the parameter service. Collaborators arrive through setters and
 * must be set before the calls that use them.
 */
package com.zaltadex.iwc.locking;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.iwc.core.AbstractRepositoryService;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.locking.dao.LockingDao;
import com.zaltadex.iwc.services.LockingService;
import com.zaltadex.iwc.services.SearchService;
import com.zaltadex.iwc.services.SqlStatementService;
import com.zaltadex.iwc.sqlstatement.SQLText;
import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LockingServiceImpl extends AbstractRepositoryService implements LockingService {

	/**
	 * Supplies locking rows, the overview and activity times; both findMostRecent methods throw
	 * IllegalStateException when it is null.
	 */
	private LockingDao lockingDao;
	private SearchService searchService;
	private SqlStatementService sqlService;
	private IgniteParameterService parameterService;

	/**
	 * When true, getBlockingSessions uses getDummyCollection and getDummyDimensionLookupMap
	 * instead of the DAO and the lookup services.
	 */
	private boolean useTestData = false;

	public void setSqlStatementService(SqlStatementService statements) {
		this.sqlService = statements;
	}

	public void setLockingDao(LockingDao lockingDao) {
		this.lockingDao = lockingDao;
	}

	public void setSearchService(SearchService service) {
		this.searchService = service;
	}

	public void setParameterService(IgniteParameterService parameterService) {
		this.parameterService = parameterService;
	}

	@Override
	public BlockingSessionCollection getBlockingSessions(MonitoredDatabase database, long startTime,
			long endTime, Map<DataDimension, String> nameFilterMap, boolean unpublishedDataOkToInclude) {
		// Db2 is rejected before any logging or query, so the caller gets
		// UnsupportedOperationException with no DAO work done.
		if (database.getDatabaseType() == DatabaseType.DB2) {
			throw new UnsupportedOperationException("Locking information is not collected for Db2 databases");
		}
		// The message is assembled only when debug is on, because it formats both bounds and walks
		// the whole filter map.
		if (logger.isDebugEnabled()) {
			SimpleDateFormat formatter = DateFormatFactory.getDateTimeFormat();
			StringBuffer buffer = new StringBuffer("Request received for blocking sessions in database [");
			buffer.append(database.getName());
			buffer.append("] for Time Slice [");
			buffer.append(formatter.format(new Date(startTime)))
				.append(" to ")
				.append(formatter.format(new Date(endTime)));
			buffer.append("]");
			if (nameFilterMap != null && !nameFilterMap.isEmpty()) {
				buffer.append(" using filters [ ");
				for (Map.Entry entry : nameFilterMap.entrySet()) {
					buffer.append(((DataDimension)entry.getKey()).getDescription());
					buffer.append("=");
					buffer.append((String)entry.getValue());
					buffer.append(" ");
				}
				buffer.append("]");
			}
			buffer.append(" - Including Unpublished Data: " + unpublishedDataOkToInclude);
			logger.debug(buffer.toString());
		}

		LockingSessionRowCollection collection = null;
		LockingSessionDimensionLookupMap dimensionMap = null;

		if (useTestData) {
			collection = getDummyCollection(database, startTime, endTime, nameFilterMap);
			dimensionMap = getDummyDimensionLookupMap(database);
		}
		else {
			logger.debug("Querying detailed data for blocker/waiter sessions");
			long start = System.currentTimeMillis();
			// The DAO applies the time slice, the name filters and the unpublished-data flag; the
			// flat row set it returns is what parseSessions folds into trees.
			collection = lockingDao.getLockingSessionRows(database, startTime, endTime, nameFilterMap, unpublishedDataOkToInclude);
			if (logger.isDebugEnabled()) {

				logger.debug("Time to query blocking data: {} milliseconds", System.currentTimeMillis() - start);
				logger.debug("Number of session rows involved in locking relationships: {}", collection.getSessionRowCount());
			}

			// Names are fetched for the id lists gathered by the row collection, so the service
			// calls are sized by the query result.
			dimensionMap = getDimensionLookupMaps(database, collection);
		}

		BlockingSession[] sessions = parseSessions(collection, dimensionMap);

		// A positive count means rows were left out for exceeding the maximum locking rows; it is
		// logged as a warning and carried into the result, where getDataWasTruncated reports it.
		int numberToIgnored = collection.getNumberOfRowsIgnored();

		if (numberToIgnored > 0) {
	        SimpleDateFormat formatter = DateFormatFactory.getDateTimeFormat();
			// The warning repeats database, slice and filters so a truncated result can be matched
			// to its request, and gives rows processed against rows ignored.
			StringBuilder builder = new StringBuilder("Not all locking sessions/wait time accounted for due to exceedance of maximum locking rows [database=");
			builder.append(database.getName());
			builder.append(", timeSlice=");
			builder.append(formatter.format(new Date(startTime))).append(" to ").append(formatter.format(new Date(endTime)));

			if (nameFilterMap != null && !nameFilterMap.isEmpty()) {
				builder.append(", filters=[");
				for (Map.Entry entry : nameFilterMap.entrySet()) {
					builder.append(((DataDimension)entry.getKey()).getDescription());
					builder.append("=");
					builder.append((String)entry.getValue());
					builder.append(" ");
				}
				builder.append("]");
			}

			builder.append(", sessionRowsProcessed=").append(collection.getSessionRowCount());
			builder.append(", sessionRowsIgnored=").append(numberToIgnored);
			builder.append("]");
			logger.warn(builder.toString());
		}

		// The time range is stored as a two-element array, start first, which
		// BlockingSessionCollection.getTimeRange hands back.
		return new BlockingSessionCollection(database,
				new long[] {startTime, endTime},
				nameFilterMap, sessions, numberToIgnored);
	}

	private LockingSessionDimensionLookupMap getDimensionLookupMaps(MonitoredDatabase database, LockingSessionRowCollection collection) {
		logger.debug("Retrieving blocker/waiter dimension names from search service");
		long start = System.currentTimeMillis();
		LockingSessionDimensionLookupMap dimensionLookupMap = new LockingSessionDimensionLookupMap();

		Map dimensionIdListMap = collection.getDimensionIdListMap();
		// SQL is taken out first because its ids are resolved to SQLText by the SQL statement
		// service, leaving only name dimensions for the search-service loop below. The returned
		// list is used without a null check, so the id-list map must hold an SQL entry.
		List sqlHashIdList = (List)dimensionIdListMap.remove(DataDimension.SQL);
		Map sqlTextMap = null;
		// An empty id list skips the service call and registers a null map for that dimension; the
		// loop below does the same for each other dimension.
		if (! sqlHashIdList.isEmpty()) {
			sqlTextMap = sqlService.getSQLTextAsMap(database, (String[])sqlHashIdList.toArray(new String[sqlHashIdList.size()]));
		}
		dimensionLookupMap.addDimensionLookupMap(DataDimension.SQL, sqlTextMap);

		Iterator it = dimensionIdListMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			DataDimension dimension = (DataDimension)entry.getKey();
			List ids = (List)entry.getValue();
			Map nameMap = null;
			if (! ids.isEmpty()) {
				nameMap = searchService.getParameterNames(database, dimension, (String[])ids.toArray(new String[ids.size()]));
			}
			dimensionLookupMap.addDimensionLookupMap(dimension, nameMap);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Time to retreive dimension names: {} milliseconds", System.currentTimeMillis() - start);
		}

		return dimensionLookupMap;
	}

  /**
   * Folds top-level rows into one LockingSessionImpl per blocker hash: the first row for a hash
   * creates the session and later rows with that hash are merged into it, so rows with hashes A,
   * B, A give two sessions, A built from two rows.
   */
  private BlockingSession[] parseSessions(LockingSessionRowCollection collection, LockingSessionDimensionLookupMap dimensionLookupMap) {
  	if (logger.isDebugEnabled()) {
  		logger.debug("Parsing and aggregating blocking sessions for session rows");
  	}
  	long start = System.currentTimeMillis();
  	Map sessions = new HashMap();
  	LockingSessionRow[] rows = collection.getTopLevelBlockingSessionRows();
  	for (int i = 0; i < rows.length; i++) {
  		LockingSessionRow row = rows[i];
  		String blockerHash = row.getBlockerHash();
  		LockingSessionImpl session = (LockingSessionImpl)sessions.get(blockerHash);
  		if (session == null) {
  			sessions.put(blockerHash, new LockingSessionImpl(null, row, dimensionLookupMap));
  		}
  		else {
  			session.addLockingSessionRow(row, dimensionLookupMap);
  		}
  	}

  	int indexCount = 0;
  	List filteredSessions = new ArrayList();
  	Iterator it = sessions.values().iterator();
  	while (it.hasNext()) {
  		LockingSessionImpl session = (LockingSessionImpl)it.next();
  		// Only sessions with at least one waiter are kept and numbered. Indices follow HashMap
  		// iteration order and are set before sorting: with three sessions, one without waiters,
  		// the two kept get 0 and 1 in whatever order the map yields them.
  		if (session.getNumberOfWaitingSessions() > 0) {
  			session.setIndex(null, indexCount++);
  			filteredSessions.add(session);
  		}
  	}
  	BlockingSession[] sortedSessions = (BlockingSession[])filteredSessions.toArray(new BlockingSession[filteredSessions.size()]);

  	Arrays.sort(sortedSessions, LockingSessionComparator.getInstance());

  	if (logger.isDebugEnabled()) {
  		logger.debug("Time to parse/aggregate blocking sessions: {} milliseconds", System.currentTimeMillis() - start);
  	}

  	return sortedSessions;
  }

  /**
   * Sample names for the test-data path: each dimension maps id "1" to one fixed value, matching
   * the id "1" that getDummyCollection sets on every sample row.
   */
  private LockingSessionDimensionLookupMap getDummyDimensionLookupMap(MonitoredDatabase database) {
    LockingSessionDimensionLookupMap dimensionLookupMap = new LockingSessionDimensionLookupMap();

  	Map sqlHashMap = new HashMap();
  	sqlHashMap.put("1", new SQLText("1", "select * from something where afield = bfield and cfield = dfield order by cfield", database.getId(), DatabaseType.ORACLE, 0, 0, 0, null, false));
  	dimensionLookupMap.addDimensionLookupMap(DataDimension.SQL, sqlHashMap);

    Map dbUserMap = new HashMap();
    dbUserMap.put("1", "bob");
    dimensionLookupMap.addDimensionLookupMap(DataDimension.DBUSER, dbUserMap);

    Map programMap = new HashMap();
    programMap.put("1", "somebigprogram");
    dimensionLookupMap.addDimensionLookupMap(DataDimension.PROGRAM, programMap);

    Map machineMap = new HashMap();
    machineMap.put("1", "somemachine");
    dimensionLookupMap.addDimensionLookupMap(DataDimension.MACHINE, machineMap);

    Map objectMap = new HashMap();
    objectMap.put("1", "some big object that is causing locking");
    dimensionLookupMap.addDimensionLookupMap(DataDimension.OBJECT, objectMap);

    Map waitMap = new HashMap();
    waitMap.put("1", "enqueue");
    dimensionLookupMap.addDimensionLookupMap(DataDimension.WAIT, waitMap);
    return dimensionLookupMap;
  }

  /**
   * Sample rows for the test-data path. Three top-level rows, sessions "1" to "3" with waits 2, 4
   * and 6, each get three children whose ids append 10 to 12 and whose wait is j times the
   * parent's, so "110" waits 10 × 2 = 20.
   */
  private LockingSessionRowCollection getDummyCollection(MonitoredDatabase database, long startTime,
  		long endTime, Map<DataDimension, String> nameFilterMap) {
  	LockingSessionRowCollection collection = new LockingSessionRowCollection(nameFilterMap, 100000);

  	for (int i = 1; i < 4; i++) {
  		String sessionId = String.valueOf(i);
  		LockingSessionRow row = new LockingSessionRow(sessionId, null);
  		row.setDimensionId(DataDimension.SESSION, sessionId);
  		row.setDimensionId(DataDimension.DBUSER, "1");
  		row.setDimensionId(DataDimension.PROGRAM, "1");
  		row.setDimensionId(DataDimension.MACHINE, "1");
  		row.setDimensionId(DataDimension.SQL, "1");
  		row.setDimensionId(DataDimension.OBJECT, "1");
  		row.setDimensionId(DataDimension.WAIT, "1");
  		row.setWaitTime(2 * i);
  		collection.addLockingSessionRow(row);

    	for (int j = 10; j < 13; j++) {
    		String wsessionId = sessionId + String.valueOf(j);
    		LockingSessionRow row1 = new LockingSessionRow(wsessionId, sessionId);
    		row1.setDimensionId(DataDimension.SESSION, wsessionId);
    		row1.setDimensionId(DataDimension.DBUSER, "1");
    		row1.setDimensionId(DataDimension.PROGRAM, "1");
    		row1.setDimensionId(DataDimension.MACHINE, "1");
    		row1.setDimensionId(DataDimension.SQL, "1");
    		row1.setDimensionId(DataDimension.OBJECT, "1");
    		row1.setDimensionId(DataDimension.WAIT, "1");
    		row1.setWaitTime(j * row.getWaitTime());
    		collection.addLockingSessionRow(row1);

    		// Each child gets three leaf rows whose ids append 20 to 22 and whose wait is k times
    		// the child's, so "11020" waits 20 × 20 = 400; their first constructor argument is
    		// null, unlike the rows above.
    		for (int k = 20; k < 23; k++) {
    			String wwsessionId = wsessionId + String.valueOf(k);
	    		LockingSessionRow row2 = new LockingSessionRow(null, wsessionId);
	    		row2.setDimensionId(DataDimension.SESSION, wwsessionId);
	    		row2.setDimensionId(DataDimension.DBUSER, "1");
	    		row2.setDimensionId(DataDimension.PROGRAM, "1");
	    		row2.setDimensionId(DataDimension.MACHINE, "1");
	    		row2.setDimensionId(DataDimension.SQL, "1");
	    		row2.setDimensionId(DataDimension.OBJECT, "1");
	    		row2.setDimensionId(DataDimension.WAIT, "1");
	    		row2.setWaitTime(k * row1.getWaitTime());
	    		collection.addLockingSessionRow(row2);

    		}
    	}
 
    	// Two more rows under each top-level session, sessions 777 and 888, with fixed waits of
    	// 10000 and 1, so every parent has one very large and one very small waiter.
    	LockingSessionRow row20 = new LockingSessionRow(null, sessionId);
    	row20.setDimensionId(DataDimension.SESSION, "777");
    	row20.setDimensionId(DataDimension.DBUSER, "1");
    	row20.setDimensionId(DataDimension.PROGRAM, "1");
    	row20.setDimensionId(DataDimension.MACHINE, "1");
    	row20.setDimensionId(DataDimension.SQL, "1");
    	row20.setDimensionId(DataDimension.OBJECT, "1");
    	row20.setDimensionId(DataDimension.WAIT, "1");
    	row20.setWaitTime(10000);
    	collection.addLockingSessionRow(row20);

    	LockingSessionRow row21 = new LockingSessionRow(null, sessionId);
    	row21.setDimensionId(DataDimension.SESSION, "888");
    	row21.setDimensionId(DataDimension.DBUSER, "1");
    	row21.setDimensionId(DataDimension.PROGRAM, "1");
    	row21.setDimensionId(DataDimension.MACHINE, "1");
    	row21.setDimensionId(DataDimension.SQL, "1");
    	row21.setDimensionId(DataDimension.OBJECT, "1");
    	row21.setDimensionId(DataDimension.WAIT, "1");
    	row21.setWaitTime(1);
    	collection.addLockingSessionRow(row21);

  	}

		// Two rows whose second constructor argument starts with "-", the form
		// IdleBlockingSessionRow requires of a blocker id; no sample row uses "-99" or "-88" as
		// its first argument.
		LockingSessionRow row = new LockingSessionRow(null, "-99");
		row.setDimensionId(DataDimension.SESSION, "999");
		row.setDimensionId(DataDimension.DBUSER, "1");
		row.setDimensionId(DataDimension.PROGRAM, "1");
		row.setDimensionId(DataDimension.MACHINE, "1");
		row.setDimensionId(DataDimension.SQL, "1");
		row.setDimensionId(DataDimension.OBJECT, "1");
		row.setDimensionId(DataDimension.WAIT, "1");
		row.setWaitTime(2);
		collection.addLockingSessionRow(row);

		LockingSessionRow row1 = new LockingSessionRow(null, "-88");
		row1.setDimensionId(DataDimension.SESSION, "1212");
		row1.setDimensionId(DataDimension.DBUSER, "1");
		row1.setDimensionId(DataDimension.PROGRAM, "1");
		row1.setDimensionId(DataDimension.MACHINE, "1");
		row1.setDimensionId(DataDimension.SQL, "1");
		row1.setDimensionId(DataDimension.OBJECT, "1");
		row1.setDimensionId(DataDimension.WAIT, "1");
		row1.setWaitTime(100000);
		collection.addLockingSessionRow(row1);

  	return collection;
  }

	@Override
	public BlockingOverview getBlockingOverview(MonitoredDatabase database, long startTime, long endTime,
			boolean unpublishedDataOkToInclude) {
		// Checks run in order: null database, then Db2, then reversed bounds; equal start and end
		// times pass.
		if (database == null)
			throw new IllegalArgumentException("Monitored database is null");
		if (database.getDatabaseType() == DatabaseType.DB2) {
			throw new UnsupportedOperationException("Blocking/waiting information is not collected for Db2");
		}
		if (startTime > endTime)
			throw new IllegalArgumentException("Start-time must be before end-time");

		return this.lockingDao.getBlockingOverview(database.getId(), startTime, endTime, unpublishedDataOkToInclude);
	}

	@Override
	public LastActivityMap findMostRecentIdleTimeForSession(MonitoredDatabase database, String sessionId, long startTime,
			long endTime) {
		if (lockingDao == null)
			throw new IllegalStateException("The Locking DAO has not been initialzed.");
		// One DAO call with the final flag true, where findMostRecentActiveTimeForSession passes
		// false; unlike that method it checks only the DAO.
		return this.lockingDao.findMostRecentActivity(database, sessionId, startTime, endTime, true);
	}

	/**
	 * Find the most recent time that a particular session was active.
	 *
	 * @param database The database to look within.
	 * @param sessionId The session Id to lookup.
	 * @param startTime The time period to start looking. Will be decremented in blocks of one hour.
	 * @param endTime The upper limit for the time period to lookup.
	 *
	 * @return The most recent time that the database session was active for.
	 */
	@Override
	public LastActivityMap findMostRecentActiveTimeForSession(MonitoredDatabase database, String sessionId, long startTime,
			long endTime) {

		if (lockingDao == null) {
			throw new IllegalStateException("The Locking DAO has not been initialzed.");
		}

		if (parameterService == null) {
			throw new IllegalStateException("The Parameter Service has not been initialized.");
		}

		// The map will be replaced by the DAO when an activity time is found within the
		// range specified by this function.
		LastActivityMap lastActiveTimeMap = null;

		// Both bounds are kept in calendars so each pass can move them back one hour;
		// currentStartTime starts equal to startTime.
		Calendar startTimeCal = new GregorianCalendar();
		startTimeCal.setTimeInMillis(startTime);
		long currentStartTime = startTimeCal.getTimeInMillis();

		Calendar endTimeCal = new GregorianCalendar();
		endTimeCal.setTimeInMillis(endTime);
		long currentEndTime = endTime;

		// The parameter gives how many one-hour windows to try. With start 10:00, end 11:00 and a
		// limit of 3, the DAO is asked about 10:00–11:00, 9:00–10:00 and 8:00–9:00, stopping at
		// the first hit; a limit of 0 or less skips the loop and returns null.
		ParameterValue parameter = parameterService.getDatabaseParameterValue(database.getId(), Parameter.IDLE_BLOCKER_ACTIVITY_SEARCH_LIMIT);
		int iterations = parameter.getInteger();
		int currentIteration = 0;

		// Continue looping until either the parameter specified number of hours is reached, or the DAO returns an
		// activity time.
		while (currentIteration < iterations) {

			lastActiveTimeMap = lockingDao.findMostRecentActivity(database, sessionId, currentStartTime, currentEndTime, false);

			// -1 marks no activity found, the same as LastActivityMap's initial lastActiveTime;
			// the DAO must return a map, since the result is used without a null check.
			if (lastActiveTimeMap.getLastActiveTime() != -1) {
				break;
			}

			// Going back one hour.
			startTimeCal.add(Calendar.HOUR, -1);
			currentStartTime = startTimeCal.getTimeInMillis();

			endTimeCal.add(Calendar.HOUR, -1);
			currentEndTime = endTimeCal.getTimeInMillis();

			currentIteration++;
		}

		// If no window finds activity, this is the last DAO result, still holding -1.
		return lastActiveTimeMap;
	}
}
