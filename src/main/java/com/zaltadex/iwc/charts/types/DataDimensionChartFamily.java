package com.zaltadex.iwc.charts.types;

public enum DataDimensionChartFamily
{
	DETAIL(0),		// multiple data dimensions (e.g., top modules for each slice)
	TREND(1),		// single data dimension summed at day level (e.g., all module wait time)
	IO(2);			// designed for IO, but with multiple dimensions (e.g., all object wait time split by file)
	
	private final int id;
	
	DataDimensionChartFamily(int id)
	{
		this.id = id;
	}
	
	/**
	 * Returns null for any value other than 0, 1 or 2, so callers must handle an unknown id.
	 */
	public static DataDimensionChartFamily fromInt(int value)
	{
		switch (value)
		{
			case 0:
				return DETAIL;
			case 1:
				return TREND;
			case 2:
				return IO;
			default:
				return null;
		}
	}
	
	public int getId()
	{
		return id;
	}
	
	/**
	 * Same value as getId.
	 */
	public int toInt()
	{
		return id;
	}
}
