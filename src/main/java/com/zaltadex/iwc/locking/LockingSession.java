package com.zaltadex.iwc.locking;

import com.zaltadex.iwc.sqlstatement.SQLText;

/**
 * Common view of a session in a blocking relationship, whether it blocks others or waits.
 */
public interface LockingSession {
	public LockingSessionType getLockingSessionType();

	/**
	 * Return array of running sessions that this session is blocking.
	 */
	public WaitingSession[] getWaitingSessions();

	/**
	 * Return the number of entries in the array returned by
	 * getWaitingSessions.
	 */
	public int getNumberOfWaitingSessions();

	public String getSessionId();
	public String getUserId();
	public String getUserName();
	public String getMachineId();
	public String getMachineName();
	public String getProgramId();
	public String getProgramName();
	public String getSQLHash();
	public SQLText getSQLText();
	public String getObjectId();
	public String getObjectName();
	public String getWaitId();
	public String getWaitName();

	/**
	 * Time that this session has been waiting on another session.
	 */
	public float getWaitTime();
	/**
	 * Return the cumulative wait time that this blocking session has caused to
	 * waiting sessions.
	 */
	public float getWaitTimeCaused();

	/**
	 * The session this one waits on; top-level blockers are created with a null parent.
	 */
	public BlockingSession getBlockingSession();
	public boolean isBlockingSession();
	public boolean isIdleSession();
}
