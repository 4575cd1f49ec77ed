package com.zaltadex.iwc.data;

/**
 * Enumeration that defines the data value types that can be used for a DataDimensionDataRequest.
 * 
 * The WAIT_TIME enumeration value causes the system to query wait time data.
 * 
 * The IO_PERFORMANCE enumeration value causes the system to query IO-related information.
 * 
 * The DEADLOCK_COUNTS enumeration value causes the system to query deadlock data.
 */
public enum DataValueType 
{
	WAIT_TIME(true),
	METRIC(false),
	IO_PERFORMANCE(false),
	DEADLOCK_COUNTS(false),
	ANOMALY_DAILY(false),
	ANOMALY_HOURLY(false),
	SQL_STATISTIC(true);
	
	/**
	 * WAIT_TIME and SQL_STATISTIC are the only types marked cacheable.
	 */
	private final boolean supportsCaching;
	
	private DataValueType(boolean supportsCaching)
	{
		this.supportsCaching = supportsCaching;
	}
	
	/**
	 * Property used by dataset cache to determine if Data Value Type should be cached.
	 */
	public boolean supportsCaching() { return supportsCaching; }
}
