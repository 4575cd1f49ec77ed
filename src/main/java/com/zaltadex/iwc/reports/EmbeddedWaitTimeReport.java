/*
 * A wait-time report that returns false from isCustomReport and passes its readFromCache flag on
 * to the WaitTimeReport constructor.
 */
package com.zaltadex.iwc.reports;

import com.zaltadex.iwc.charts.types.TrendChart;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.repository.Repository;

/**
 * An embedded default (not user-definable) Report
 *
 */
public class EmbeddedWaitTimeReport extends WaitTimeReport {

	public EmbeddedWaitTimeReport(Repository repository, MonitoredDatabase database, TrendChart trendChartType, boolean readFromCache) {
		super(repository, database, trendChartType, readFromCache);
	}

	/* (non-Javadoc)
	 * @see com.zaltadex.iwc.reports.Report#isCustomReport()
	 */
	@Override
	public boolean isCustomReport() {
		// CustomWaitTimeReport and MetricReport return true here.
		return false;
	}

}
