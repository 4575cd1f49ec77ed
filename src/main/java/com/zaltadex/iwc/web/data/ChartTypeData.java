package com.zaltadex.iwc.web.data;

/**
 * An entry of the chart type list of a chart tab: the chart type id and its label.
 */
public class ChartTypeData
{
	private final int id;
	private final String label;

	/**
	 * Both values are final with no setters, so an entry never changes once built.
	 */
	public ChartTypeData(int id, String label)
	{
		this.id = id;
		this.label = label;
	}

	public int getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}
}
