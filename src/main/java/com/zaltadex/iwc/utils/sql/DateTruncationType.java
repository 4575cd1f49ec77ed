/*
 * Lists the granularities a date phrase can be truncated to, each carrying a fixed integer that
 * toInt returns.
 */
package com.zaltadex.iwc.utils.sql;

public enum DateTruncationType {
	SECOND(6),
	TEN_SECONDS(7),
	MINUTE(4),
	TEN_MINUTES(5),
	HOUR(0),
	DAY(1),
	WEEK(2),
	MONTH(3);
		
	private final int id;
	
	private DateTruncationType(int id)
	{
		this.id = id;
	}
	
	public int toInt()
	{
		return id;
	}
}
