/*
 * A chart mail bound to one monitored database; it is always unscheduled because it uses the
 * two-argument ChartMail constructor.
 */
package com.zaltadex.iwc.mail.charts;

import com.zaltadex.iwc.database.MonitoredDatabase;

public class IOPerformanceChartMail extends ChartMail
{
	private MonitoredDatabase database;
		
	public IOPerformanceChartMail(MonitoredDatabase database, String[] recipients, boolean embeddedChartImages)
	{
		super( recipients, embeddedChartImages );

		this.database = database;
	}
	
	public MonitoredDatabase getDatabase()
	{
		return this.database;
	}
}
