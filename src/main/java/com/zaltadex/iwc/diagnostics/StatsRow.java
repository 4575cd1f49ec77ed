/*
 * One database's average row count from a statistics run, with a flag for limited statistics.
 * StatsInfo.analyze fills in the limited-row count through setLimitedStatsRows, and it stays null
 * until then.
 */
package com.zaltadex.iwc.diagnostics;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.DecimalFormat;

public class StatsRow {
	/**
	 * The pattern rounds to whole numbers with grouping, so 12345.6 becomes "12,346".
	 */
	private DecimalFormat formatter = new DecimalFormat("#,##0");

	private int dbId;
	private String dbName;
	private String dbType;
	private double avgRows;
	private boolean isLimited;
	private String limitedRows;

	public StatsRow(int dbId, String dbName, String dbType, double avgRows, boolean isLimited) {
		this.dbId = dbId;
		this.dbName = dbName;
		this.dbType = dbType;
		this.avgRows = avgRows;
		this.isLimited = isLimited;
	}

	public int getDbId() {
		return dbId;
	}

	public String getDbName() {
		return dbName;
	}

	public String getDbType() {
		return dbType;
	}

	/**
	 * The raw number and the limited flag are hidden from JSON. Only the formatted average and the
	 * limited-row string are serialized.
	 */
	@JsonIgnore
	public double getAvgRows() {
		return avgRows;
	}
	
	public String getAvgRowsStr() {
		return formatter.format(getAvgRows());
	}

	@JsonIgnore
	public boolean isLimitedStats() {
		return isLimited;
	}

	public String getLimitedStatsRows() {
		return limitedRows;
	}

	/**
	 * Stored as a string, so it serializes like the other display fields.
	 */
	public void setLimitedStatsRows(int rows) {
		this.limitedRows = String.valueOf(rows);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [dbId="+dbId+", dbName='"+dbName+"', dbType='"+dbType+"', avgRows="+avgRows+", isLimited="+isLimited+"]";
	}
}
