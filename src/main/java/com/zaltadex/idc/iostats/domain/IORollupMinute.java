/*
 * Collects the raw IO samples for one file and one collection minute and reduces them to the
 * values stored per minute: latency and throughput at a fixed percentile, and summed latency
 * scores. Callers add samples through the add methods and then read results through the getters,
 * which the batch insert uses to bind one row. clear releases the accumulators and ends the
 * object's use.
 */
package com.zaltadex.idc.iostats.domain;

import com.zaltadex.iwc.analysis.utils.DataSetStatisticsLite;

import java.sql.Timestamp;

/**
 * Container of IO Stats rolled-up for the same minute. Calculates percentile
 * given a percentile.
 * 
 *
 */
public class IORollupMinute {
	private long fileId;
	/**
	 * Set at construction and used by all four percentile getters.
	 */
	private double percentile;
	private Timestamp collectionTime;
	/**
	 * Each metric has its own accumulator, so sample counts may differ between metrics.
	 */
	private DataSetStatisticsLite readLatency = new DataSetStatisticsLite();
	private DataSetStatisticsLite writeLatency = new DataSetStatisticsLite();
	private DataSetStatisticsLite readThroughput = new DataSetStatisticsLite();
	private DataSetStatisticsLite writeThroughput = new DataSetStatisticsLite();
	private DataSetStatisticsLite readLatencyScore = new DataSetStatisticsLite();
	private DataSetStatisticsLite writeLatencyScore = new DataSetStatisticsLite();
	
	public IORollupMinute(long fileId, Timestamp collectionTime, double rollupPercentile) {
		this.fileId = fileId;
		this.collectionTime = collectionTime;
		this.percentile = rollupPercentile;
	}

	public long getFileId() {
		return fileId;
	}

	public void addReadLatency(double readLatency) {
		this.readLatency.addValue(readLatency);
	}

	public int getReadLatencyPercentile() {
		// The percentile is rounded to the nearest whole number for an int column; for example,
		// 12.5 becomes 13.
		return (int)Math.round(this.readLatency.getPercentileExcel(percentile));
	}
	
	public void addWriteLatency(double writeLatency) {
		this.writeLatency.addValue(writeLatency);
	}

	public int getWriteLatencyPercentile() {
		return (int)Math.round(this.writeLatency.getPercentileExcel(percentile));
	}

	public void addReadThroughput(double readThroughput) {
		this.readThroughput.addValue(readThroughput);
	}

	public double getReadThroughputPercentile() {
		// Throughput keeps its fraction, unlike latency.
		return this.readThroughput.getPercentileExcel(percentile);
	}

	public void addWriteThroughput(double writeThroughput) {
		this.writeThroughput.addValue(writeThroughput);
	}

	public double getWriteThroughputPercentile() {
		return this.writeThroughput.getPercentileExcel(percentile);
	}

	public void addReadLatencyScore(double readLatencyScore) {
		this.readLatencyScore.addValue(readLatencyScore);
	}

	public int getReadLatencyScoreSum() {
		// Scores are added up rather than reduced to a percentile; for example, 1.4 and 2.3 sum to
		// 3.7, which is stored as 4.
		return (int)Math.round(this.readLatencyScore.getSum());
	}
	
	public void addWriteLatencyScore(double writeLatencyScore) {
		this.writeLatencyScore.addValue(writeLatencyScore);
	}

	public int getWriteLatencyScoreSum() {
		return (int)Math.round(this.writeLatencyScore.getSum());
	}

	public Timestamp getCollectionTime() {
		return collectionTime;
	}

	/**
	 * Afterwards the accumulators and collectionTime are null, so any add, getter or toString call
	 * fails. Call this only when done with the object.
	 */
	public void clear() {
		this.collectionTime = null;
		this.readLatency.clear();
		this.writeLatency.clear();
		this.readThroughput.clear();
		this.writeThroughput.clear();
		this.readLatencyScore.clear();
		this.writeLatencyScore.clear();
		
		// Dropping the references lets the accumulators be garbage collected even while this
		// object is still held.
		this.readLatency = null;
		this.writeLatency = null;
		this.readThroughput = null;
		this.writeThroughput = null;
		this.readLatencyScore = null;
		this.writeLatencyScore = null;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		// Each percentile or sum is followed by its raw values from arrayAsString.
		sb.append(" [confId: ").append(fileId)
            .append(", collectionMinute: ").append(this.collectionTime.toString())
            .append(", percentile: ").append(this.percentile)
            .append(", Read Latency: ").append(getReadLatencyPercentile()).append(" ").append(readLatency.arrayAsString())
            .append(", Write Latency: ").append(getWriteLatencyPercentile()).append(" ").append(writeLatency.arrayAsString())
            .append(", Read Throughput: ").append(getReadThroughputPercentile()).append(" ").append(readThroughput.arrayAsString())
            .append(", Write Throughput: ").append(getWriteThroughputPercentile()).append(" ").append(writeThroughput.arrayAsString())
            .append(", Read Latency Score: ").append(getReadLatencyScoreSum()).append(" ").append(readLatencyScore.arrayAsString())
            .append(", Write Latency Score: ").append(getWriteLatencyScoreSum()).append(" ").append(writeLatencyScore.arrayAsString())
            .append("]");
		return sb.toString();
	}
}
