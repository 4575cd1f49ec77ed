/*
 * Holds one sample of per-file I/O counters (read and write counts, blocks read and written, read
 * and write times, block size) and derives rates from the difference to the sample returned by
 * getPreviousIOStats(). The latency and throughput getters compute lazily: a negative inherited
 * field means not yet computed, and the result is clamped to at least 0 and stored.
 * hasNegativeValues and looksLikeRollover compare each counter with the previous sample's, the
 * latter handing decreases to looksLikeRolloverLong. The key is the file ID alone.
 */
package com.zaltadex.idc.iostats.domain;

import com.zaltadex.ignite.common.utils.DateTimeUtils;

public class IOStatsOracle extends IOStats {

	private Long numOfReads;
	private Long numOfWrites;
	private Long numOfBlocksRead;
	private Long numOfBlocksWritten;
	private Long readTime;
	private Long writeTime;
	private Integer blockSize;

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

	public Long getNumOfBlocksRead() {
		return numOfBlocksRead;
	}

	public void setNumOfBlocksRead(Long numOfBlocksRead) {
		this.numOfBlocksRead = numOfBlocksRead;
	}

	public Long getNumOfBlocksWritten() {
		return numOfBlocksWritten;
	}

	public void setNumOfBlocksWritten(Long numOfBlocksWritten) {
		this.numOfBlocksWritten = numOfBlocksWritten;
	}

	public Long getReadTime() {
		return readTime;
	}

	public void setReadTime(Long readTime) {
		this.readTime = readTime;
	}

	public Long getWriteTime() {
		return writeTime;
	}

	public void setWriteTime(Long writeTime) {
		this.writeTime = writeTime;
	}

	public Integer getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(Integer blockSize) {
		this.blockSize = blockSize;
	}

	@Override
	public String getKey() {
		// The key is just the file ID as text, so file 7 gives "7".
		return new StringBuilder()
				.append(getFileId())
				.toString();
	}

	@Override
	public String getKeyToString() {
		// Shows the ID labelled and again as the key: file 7 gives "fileId=7 [7]".
		return new StringBuilder().append("fileId=").append(getFileId())
				.append(" [").append(getKey()).append("]")
				.toString();
	}

	@Override
	public boolean hasNegativeValues() {
		IOStatsOracle previous = (IOStatsOracle) getPreviousIOStats();
		if (previous != null) {
			// True as soon as any of the six counters is below the previous sample's value; with
			// no previous sample nothing is compared and the result is false.
			return (numOfReads < previous.getNumOfReads() ||
					numOfWrites < previous.getNumOfWrites() ||
					readTime < previous.getReadTime() ||
					writeTime < previous.getWriteTime() ||
					numOfBlocksRead < previous.getNumOfBlocksRead() ||
					numOfBlocksWritten < previous.getNumOfBlocksWritten());
		}
		return false;
	}

	@Override
	public boolean looksLikeRollover() {
		IOStatsOracle past = (IOStatsOracle) getPreviousIOStats();
		if (past != null) {
			// The first five counters form one else-if chain, so only the first one found below
			// its previous value goes to looksLikeRolloverLong; if that says no, the rest of the
			// chain is not tried.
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
			} else if (numOfBlocksRead < past.getNumOfBlocksRead()) {
				if (looksLikeRolloverLong(numOfBlocksRead,
						past.getNumOfBlocksRead()))
					return true;
			}
			// numOfBlocksWritten stands outside the chain, so it is checked whenever it dropped,
			// even after an earlier counter was tested and rejected.
			if (numOfBlocksWritten < past.getNumOfBlocksWritten()) {
				if (looksLikeRolloverLong(numOfBlocksWritten,
						past.getNumOfBlocksWritten()))
					return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(super.toString()).
		append(", numOfReads=").append(numOfReads).
		append(", numOfWrites=").append(numOfWrites).
		append(", numOfBlocksRead=").append(numOfBlocksRead).
		append(", numOfBlocksWritten=").append(numOfBlocksWritten).
		append(", readTime=").append(readTime).
		append(", writeTime=").append(writeTime).
		append(", blockSize=").append(blockSize).
		append("]");
		return s.toString();
	}

	@Override
	public double getReadLatency() {
		// Once this block runs the field is at least 0, so later calls return the stored value
		// without recomputing.
		if (readLatency < 0d) {
			IOStatsOracle previous = (IOStatsOracle) getPreviousIOStats();
			if (previous != null) {
				// Latency is readTime growth per new read: reads 1000 to 1100 and readTime 5000 to
				// 5600 give 600 / 100 = 6 time units per read. With no new reads it stays unset
				// and becomes 0 below.
				double numReads = numOfReads - previous.getNumOfReads();
				if (numReads > 0) {
					double readTimeDiff = readTime - previous.getReadTime();
					if (readTimeDiff >= 0) {
						readLatency = readTimeDiff / numReads;
					} else {
						// Rising reads with falling readTime discard this stat through clear() and
						// log both raw values.
						clear();
						logger.warn("Change in read time is less than 0 for "
								+ "fileId: {} at {}, discarding stat. "
								+ "[{} = {}-{}]",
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
			IOStatsOracle previous = (IOStatsOracle) getPreviousIOStats();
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
								+ "fileId: {} at {}, discarding stat. "
								+ "[{} = {}-{}]",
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
			IOStatsOracle previous = (IOStatsOracle) getPreviousIOStats();
			// Needs both a previous sample and a block size; without either the value is stored as
			// 0.
			if (previous != null && blockSize != null) {
				double readPostThisIO = numOfBlocksRead
						- previous.getNumOfBlocksRead();
				double gapSeconds = getCollectionTimeGapSeconds();
				if (gapSeconds > 0) {
					// Blocks times block size gives bytes, divided twice by 1024 for MiB, then by
					// the gap: 512 blocks of 8192 bytes over 2 s is 4 MiB / 2 = 2.0 MiB/s. A zero
					// or negative gap leaves it unset, so 0 is stored.
					readThroughput = (readPostThisIO * blockSize) / 1024.0 / 1024.0
							/ gapSeconds;
				}
			}
			// Also turns a negative result from a drop in blocks read into 0.
			if (readThroughput < 0d) {
				readThroughput = 0d;
			}
		}
		return readThroughput;
	}

	@Override
	public double getWriteThroughput() {
		if (writeThroughput < 0d) {
			IOStatsOracle previous = (IOStatsOracle) getPreviousIOStats();
			if (previous != null && blockSize != null) {
				double writePostThisIO = numOfBlocksWritten
						- previous.getNumOfBlocksWritten();
				double gapSeconds = getCollectionTimeGapSeconds();
				if (gapSeconds > 0) {
					writeThroughput = (writePostThisIO * blockSize) / 1024.0 / 1024.0
							/ gapSeconds;
				}
			}
			if (writeThroughput < 0d) {
				writeThroughput = 0d;
			}
		}
		return writeThroughput;
	}

}
