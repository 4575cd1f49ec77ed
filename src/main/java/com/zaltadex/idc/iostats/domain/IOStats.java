package com.zaltadex.idc.iostats.domain;

import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.ignite.common.utils.StringUtils;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statistics about a file I/O operation.
 *
 */
public abstract class IOStats {
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());

	/**
	 * Read once when the class loads from a system property, defaulting to 10; a non-numeric value
	 * makes loading the class fail.
	 */
	private static int spikeMultiplier;

	private Long fileId;
	private ZonedDateTime collectionTime;
	private Timestamp collectionMinute;
	private double readLatencyScore;
	private double writeLatencyScore;
	private IOStats previousIOStats;
	private boolean hasQueryGap;
	
	// Latency and throughput values, checked for spikes in setPreviousIOStats
	protected double readLatency = -1;
	protected double writeLatency = -1;
	protected double readThroughput = -1;
	protected double writeThroughput = -1;
	
	static {
		String multStr = System.getProperty("com.zaltadex.idc.monitor.iostats.spike.multiplier");
		if (StringUtils.hasText(multStr)) {
			spikeMultiplier = Integer.parseInt(multStr);
		}
		else {
			spikeMultiplier = 10;  // default spike multiplier
		}
	}
	
	public abstract double getReadThroughput();
	public abstract double getWriteThroughput();
	public abstract double getReadLatency();
	// getReadLatencyForScore() Assures that score won't skyrocket due to large latency value due to the time delta between conjoining query results
	public double getReadLatencyForScore() {
		// Caps latency at the time elapsed since the previous sample; with no previous sample the
		// gap is 0, so the value used for scoring is at most 0.
		return Math.min(getCollectionTimeGapMilliseconds(), getReadLatency());
	}
	public abstract double getWriteLatency();
	// getWriteLatencyForScore() Assures that score won't skyrocket due to large latency value due to the time delta between conjoining query results 
	public double getWriteLatencyForScore() {
		return Math.min(getCollectionTimeGapMilliseconds(), getWriteLatency());
	}
	public abstract String getKey();
	public abstract String getKeyToString();
	public abstract boolean hasNegativeValues();
	public abstract boolean looksLikeRollover();

	/**
	 * @return the fileId
	 */
	public Long getFileId() {
		return fileId;
	}
	/**
	 * @param fileId the fileId to set
	 */
	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}
	/**
	 * @return the collectionTime
	 */
	public ZonedDateTime getCollectionTime() {
		return collectionTime;
	}
	/**
	 * @param collectionTime the collectionTime to set
	 */
	public void setCollectionTime(ZonedDateTime collectionTime) {
		this.collectionTime = collectionTime;
	}	
	/**
	 * @param collectionMinute the collection minute to set
	 */
	public void setCollectionMinute(Timestamp collectionMinute) {
		this.collectionMinute = collectionMinute;
	}

	/**
	 * @return the collection minute
	 */
	public Timestamp getCollectionMinute() {
		return this.collectionMinute;
	}

	/**
	 * @return the collection time gap, in seconds, with the previous IOStats. If there is no previous IOStats, 0 is returned. 
	 */
	public double getCollectionTimeGapSeconds() {
		return getCollectionTimeGapMilliseconds() / 1000.0;
	}
	
	/**
	 * @return the collection time gap, in milliseconds, with the previous IOStats. If there is no previous IOStats, 0 is returned. 
	 */
	public double getCollectionTimeGapMilliseconds() {
		double milliseconds = 0;
		if (previousIOStats != null) {
			ZonedDateTime previousCollectionTime = previousIOStats.getCollectionTime();
			if ((previousCollectionTime != null) && (collectionTime != null)) {
				milliseconds = ChronoUnit.MILLIS.between(previousCollectionTime, this.collectionTime);
			}
		}
		return milliseconds;
	}
	
	/**
	 * @return the previousIOStats
	 */
	public IOStats getPreviousIOStats() {
		return previousIOStats;
	}
	/**
	 * @param previousIOStats the previousIOStats to set
	 */
	public void setPreviousIOStats(IOStats previousIOStats) {
		// Setting the previous stat also runs the spike check, since the limit depends on the gap
		// to it.
		this.previousIOStats = previousIOStats;
		
		spikeCheck();
	}
	/**
	 * @return the readLatencyScore
	 */
	public double getReadLatencyScore() {
		return readLatencyScore;
	}
	/**
	 * @param readLatencyScore the readLatencyScore to set
	 */
	public void setReadLatencyScore(double readLatencyScore) {
		this.readLatencyScore = readLatencyScore;
	}
	/**
	 * @return the writeLatencyScore
	 */
	public double getWriteLatencyScore() {
		return writeLatencyScore;
	}
	/**
	 * @param writeLatencyScore the writeLatencyScore to set
	 */
	public void setWriteLatencyScore(double writeLatencyScore) {
		this.writeLatencyScore = writeLatencyScore;
	}
	
	/**
	 * Clears any links, references, or other objects that may cause memory bloat while object not in use.
	 */
	public void clear() {
		previousIOStats = null;
	}
	
	private void spikeCheck() {
		// Called only for their effect of filling the readLatency and writeLatency fields before
		// they are compared.
		getReadLatency();
		getWriteLatency();
		// For example, a 60,000 ms gap with the multiplier 10 gives a limit of 600,000.
		long spikeLimit = (long)(getCollectionTimeGapMilliseconds() * spikeMultiplier);
		if (readLatency > spikeLimit) {
			// clear drops the previous link, so any later gap computed for this stat is 0.
			clear();
			logger.warn("Read Latency Spike [latency: {} is more than the spike limit: {}] at {}, discarding stat. [{}]", readLatency, spikeLimit, DateTimeUtils.zdtToString(getCollectionTime()), this);
			readLatency = 0;
		}
		if (writeLatency > spikeLimit) {
			clear();
			logger.warn("Write Latency Spike [latency: {} is more than the spike limit: {}] at {}, discarding stat. [{}]", writeLatency, spikeLimit, DateTimeUtils.zdtToString(getCollectionTime()), this);
			writeLatency = 0;
		}
	}

	/**
	 * Checks whether the change from the previous to the current value is
	 * larger than 2^62 - 1, which looks like a counter rollover.
	 * 
	 * @param prev previous value
	 * @param current current value
	 * @return true if the difference looks like a rollover
	 */
	protected boolean looksLikeRolloverLong(Long prev, Long current) {
		// The value is 2^62 - 1; a difference that large is taken as a counter wrap rather than
		// real growth.
		if (current - prev > 4611686018427387903L) return true;
		return false;
	}
	
	public boolean hasQueryGap() {
		return hasQueryGap;
	}
	public void setHasQueryGap(boolean hasQueryGap) {
		this.hasQueryGap = hasQueryGap;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getSimpleName()).append(" [");
		sb.append("fileId=").append(getFileId());
		sb.append(", collectionTime=").append(DateTimeUtils.zdtToString(collectionTime));
		// Throws NullPointerException when the collection minute has not been set.
		sb.append(", collectionMinute=").append(collectionMinute.toString());
		sb.append(", readLatencyScore=").append(readLatencyScore);
		sb.append(", writeLatencyScore=").append(writeLatencyScore);
		sb.append(", hasQueryGap=").append(hasQueryGap);
		
		return sb.toString();
	}
}
