/*
 * Holds the oldest and latest timestamps of one database's daily, hourly and ten-minute trend
 * data. Each range is a two-element array, with index 0 the oldest time and index 1 the latest.
 * Every value starts at zero, and the getters treat zero as "no data".
 */
package com.zaltadex.iwc.database;

public class TrendDataRange {
	private Integer databaseId;
	private String databaseName;
	private long[] dailyDataDateRange;
	private long[] hourlyDataDateRange;
	private long[] tenMinutesDataRange;
	
	public TrendDataRange(Integer dbId, String dbName){
		this.databaseId = dbId;
		this.databaseName = dbName;
		dailyDataDateRange = new long[2];
		hourlyDataDateRange = new long[2];
		tenMinutesDataRange = new long[2];
	}
	
	public Integer getDatabaseId(){
		return databaseId;
	}
	
	public String getDatabaseName(){
		return databaseName;
	}
	
	/**
	 * Trend data counts as present only when a latest hourly time above zero has been set; daily
	 * or ten-minute data alone does not make this true.
	 */
	public boolean getTrendDataExists(){
		return hourlyDataDateRange[1] > 0;
	}
	
	public long getLastTrendPublishTime(){
		return hourlyDataDateRange[1];
	}
	
	/**
	 * Uses the daily start when one has been set above zero and otherwise falls back to the hourly
	 * start. For example, daily 0 and hourly 1700 gives 1700.
	 */
	public long getOldestTrendPublishTime(){
		if(dailyDataDateRange[0] > 0){
			return dailyDataDateRange[0];
		}else{
			return hourlyDataDateRange[0];
		}
	}
	
	public long getOldestTenMinutesData(){
		return tenMinutesDataRange[0];
	}
	
	public void setOldestTenMinutesData(long oldDate){
		tenMinutesDataRange[0] = oldDate;
	}
	
	public long getLatestTenMinutesData(){
		return tenMinutesDataRange[1];
	}
	
	public void setLatestTenMinutesData(long latestDate){
		tenMinutesDataRange[1] = latestDate;
	}	
	
	public long getOldestHourlyData(){
		return hourlyDataDateRange[0];
	}
	
	public void setOldestHourlyData(long oldDate){
		hourlyDataDateRange[0] = oldDate;
	}
	
	public long getLatestHourlyData(){
		return hourlyDataDateRange[1];
	}
	
	public void setLatestHourlyData(long latestDate){
		hourlyDataDateRange[1] = latestDate;
	}
	
	
	public long getOldestDailyData(){
		return dailyDataDateRange[0];
	}
	
	public void setOldestDailyData(long oldDate){
		dailyDataDateRange[0] = oldDate;
	}
	
	public long getLatestDailyData(){
		return dailyDataDateRange[1];
	}
	
	public void setLatestDailyData(long latestDate){
		dailyDataDateRange[1] = latestDate;
	}
}
