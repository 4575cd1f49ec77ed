/*
 * Immutable value holding, for one time range, how many sessions blocked others and their total
 * blocking time, and how many sessions were blocked and their total blocked time. All six values
 * are set once in the constructor and only read afterwards; toString lists all of them.
 */
package com.zaltadex.iwc.locking;

public class BlockingOverview {
	private final long startTime;
	private final long endTime;
	private final int blockingSessions;
	private final long blockingTime;
	private final int blockedSessions;
	private final long blockedTime;

	public BlockingOverview(long startTime, long endTime, int blockingSessions, long blockingTime,
			int blockedSessions, long blockedTime) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.blockingSessions = blockingSessions;
		this.blockingTime = blockingTime;
		this.blockedSessions = blockedSessions;
		this.blockedTime = blockedTime;
	}
	
	/**
	 * Returns startTime exactly as given to the constructor; both Date-named getters return the
	 * raw long, not a Date.
	 */
	public long getStartDate() {
		return startTime;
	}
	
	public long getEndDate() {
		return endTime;
	}
	
	public int getBlockingSessions() {
		return blockingSessions;
	}
	
	public long getBlockingTime() {
		return blockingTime;
	}

	public int getBlockedSessions() {
		return blockedSessions;
	}

	public long getBlockedTime() {
		return blockedTime;
	}

	@Override
	public String toString() {
		return "BlockingOverview [startTime=" + startTime + ", endTime=" + endTime + ", blockingSessions="
				+ blockingSessions + ", blockingTime=" + blockingTime + ", blockedSessions=" + blockedSessions
				+ ", blockedTime=" + blockedTime + "]";
	}
}
