package com.zaltadex.iwc.charts.types;

/**
 * Ids are fixed numbers independent of declaration order.
 */
public enum ChartCategory
{
	DATA_DIMENSION(0),								// e.g., Top Modules, Top SQL, etc.
	METRIC(1),								// e.g., Average Execute Time per Second by Day
	FILE_DETAIL(2);
	
	private final int id;
	
	ChartCategory(int id)
	{
		this.id = id;
	}
	
	public int getId()
	{
		return id;
	}
	
}
