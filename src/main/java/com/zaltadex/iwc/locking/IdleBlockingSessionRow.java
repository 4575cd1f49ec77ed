package com.zaltadex.iwc.locking;

import com.zaltadex.iwc.data.DataDimension;

/**
 * Class to represent a session the is blocking, but that has no
 * associated blocking rows.  This generally means it is temporarly idle.
 */
public class IdleBlockingSessionRow extends LockingSessionRow {
	/**
	 * Idle blocker ids carry a leading "-"; for example "-42" yields session id "42".
	 */
	public IdleBlockingSessionRow(String blockerId) {
		// The superclass constructor runs first, so a null blockerId throws NullPointerException
		// at the startsWith check.
		super(blockerId, null);
		if (! blockerId.startsWith("-")) {
			throw new IllegalArgumentException("Invalid blockerId [" + blockerId + "] - does not correspond to an idle blocking session");
		}
		// the session id is the blocker id without its leading "-"
		super.setDimensionId(DataDimension.SESSION, blockerId.substring(1));
	}
	@Override
	public boolean isIdleSession() { return true; }
	/**
	 * An idle blocker has no dimension data of its own, so these ids are always null.
	 */
	public String getMachineId() { return null; }
	public String getObjectId() { return null; }
	public String getProgramId() { return null; }
	public String getSqlHash() { return null; }
	public String getUserId() { return null; }
}
