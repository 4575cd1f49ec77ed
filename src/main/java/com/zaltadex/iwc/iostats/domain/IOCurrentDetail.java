/*
 * Mutable holder for one file's current read and write latency and throughput, its threshold, and
 * its read and write latency time series, filled through setters and add methods and read back by
 * getters.
 */
package com.zaltadex.iwc.iostats.domain;

import com.zaltadex.iwc.charts.data.TimeSeriesDataPoint;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class IOCurrentDetail {
	private String fileName;
	private String databaseName;
	private int readLatency;
	private int writeLatency;
	private double readThroughput;
	private double writeThroughput;
	private IOThreshold threshold;
	/**
	 * Both series start empty and grow only through the add methods, in call order, with no
	 * sorting or duplicate check; the getters return these same lists, so changes made through
	 * them show up here.
	 */
	private List<TimeSeriesDataPoint> readLatencyDataPoints = new ArrayList<TimeSeriesDataPoint>();
	private List<TimeSeriesDataPoint> writeLatencyDataPoints = new ArrayList<TimeSeriesDataPoint>();
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getDatabaseName() {
		return databaseName;
	}
	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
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
	/**
	 * Formats with at least one integer digit and exactly two decimals, using DecimalFormat's
	 * default half-even rounding and the default locale's separator, e.g. 3.14159 gives "3.14" and
	 * 0.5 gives "0.50"; a new formatter is built on each call.
	 */
	public String getReadThroughputFormatted() {
		return new DecimalFormat("#0.00").format(readThroughput);
	}
	public void setReadThroughput(double readThroughput) {
		this.readThroughput = readThroughput;
	}
	public double getWriteThroughput() {
		return writeThroughput;
	}
	/**
	 * Same two-decimal formatting as the read value.
	 */
	public String getWriteThroughputFormatted() {
		return new DecimalFormat("#0.00").format(writeThroughput);
	}
	public void setWriteThroughput(double writeThroughput) {
		this.writeThroughput = writeThroughput;
	}	
	public IOThreshold getThreshold() {
		return threshold;
	}
	public void setThreshold(IOThreshold threshold) {
		this.threshold = threshold;
	}
	public List<TimeSeriesDataPoint> getReadLatencyDataPoints() {
		return readLatencyDataPoints;
	}
	public void addReadLatencyDataPoint(TimeSeriesDataPoint timeSeriesDataPoint) {
		this.readLatencyDataPoints.add(timeSeriesDataPoint);
	}
	public List<TimeSeriesDataPoint> getWriteLatencyDataPoints() {
		return writeLatencyDataPoints;
	}
	public void addWriteLatencyDataPoint(TimeSeriesDataPoint timeSeriesDataPoint) {
		this.writeLatencyDataPoints.add(timeSeriesDataPoint);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName())
			.append(" [fileName=")
			.append(fileName)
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
			.append(", threshold=")
			.append(threshold)
			.append(", readLatencyDataPoints=")
			.append(readLatencyDataPoints)
			.append(", writeLatencyDataPoints=")
			.append(writeLatencyDataPoints)
			.append("]");
		
		return builder.toString();
	}
}
