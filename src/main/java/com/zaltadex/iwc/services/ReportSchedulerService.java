package com.zaltadex.iwc.services;

import com.zaltadex.iwc.reports.schedule.Schedule;
import com.zaltadex.iwc.repository.Repository;

/**
 * Report schedules are looked up, deleted and checked for uniqueness by name. The name therefore
 * acts as the key for a schedule.
 */
public interface ReportSchedulerService extends RepositoryAccessingService {

  /**
   * <p>
   * Returns a schedule based on the passed in reportScheduleName.
   * </p>
   *
   * @param repositoryAccess repository acccess definition
   * @param reportScheduleName of the schedule to return
   *
   * @return a report schedule object
   */
  Schedule getReportSchedule(Repository repositoryAccess, String reportScheduleName);

  /**
   * <p>
   * Gets all of the schedules currently in the database.
   * </p>
   *
   * @return an array of the schedules currently in the database
   */
  Schedule[] getReportSchedules();

  /**
   * <p>
   * Save a schedule to the repository.
   * </p>
   *
   * @param schedule desired schedule to update or add
   */
  void saveReportSchedule(Schedule schedule);

  /**
   * <p>
   * Deletes a schedule based on the passed in schedule name.
   * </p>
   *
   * @param scheduleName desired schedule to delete based on the name
   */
  void deleteReportSchedule(String scheduleName);

  /**
   * <p>
   * Returns <code>true</code> if the schedule name does not already exist in the database.
   * </p>
   *
   * @param scheduleName name to check if unique
   *
   * @return <code>true</code> if the schedule name does not already exist in the database
   */
  boolean isReportScheduleNameUnique(String scheduleName);
}
