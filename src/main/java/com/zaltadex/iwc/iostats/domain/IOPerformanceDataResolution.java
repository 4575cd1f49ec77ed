/*
 * Maps the three storage resolutions to numeric ids and to the prefixes of the tables holding
 * their data, and converts to them from a trend granularity or an id.
 */
package com.zaltadex.iwc.iostats.domain;

import com.zaltadex.iwc.data.trends.TrendDataGranularity;

public enum IOPerformanceDataResolution {
	MINUTE(1, "CON_IO_DETAIL_"),
	HOUR(2, "CON_IO_HOUR_"),
	DAY(3, "CON_IO_DAY_");
	
	private final int id;
	private final String dataTableNamePrefix;
	
	private IOPerformanceDataResolution(int id, String dataTableNamePrefix){
		this.id = id;
		this.dataTableNamePrefix = dataTableNamePrefix;		
	}
	
	public int getId(){
		return this.id;
	}
	
	/**
	 * Returns the data table name for the given table ID.
	 * If tableId is null, the simple table type prefix is returned
	 */
	public String getDataTableName(Integer tableId){
		// E.g. HOUR with table ID 7 gives "CON_IO_HOUR_7".
		return tableId == null ? this.dataTableNamePrefix : this.dataTableNamePrefix + tableId;
	}
	
	public static IOPerformanceDataResolution fromGranularity(TrendDataGranularity granularity){
		// A granularity without a matching constant throws IllegalArgumentException; a null one
		// makes the switch throw NullPointerException.
		switch(granularity){
			case MINUTE: 
				return MINUTE;
			case HOUR:
				return HOUR;
			case DAY:
				return DAY;
			default:
				throw new IllegalArgumentException("TrendDataGranularity [" + 
												   granularity + 
												   "] does not map to any IOPerformanceDataResolution types");
		}
	}
	
	public static IOPerformanceDataResolution fromId(int id){
		// Linear search over the constants, e.g. 2 gives HOUR; any id outside 1 to 3 throws.
		for (IOPerformanceDataResolution type : values()){
			if (type.id == id){
				return type;
			}
		}
		
		throw new IllegalArgumentException("Invalid FileDetailDataResolution ID [" + id + "]");
	}
}
