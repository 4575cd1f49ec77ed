/*
 * Extends MailChartData with what a chart mail can show beside a chart: the dimension filters
 * applied, SQL data and event data. All three start null until their setters run, and
 * ChartMail.getHasSQLTextToDisplay treats a null SQL entry as absent.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.data.DataDimension;

import java.util.Map;

public class ChartMailChartData extends MailChartData
{
	private Map<DataDimension, String> filters;
	private ChartMailSQLData sqlData;
	private ChartMailEventData eventData;
	
	public ChartMailChartData()
	{		
	}
	
	public Map<DataDimension, String> getFilters()
	{
		return this.filters;
	}
	
	public void setFilters( Map<DataDimension, String> filters )
	{
		this.filters = filters;
	}

	public ChartMailSQLData getSQLData()
	{
		return this.sqlData;
	}
	
	public void setSQLData( ChartMailSQLData sqlData )
	{
		this.sqlData = sqlData;
	}
	
	public ChartMailEventData getEventData()
	{
		return this.eventData;
	}
	
	public void setEventData( ChartMailEventData eventData )
	{
		this.eventData = eventData;
	}
}
