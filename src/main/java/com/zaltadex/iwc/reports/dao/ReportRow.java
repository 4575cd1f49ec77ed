package com.zaltadex.iwc.reports.dao;

/**
 * A saved report as stored in CONR: its id, name, description, chart type, the database it is
 * for and its properties XML.
 */
public class ReportRow
{
	private String id;
	private String name;
	private String description;
	/**
	 * A plain int, so an unset chart type reads as 0.
	 */
	private int chartTypeId;
	/**
	 * Integer rather than int, so a report not bound to one database is null instead of 0.
	 */
	private Integer databaseId;
	/**
	 * Kept as raw XML text; it is not parsed here.
	 */
	private String propertiesXML;

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * The id of the report's TrendChart type.
	 */
	public int getChartTypeId()
	{
		return chartTypeId;
	}

	public void setChartTypeId(int chartTypeId)
	{
		this.chartTypeId = chartTypeId;
	}

	/**
	 * May be null for a report not bound to one database.
	 */
	public Integer getDatabaseId()
	{
		return databaseId;
	}

	public void setDatabaseId(Integer databaseId)
	{
		this.databaseId = databaseId;
	}

	public String getPropertiesXML()
	{
		return propertiesXML;
	}

	public void setPropertiesXML(String propertiesXML)
	{
		this.propertiesXML = propertiesXML;
	}
}
