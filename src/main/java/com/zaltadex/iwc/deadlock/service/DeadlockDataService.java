package com.zaltadex.iwc.deadlock.service;

import com.zaltadex.iwc.charts.ChartSize;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.deadlock.DeadlockList;
import com.zaltadex.iwc.deadlock.DeadlockWrapper;
import com.zaltadex.iwc.deadlock.charts.DeadlockTrendCharts;
import com.zaltadex.iwc.deadlock.mail.DeadlockMailProperties;
import com.zaltadex.iwc.repository.Repository;

/**
 * Data service for retrieving Deadlock data.
 */
public interface DeadlockDataService {

	/**
	 * Get details of all Deadlocks between the given start and end times.
	 * 
	 * @param database
	 * @param startTime
	 * @param endTime
	 */
	DeadlockList getDeadlockList(MonitoredDatabase database,
			long startTime, long endTime);

	/**
	 * Get Deadlock trend charts.
	 * 
	 * @param database
	 * @param startTime
	 * @param endTime
	 * @param title
	 * @param chartSize
	 */
	DeadlockTrendCharts getDeadlockTrendCharts(
			MonitoredDatabase database, long startTime, long endTime, String title,
			ChartSize chartSize);

	/**
	 * Get Deadlock detail charts.
	 * 
	 * @param repository
	 * @param database
	 * @param startTime
	 * @param endTime
	 * @param customTimeRange
	 * @param timeRangeInSeconds
	 * @param intervalInSeconds
	 * @param breadcrumbTrail
	 * @param chartSize
	 */
	DeadlockTrendCharts getDeadlockDetailCharts(Repository repository, MonitoredDatabase database,
			long startTime, long endTime, String customTimeRange, String timeRangeInSeconds, String intervalInSeconds, String breadcrumbTrail,
			ChartSize chartSize);

	/**
	 * The deadlock id is passed through to the DAO together with the database id to look up a
	 * single deadlock.
	 */
	DeadlockWrapper getDeadlock(Integer databaseId, String deadlockId);

	/**
	 * Builds a mail message from the given properties and hands it to the mail service.
	 */
	void mailDeadlock(DeadlockMailProperties deadlockMailProperties);

}
