package com.zaltadex.idc.iostats.domain;

import com.zaltadex.ignite.common.utils.StringUtils;

import java.time.ZonedDateTime;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Caches the IOStats collected for a file, keyed by collection time.
 * 
 * This class also keeps the ID of the last polled file, the number of
 * consecutive troubled read and write polls, and whether the collection is
 * currently blacklisted.
 */
public class IOStatsCollection extends ConcurrentSkipListMap<ZonedDateTime,
		IOStats> {
	private static final long serialVersionUID = -2982354718173361648L;

	/** pulled from system property "com.zaltadex.idc.iostats.blacklist.timeout" */
	private static long blacklistTimeout;

	/** {@code getBlacklisted() == NOT_ON_BLACKLIST} */
	public static final short NOT_ON_BLACKLIST = 0;
	/** {@code getBlacklisted() == REMOVED_FROM_BLACKLIST} */
	public static final short REMOVED_FROM_BLACKLIST = 1;
	/** {@code getBlacklisted() == ON_BLACKLIST} */
	public static final short ON_BLACKLIST = 2;

	private Long lastFileId = null;

	private int troubleCounterRead = 0;

	private int troubleCounterWrite = 0;

	private ZonedDateTime lastCollection = ZonedDateTime.now();

	private long blacklistTime = 0L;

	static {
		String property = System.getProperty(
				"com.zaltadex.idc.iostats.blacklist.timeout");
		if (StringUtils.hasText(property) && StringUtils.isLong(property)) {
			// The property is read in seconds and stored in milliseconds, so a value of 30 gives a
			// 30000 ms blacklist.
			blacklistTimeout = Long.parseLong(property) * 1000L;
		} else {
			blacklistTimeout = 5L * 60L * 1000L; // default 5 minutes
		}
	}

	/**
	 * Returns the ID of the last polled file.
	 */
	public Long getLastConfId() {
		return lastFileId;
	}

	/**
	 * Sets the ID of the last polled file.
	 */
	public void setLastFileId(Long lastFileId) {
		this.lastFileId = lastFileId;
	}

	public void setLastPollTime(ZonedDateTime lastx, long maxAge) {
		// Stale trouble counts are dropped only when the previous collection is older than maxAge,
		// so checking happens before lastCollection is overwritten below.
		if (troubleCounterRead > 0 && lastCollection.toInstant()
				.toEpochMilli() < System.currentTimeMillis() - maxAge) {
			resetTroubleCountRead();
		}
		if (troubleCounterWrite > 0 && lastCollection.toInstant()
				.toEpochMilli() < System.currentTimeMillis() - maxAge) {
			resetTroubleCountWrite();
		}
		this.lastCollection = lastx;
	}

	public ZonedDateTime getLastCollectionTime() {
		return lastCollection;
	}

	public void incrementTroubleCountRead() {
		troubleCounterRead++;
	}

	public void incrementTroubleCountWrite() {
		troubleCounterWrite++;
	}

	public void resetTroubleCountRead() {
		troubleCounterRead = 0;
	}

	public void resetTroubleCountWrite() {
		troubleCounterWrite = 0;
	}

	public int getConsecutiveReadPolls() {
		return troubleCounterRead;
	}

	public int getConsecutiveWritePolls() {
		return troubleCounterWrite;
	}

	/**
	 * Used to check if the fileId that is passed in is the same as the last
	 * polled file.
	 * 
	 * @param fileId
	 * 
	 * @return true if {@code lastFileId} is null; otherwise {@code true} if
	 * {@code fileId} equals {@code lastFileId}
	 */
	public boolean sameFile(Long fileId) {
		// A null lastFileId counts as a match, so the first poll is never treated as a file
		// change.
		return lastFileId == null ? true : lastFileId.equals(fileId);
	}

	/**
	 * Clears each contained stat, then clears {@code this} collection.
	 */
	@Override
	public void clear() {
		// Each stat is cleared before the map is emptied, because values() no longer reaches them
		// afterwards.
		for (IOStats stat : values()) {
			stat.clear();
		}
		super.clear();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(getClass().getSimpleName()).
		append(" [map=" + this.size()).
		append(", consecutiveReadPolls=").append(troubleCounterRead).
		append(", consecutiveWritePolls=").append(troubleCounterWrite).
		append(", lastFileId=").append(lastFileId).
		append("]");
		return s.toString();
	}

	public void blacklist() {
		this.blacklistTime = System.currentTimeMillis();
	}

	public short getBlacklisted() {
		// Zero means never blacklisted or already released; blacklist() always stores a nonzero
		// current time.
		if (blacklistTime == 0L) {
			return NOT_ON_BLACKLIST;
		}
		// Expiry is checked lazily here and resets blacklistTime, so only the first call after the
		// timeout returns REMOVED_FROM_BLACKLIST and later calls return NOT_ON_BLACKLIST.
		if (System.currentTimeMillis() - blacklistTime > blacklistTimeout) {
			blacklistTime = 0;
			return REMOVED_FROM_BLACKLIST;
		}
		return ON_BLACKLIST;
	}

	public long getBlacklistExpire() {
		// Only meaningful while blacklisted; with blacklistTime at zero this returns just the
		// timeout length.
		return this.blacklistTime + blacklistTimeout;
	}

}
