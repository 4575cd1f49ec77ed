/*
 * Extends LockingSession with string getters for presenting a session: display forms of its names,
 * SQL text and wait times, plus its index and indent.
 */
package com.zaltadex.iwc.locking;

public interface DisplayableLockingSession extends LockingSession {
	public String getUserNameForDisplay();
	public String getProgramNameForDisplay();
	public String getMachineNameForDisplay();
	public String getObjectNameForDisplay();
	public String getWaitNameForDisplay();
	public String getSQLTextForDisplay();
	public String getWaitTimeForDisplay();
	public String getWaitTimeCausedForDisplay();
	public String getIndex();
	public String getIndentForDisplay();
}
