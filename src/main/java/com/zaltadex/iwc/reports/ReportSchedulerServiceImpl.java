/*
 * Validates report schedules and stores them through a schedule DAO, and on read attaches to each
 * schedule item the report or report group it refers to, fetched from a report service. Both
 * collaborators are injected through setters and must be set before the service methods run. Every
 * call reaches them through the getters. Schedule ids are strings that must parse as a long before
 * an update, delete or read. On save, a null or empty id means the schedule is inserted, and the
 * id returned by the DAO is written back onto the schedule.
 */
package com.zaltadex.iwc.reports;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.reports.schedule.Schedule;
import com.zaltadex.iwc.reports.schedule.ScheduleItem;
import com.zaltadex.iwc.reports.schedule.dao.ReportScheduleDao;
import com.zaltadex.iwc.repository.Repository;
import com.zaltadex.iwc.services.ReportSchedulerService;
import com.zaltadex.iwc.services.ReportService;

public class ReportSchedulerServiceImpl implements ReportSchedulerService {
	private ReportScheduleDao reportScheduleDao;
	/**
	 * Used only by getReportSchedule, to resolve the reports and report groups that schedule items
	 * point to.
	 */
	private ReportService reportService;

	public ReportService getReportService() {
		return reportService;
	}
	public void setReportService(ReportService reportService) {
		this.reportService = reportService;
	}
	public ReportScheduleDao getReportScheduleDao() {
		return reportScheduleDao;
	}
	public void setReportScheduleDao(ReportScheduleDao reportScheduleDao) {
		this.reportScheduleDao = reportScheduleDao;
	}

	@Override
	public boolean isReportScheduleNameUnique(String reportScheduleName) {
		// Passes the name to the DAO as is, with no null or empty check here.
		return getReportScheduleDao().isScheduleNameUnique( reportScheduleName );
	}

	@Override
	public void saveReportSchedule(Schedule schedule) {
		// validations..
		if ( schedule == null )
			throw new IllegalArgumentException( "A null schedule can not be saved." );

		if ( schedule.getName() == null || schedule.getName().isEmpty() )
			throw new IllegalArgumentException( "The report schedule can not be null or empty" );

		if ( schedule.getItems() == null || schedule.getItems().length < 1 )
			throw new IllegalArgumentException( "The report schedule must have at least one report or report group" );

		if ( schedule.getTimes() == null || schedule.getTimes().length < 1 )
			throw new IllegalArgumentException( "The report schedule must have at least one delivery time" );

		// For example, an id of null or "" inserts a new schedule, "42" updates schedule 42, and
		// "abc" throws.
		if ( schedule.getId() == null || schedule.getId().isEmpty() ) {
			// new...
			schedule.setId( getReportScheduleDao().insertSchedule(schedule) );
		} else {
			// make sure it is a number...
			if ( !StringUtils.isLong(schedule.getId()) )
				throw new IllegalArgumentException( "ReportSchedule id [" + schedule.getId() + "] must be a number." );

			// update it
			getReportScheduleDao().updateSchedule(schedule);
		}
	}

	@Override
	public void deleteReportSchedule(String reportScheduleId) {
		// A null id is rejected here before isLong is asked about it.
		if ( reportScheduleId == null )
			throw new IllegalArgumentException( "A null id can not be deleted" );

		if ( !StringUtils.isLong(reportScheduleId) )
			throw new IllegalArgumentException( "ReportSchedule id [" + reportScheduleId + "] must be a number." );

	    getReportScheduleDao().deleteSchedule(reportScheduleId);
	}

	@Override
	public Schedule getReportSchedule(Repository repository, String reportScheduleId) {
		if ( StringUtils.isEmpty(reportScheduleId) )
			throw new IllegalArgumentException( "ReportSchedule id is empty." );

		if ( !StringUtils.isLong(reportScheduleId) )
			throw new IllegalArgumentException( "ReportSchedule id [" + reportScheduleId + "] must be a number." );

		if ( repository == null )
			throw new IllegalArgumentException( "The repository is null" );

		Schedule schedule = getReportScheduleDao().getSchedule( reportScheduleId );
		// Load the Report Group or Report for each schedule item
		ScheduleItem[] items = schedule.getItems();
		if ( items != null && items.length > 0 ) {
			ReportService reportService = getReportService();

			for ( ScheduleItem item : items ) {
				Report report;
				ReportGroup group;

				// Only items of type "R" are looked up as reports. Every other type value is
				// looked up as a report group.
				if ( item.getType().equals("R") ) {
					report = reportService.getReport(repository, item.getItemId());
					// If the report lookup returns null, the item keeps whatever report it already
					// had. The group branch below assigns its result even when it is null.
					if ( report != null )
						item.setReport( report );
				} else {
					group = reportService.getReportGroup(repository, item.getItemId() );
					item.setReportGroup( group );
				}
			}
		}
		return schedule;
	}

	@Override
	public Schedule[] getReportSchedules() {
	    // Returned as the DAO gives them. Unlike getReportSchedule, no reports or groups are
	    // attached to the items.
	    return getReportScheduleDao().getSchedules();
	}

}
