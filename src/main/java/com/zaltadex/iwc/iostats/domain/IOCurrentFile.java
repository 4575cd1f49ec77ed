/*
 * Current I/O snapshot for a single file: latencies, throughputs, latency scores, the top average
 * throughputs used for scaling, and its threshold. Besides plain accessors it derives display
 * limits. Latency bar maxima come from the threshold's critical values, and throughput meter
 * maxima come from the top average throughputs. The threshold must be set before the bar maxima
 * are read.
 */
package com.zaltadex.iwc.iostats.domain;

import com.zaltadex.idc.iostats.IOStatsUtils;

import java.sql.Timestamp;
import java.text.DecimalFormat;

public class IOCurrentFile {
	/**
	 * Bar maxima sit 50% above the critical latency, so a critical reading lands two thirds of the
	 * way along the bar.
	 */
	private final static float MAX_BAR_MULTIPLIER = 1.5f;
	
	private Timestamp collectionTime;
	private Long fileId;
	private Long driveId;
	private String fileName;
	private String driveName;
	private String databaseName;
	private int readLatency;
	private int writeLatency;
	private double readThroughput;
	private double writeThroughput;
	private double readLatencyScore;
	private double writeLatencyScore;
	private double topAvgReadThroughput;
	private double topAvgWriteThroughput;
	private IOThreshold threshold;
	
	public Timestamp getCollectionTime() {
		return collectionTime;
	}
	public void setCollectionTime(Timestamp collectionTime) {
		this.collectionTime = collectionTime;
	}
	public Long getFileId() {
		return fileId;
	}
	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}
	public int getReadLatency() {
		return readLatency;
	}
	public void setReadLatency(int readLatency) {
		this.readLatency = readLatency;
	}
	public int getWriteLatency() {
		return writeLatency;
	}
	public void setWriteLatency(int writeLatency) {
		this.writeLatency = writeLatency;
	}
	public double getReadThroughput() {
		return readThroughput;
	}
	public void setReadThroughput(double readThroughput) {
		this.readThroughput = readThroughput;
	}
	/**
	 * Two-decimal text with at least one integer digit, e.g. 12.3 gives "12.30"; rounding is
	 * DecimalFormat's default half-even and the separator follows the default locale.
	 */
	public String getReadThroughputFormatted() {
		return new DecimalFormat("#0.00").format(readThroughput);
	}
	public double getWriteThroughput() {
		return writeThroughput;
	}
	public void setWriteThroughput(double writeThroughput) {
		this.writeThroughput = writeThroughput;
	}
	public String getWriteThroughputFormatted() {
		return new DecimalFormat("#0.00").format(writeThroughput);
	}
	public double getReadLatencyScore() {
		return readLatencyScore;
	}
	public void setReadLatencyScore(double readLatencyScore) {
		this.readLatencyScore = readLatencyScore;
	}
	public double getWriteLatencyScore() {
		return writeLatencyScore;
	}
	public void setWriteLatencyScore(double writeLatencyScore) {
		this.writeLatencyScore = writeLatencyScore;
	}
	/**
	 * Derived from fileName through IOStatsUtils on each call; nothing is cached.
	 */
	public String getFileNameOnly() {
		return IOStatsUtils.getFileName(fileName);
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getDriveName() {
		return driveName;
	}
	public void setDriveName(String driveName) {
		this.driveName = driveName;
	}
	public Long getDriveId() {
		return driveId;
	}
	public void setDriveId(Long driveId) {
		this.driveId = driveId;
	}
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}
	public double getTopAvgReadThroughput() {
		return topAvgReadThroughput;
	}
	public void setTopAvgReadThroughput(double topAvgReadThroughput) {
		this.topAvgReadThroughput = topAvgReadThroughput;
	}
	public double getTopAvgWriteThroughput() {
		return topAvgWriteThroughput;
	}
	public void setTopAvgWriteThroughput(double topAvgWriteThroughput) {
		this.topAvgWriteThroughput = topAvgWriteThroughput;
	}
	public void setThreshold(IOThreshold threshold) {
		this.threshold = threshold;
	}
	public IOThreshold getThreshold() {
		return threshold;
	}
	/**
	 * Multiplies the read critical value by 1.5 and rounds half up, e.g. 20 gives 30 and 15 gives
	 * 23 (22.5 rounded); throws NullPointerException when no threshold is set.
	 */
	public int getMaxReadBarValue() {
		return Math.round(threshold.getReadCritical() * MAX_BAR_MULTIPLIER);
	}
	public int getMaxWriteBarValue() {
		return Math.round(threshold.getWriteCritical() * MAX_BAR_MULTIPLIER);
	}
	public long getMaxReadMeterValue() {
		return getMaxMeterValue(readThroughput,topAvgReadThroughput);
	}
	public long getMaxWriteMeterValue() {
		return getMaxMeterValue(writeThroughput,topAvgWriteThroughput);
	}
	/**
	 * A file with zero throughput gets a scale of 1. Otherwise the scale is the top average
	 * divided by 0.8, rounded, and never below 1, e.g. a top average of 40 gives 50 and 0.3 gives
	 * 1 because 0.375 rounds to 0. The file's own non-zero throughput has no other effect on the
	 * result.
	 */
	private long getMaxMeterValue(double throughput, double topAvgThroughput) {
		return throughput == 0 ? 1 : Math.max(Math.round(topAvgThroughput / .8),1);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName())
			.append(" [collectionTime=")
			.append(collectionTime)
			.append(", fileId=")
			.append(fileId)
			.append(", driveId=")
			.append(driveId)
			.append(", fileName=")
			.append(fileName)
			.append(" [")
			.append(getFileNameOnly())
			.append("]")
			.append(", driveName=")
			.append(driveName)
			.append(", databaseName=")
			.append(databaseName)
			.append(", readLatency=")
			.append(readLatency)
			.append(", writeLatency=")
			.append(writeLatency)
			.append(", readThroughput=")
			.append(readThroughput)
			.append(", writeThroughput=")
			.append(writeThroughput)
			.append(", readLatencyScore=")
			.append(readLatencyScore)
			.append(", writeLatencyScore=")
			.append(writeLatencyScore)
			.append(", topAvgReadThroughput=")
			.append(topAvgReadThroughput)
			.append(", topAvgWriteThroughput=")
			.append(topAvgWriteThroughput)
			.append(", threshold=")
			.append(threshold)
			.append("]");
		
		return builder.toString();
	}
}
