/*
 * A wait-time report that differs from WaitTimeReport only in returning true from isCustomReport;
 * both constructors pass their arguments unchanged to the matching superclass constructor.
 */
package com.zaltadex.iwc.reports;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * A custom user-defined Report object based on the standard Wait Time based
 * Report.
 * 
 */
public class CustomWaitTimeReport extends WaitTimeReport {
	
	public CustomWaitTimeReport(Repository repository,
			MonitoredDatabase database, TrendChart trendChartType) {
		super(repository, database, trendChartType);
	}
	
	public CustomWaitTimeReport(String id, String name, String description,
			Repository repository, MonitoredDatabase database,
			TrendChart trendChartType) {
		super(id, name, description, repository, database, trendChartType);
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#isCustomReport()
	 */
	@Override
	public boolean isCustomReport() {
		// The auto-email service builds its Top SQL and Top Waits reports with this type.
		return true;
	}

}
