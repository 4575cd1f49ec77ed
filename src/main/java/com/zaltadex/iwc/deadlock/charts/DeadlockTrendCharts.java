/*
 * Carries the inputs and output of a deadlock trend chart: the monitored database and a date range
 * fixed at construction, plus a count chart result that stays null until the setter fills it.
 */
package com.zaltadex.iwc.deadlock.charts;

import com.zaltadex.iwc.charts.DataDimensionChartResult;
import com.zaltadex.iwc.database.MonitoredDatabase;

public class DeadlockTrendCharts {

	private MonitoredDatabase database;
	/**
	 * The empty two-element array is replaced by whatever array the constructor receives.
	 */
	private long[] dateRange = new long[2];
	private DataDimensionChartResult deadlockCountChartResult;

	public DeadlockTrendCharts(MonitoredDatabase database, long[] dateRange) {
		this.database = database;
		this.dateRange = dateRange;
	}

	public MonitoredDatabase getDatabase() {
		return database;
	}

	public long[] getDateRange() {
		return dateRange;
	}

	public DataDimensionChartResult getDeadlockCountChartResult() {
		return deadlockCountChartResult;
	}

	public void setDeadlockCountChartResult(DataDimensionChartResult deadlockCountChartResult) {
		this.deadlockCountChartResult = deadlockCountChartResult;
	}

}
