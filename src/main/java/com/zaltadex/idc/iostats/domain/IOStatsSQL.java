/*
 * Holds one sample of per-database, per-file I/O counters (read and write counts, times and byte
 * totals) and derives rates from the difference to the sample returned by getPreviousIOStats().
 * Latency and throughput are computed lazily into inherited fields that are negative until
 * computed; latency is clamped to at least 0, throughput is stored as computed. hasNegativeValues
 * and looksLikeRollover compare each counter with the previous sample's, the latter handing
 * decreases to looksLikeRolloverLong. The key combines the database ID and the file ID, and the
 * average sizes use only this sample's totals.
 */
package com.zaltadex.idc.iostats.domain;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

public class IOStatsSQL extends IOStats {
	private Long dbId;
	private String dbName;
	private Long numOfReads;
	private Long numOfWrites;
	private Long readTime;
	private Long writeTime;
	private Long numOfBytesRead;
	private Long numOfBytesWritten;

	public Long getDbId() {
		return dbId;
	}

	public void setDbId(Long dbId) {
		this.dbId = dbId;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public Long getNumOfReads() {
		return numOfReads;
	}

	public void setNumOfReads(Long numOfReads) {
		this.numOfReads = numOfReads;
	}

	public Long getNumOfWrites() {
		return numOfWrites;
	}

	public void setNumOfWrites(Long numOfWrites) {
		this.numOfWrites = numOfWrites;
	}

	public void setReadTime(Long readTime) {
		this.readTime = readTime;
	}

	public Long getReadTime() {
		return readTime;
	}

	public void setWriteTime(Long writeTime) {
		this.writeTime = writeTime;
	}

	public Long getWriteTime() {
		return writeTime;
	}

	public Long getNumOfBytesRead() {
		return numOfBytesRead;
	}

	public void setNumOfBytesRead(Long numOfBytesRead) {
		this.numOfBytesRead = numOfBytesRead;
	}

	public Long getNumOfBytesWritten() {
		return numOfBytesWritten;
	}

	public void setNumOfBytesWritten(Long numOfBytesWritten) {
		this.numOfBytesWritten = numOfBytesWritten;
	}

	public double getAvgBlockSizeRead() {
		// Average bytes per read over the totals as sampled, not per interval: 8192000 bytes over
		// 1000 reads gives 8192.0. A null or zero read count, or null bytes, gives 0 instead of
		// dividing.
		if (numOfReads != null && numOfReads > 0 && numOfBytesRead != null) {
			return (double) numOfBytesRead / (double) numOfReads;
		}
		return 0d;
	}

	public double getAvgBlockSizeWrite() {
		// Same rule for writes, using numOfBytesWritten over numOfWrites.
		if (numOfWrites != null && numOfWrites > 0 && numOfBytesWritten != null) {
			return (double) numOfBytesWritten / (double) numOfWrites;
		}
		return 0d;
	}

	@Override
	public String getKey() {
		// Joins the database ID and file ID with a bar, so dbId 3 and file 7 give "3|7".
		return new StringBuilder()
				.append(dbId)
				.append("|")
				.append(getFileId())
				.toString();
	}

	@Override
	public String getKeyToString() {
		// dbId 3 and file 7 give "dbId=3, fileId=7 [3|7]".
		return new StringBuilder()
				.append("dbId=").append(dbId)
				.append(", fileId=").append(getFileId())
				.append(" [")
				.append(getKey())
				.append("]")
				.toString();
	}

	@Override
	public boolean hasNegativeValues() {
		IOStatsSQL previous = (IOStatsSQL) getPreviousIOStats();
		if (previous != null) {
			// True if any of the six counters fell since the previous sample; false when there is
			// no previous sample.
			return (numOfReads < previous.getNumOfReads() ||
					numOfWrites < previous.getNumOfWrites() ||
					readTime < previous.getReadTime() ||
					writeTime < previous.getWriteTime() ||
					numOfBytesRead < previous.getNumOfBytesRead() ||
					numOfBytesWritten < previous.getNumOfBytesWritten());
		}
		return false;
	}

	@Override
	public boolean looksLikeRollover() {
		IOStatsSQL past = (IOStatsSQL) getPreviousIOStats();
		if (past != null) {
			// The first five counters form one else-if chain, so only the first decreased one is
			// passed to looksLikeRolloverLong; a no there ends the chain.
			if (numOfReads < past.getNumOfReads()) {
				if (looksLikeRolloverLong(numOfReads, past.getNumOfReads()))
					return true;
			} else if (numOfWrites < past.getNumOfWrites()) {
				if (looksLikeRolloverLong(numOfWrites, past.getNumOfWrites()))
					return true;
			} else if (readTime < past.getReadTime()) {
				if (looksLikeRolloverLong(readTime, past.getReadTime()))
					return true;
			} else if (writeTime < past.getWriteTime()) {
				if (looksLikeRolloverLong(writeTime, past.getWriteTime()))
					return true;
			} else if (numOfBytesRead < past.getNumOfBytesRead()) {
				if (looksLikeRolloverLong(numOfBytesRead, past.getNumOfBytesRead()))
					return true;
			}
			// numOfBytesWritten is checked on its own whenever it dropped, whatever the chain
			// decided.
			if (numOfBytesWritten < past.getNumOfBytesWritten()) {
				if (looksLikeRolloverLong(numOfBytesWritten, past.getNumOfBytesWritten()))
					return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		// The averages printed come from this sample's totals alone, so printing never reads the
		// previous sample.
		s.append(super.toString()).
		append(", dbId=").append(dbId).
		append(", dbName=").append(dbName).
		append(", readTime=").append(readTime).
		append(", numOfReads=").append(numOfReads).
		append(", writeTime=").append(writeTime).
		append(", numOfWrites=").append(numOfWrites).
		append(", numOfBytesRead=").append(numOfBytesRead).
		append(", numOfBytesWritten=").append(numOfBytesWritten).
		append(", avgBlockSizeRead=").append(getAvgBlockSizeRead()).
		append(", avgBlockSizeWrite=").append(getAvgBlockSizeWrite()).
		append("]");
		return s.toString();
	}

	@Override
	public double getReadLatency() {
		// Once this block runs the field is at least 0, so later calls return it without
		// recomputing.
		if (readLatency < 0d) {
			IOStatsSQL previous = (IOStatsSQL) getPreviousIOStats();
			if (previous != null) {
				// Reads 200 to 250 and readTime 1000 to 1400 give 400 / 50 = 8 time units per
				// read; no new reads leaves it unset, then 0.
				double numReads = numOfReads - previous.getNumOfReads();
				if (numReads > 0) {
					double readTimeDiff = readTime - previous.getReadTime();
					if (readTimeDiff >= 0) {
						readLatency = readTimeDiff / numReads;
					} else {
						// Rising reads with falling readTime discard this stat through clear() and
						// log the dbId, file and both raw values.
						clear();
						logger.warn("Change in read time is less than 0 for "
								+ "dbId: {}, fileId: {} at {}, discarding stat. "
								+ "[{} = {}-{}]",
								dbId,
								getFileId(),
								DateTimeUtils.zdtToString(getCollectionTime()),
								readTimeDiff,
								readTime, previous.getReadTime());
					}
				}
			}
			if (readLatency < 0d) {
				readLatency = 0d;
			}
		}
		return readLatency;
	}

	@Override
	public double getWriteLatency() {
		if (writeLatency < 0d) {
			IOStatsSQL previous = (IOStatsSQL) getPreviousIOStats();
			if (previous != null) {
				// Same rule as reads: write-time growth over write-count growth, and a falling
				// write time discards the stat.
				double numWrites = numOfWrites - previous.getNumOfWrites();
				if (numWrites > 0) {
					double writeTimeDiff = writeTime - previous.getWriteTime();
					if (writeTimeDiff >= 0) {
						writeLatency = writeTimeDiff / numWrites;
					} else {
						clear();
						logger.warn("Change in write time is less than 0 for "
								+ "dbId: {}, fileId: {} at {}, discarding stat. "
								+ "[{} = {}-{}]",
								dbId,
								getFileId(),
								DateTimeUtils.zdtToString(getCollectionTime()),
								writeTimeDiff,
								writeTime, previous.getWriteTime());
					}
				}
			}
			if (writeLatency < 0d) {
				writeLatency = 0d;
			}
		}
		return writeLatency;
	}

	@Override
	public double getReadThroughput() {
		if (readThroughput < 0d) {
			// Starting at 0 means that with no previous sample 0 is stored, and since only a
			// negative field triggers computation, later calls return it without checking for a
			// previous sample again.
			double throughput = 0d;
			IOStatsSQL previous = (IOStatsSQL) getPreviousIOStats();
			if (previous != null) {
				// The difference is already in bytes, so no block size enters the formula.
				double readPostThisIO = numOfBytesRead
						- previous.getNumOfBytesRead();
				double gapSeconds = getCollectionTimeGapSeconds();
				if (gapSeconds > 0) {
					// Bytes read in the interval, in MiB
					// per second; 8192000 bytes over 4 s gives about 1.95.
					// Unlike the Oracle version, a negative result is cached as is.
					throughput = readPostThisIO / 1024.0 / 1024.0
							/ gapSeconds;
				} else {
					throughput = 0d;
				}
			}
			// A negative result, from a drop in numOfBytesRead, leaves the field below 0, so the
			// next call computes it again.
			readThroughput = throughput;
		}
		return readThroughput;
	}

	@Override
	public double getWriteThroughput() {
		if (writeThroughput < 0d) {
			double throughput = 0d;
			// Starts at 0 for the same reason as reads: no previous sample stores 0 for good.
			IOStatsSQL previous = (IOStatsSQL) getPreviousIOStats();
			if (previous != null) {
				double writePostThisIO = numOfBytesWritten
						- previous.getNumOfBytesWritten();
				double gapSeconds = getCollectionTimeGapSeconds();
				if (gapSeconds > 0) {
					// Bytes written in the interval, in MiB
					// per second; with no prior sample or a zero gap it stays 0.
					throughput = writePostThisIO / 1024.0 / 1024.0
							/ gapSeconds;
				} else {
					throughput = 0d;
				}
			}
			// A drop in numOfBytesWritten stores a negative value, which makes the next call
			// recompute it.
			writeThroughput = throughput;
		}
		return writeThroughput;
	}

}
