/*
 * Declares monitor schedule operations per repository and database: listing, adding and checking
 * for an existing schedule, each filtered by BlackoutType.
 */
package com.zaltadex.iwc.services.monitorSchedule;

import com.zaltadex.iwc.blackout.BlackoutType;
import com.zaltadex.iwc.database.monitoring.MonitorBlackoutSchedule;
import com.zaltadex.iwc.repository.Repository;

public interface MonitorScheduleService {
	public MonitorBlackoutSchedule[] getMonitorSchedules(Repository repo, int databaseId ,BlackoutType type);

	public void addMonitorSchedule(Repository repo, MonitorBlackoutSchedule schedule ,BlackoutType type);

	/**
	 * Deletion takes no BlackoutType; the schedule is picked by database ID and its long id.
	 */
	public void deleteMonitorSchedule(Repository repo, int databaseId, long id);

	public boolean isExistingMonitorSchedule(Repository repo, MonitorBlackoutSchedule newSchedule,BlackoutType type);
}
