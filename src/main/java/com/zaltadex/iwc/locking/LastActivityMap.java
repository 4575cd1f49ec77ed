package com.zaltadex.iwc.locking;

/**
 * A data map that communicates the last time that the session was active, along with the corresponding
 * record vdsi.
 */
public class LastActivityMap {
	/**
	 * -1 means no activity was found; callers test for this value.
	 */
	private long lastActiveTime = -1;
	private String vdsi;

	public String getVdsi() {
		return vdsi;
	}

	public void setVdsi(String vdsi) {
		this.vdsi = vdsi;
	}

	public long getLastActiveTime() {
		return lastActiveTime;
	}

	public void setLastActiveTime(long lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}
}
