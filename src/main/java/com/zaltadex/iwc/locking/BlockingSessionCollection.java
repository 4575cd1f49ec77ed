/*
 * Holds the result of one blocking-session query: the top-level blocking sessions with the
 * database, time range, filters and the count of rows dropped. Callers either read the top-level
 * array directly or ask for every session flattened, each blocker ahead of its waiters. Name and
 * SQL-text length limits are set on each session during flattening.
 */
package com.zaltadex.iwc.locking;

import com.zaltadex.iwc.database.MonitoredDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockingSessionCollection {
	private static final Logger LOGGER = LoggerFactory.getLogger(BlockingSessionCollection.class);

	private BlockingSession[] blockingSessions;
	private long[] timeRange;
	private Map dimensionFilters;
	private MonitoredDatabase database;
	private int numberOfRowsIgnored = 0;
	
	public BlockingSessionCollection(MonitoredDatabase database, long[] timeRange, Map dimensionFilters, BlockingSession[] blockingSessions, int numberOfRowsIgnored) {
		this.database = database;
		this.timeRange = timeRange;
		this.dimensionFilters = dimensionFilters;
		this.blockingSessions = blockingSessions;
		this.numberOfRowsIgnored = numberOfRowsIgnored;
	}
	
	/**
	 * True when the query ignored at least one row, so the sessions and wait times here are
	 * incomplete.
	 */
	public boolean getDataWasTruncated() {
		return getNumberOfRowsIgnored() > 0;
	}
	
	public int getNumberOfRowsIgnored() {
		return this.numberOfRowsIgnored;
	}
	
	public MonitoredDatabase getDatabase() {
		return database;
	}

	public boolean isLockCollectionEnabledForDatabase() {
		return database.isLockCollectionEnabled();
	}

	public long[] getTimeRange() {
		return timeRange;
	}

	public Map getDimensionFilterMap() {
		return dimensionFilters;
	}

	public BlockingSession[] getBlockingSessions() {
		return blockingSessions;
	}

	/**
	 * Counts top-level blockers only, not the waiters under them.
	 */
	public int getNumberToBlockingSessions() {
		return blockingSessions.length;
	}
	
	public DisplayableLockingSession[] getAllDisplayableLockingSessions(int maximumNameLength, int maximumSqlTextLength) {
		return getAllSessionsImpl(maximumNameLength, maximumSqlTextLength);
	}
	
	/**
	 * Passes 0 for both limits and returns the same flattened list, typed as LockingSession.
	 */
	public LockingSession[] getAllSessions() {
		return getAllSessionsImpl(0, 0);
	}
	
	/**
	 * Flattens each top-level tree depth-first in pre-order: for blocker A with waiters B and C,
	 * where B has waiter D, the list is A, B, D, C.
	 */
	private DisplayableLockingSession[] getAllSessionsImpl(int maximumNameLength, int maximumSqlTextLength) {
		LOGGER.debug("Creating locking session list [blockingSessions={}]", blockingSessions.length);
		long start = System.currentTimeMillis();
		List sessions = new ArrayList();
		for (int i = 0; i < blockingSessions.length; i++) {
			// Every element, and every waiter reached below it, must be a LockingSessionImpl, or
			// the cast throws ClassCastException.
			LockingSessionImpl session = (LockingSessionImpl)blockingSessions[i];
			addLockingSessions(session, sessions, maximumNameLength, maximumSqlTextLength);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Locking session list created in {} milliseconds [sessionCount={}]", System.currentTimeMillis() - start, sessions.size());
		}
		return (DisplayableLockingSession[])sessions.toArray(new DisplayableLockingSession[sessions.size()]);
	}
	
	private void addLockingSessions(LockingSessionImpl session, List sessions, int maximumNameLength, int maximumSqlTextLength) {
		// The limits are written onto the shared session objects, so each call overwrites the
		// limits left by the previous call, including on sessions already handed out by
		// getBlockingSessions.
		session.setMaximumNameLength(maximumNameLength);
		session.setMaximumSQLTextLength(maximumSqlTextLength);
		sessions.add(session);
    	WaitingSession[] waiters = session.getWaitingSessions();
    	for (int i = 0; i < waiters.length; i++) {
    		addLockingSessions((LockingSessionImpl)waiters[i], sessions, maximumNameLength, maximumSqlTextLength);
    	}
	}
}
