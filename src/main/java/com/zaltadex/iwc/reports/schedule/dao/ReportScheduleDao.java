package com.zaltadex.iwc.reports.schedule.dao;

import com.zaltadex.iwc.core.dao.RepositoryAccessingDao;
import com.zaltadex.iwc.reports.schedule.Schedule;
import com.zaltadex.iwc.reports.schedule.ScheduleItem;
import com.zaltadex.iwc.reports.schedule.ScheduleTime;

import java.util.Calendar;

/**
 * Data access for report schedules and their child rows: times, contacts and items, all keyed by
 * the schedule id.
 */
public interface ReportScheduleDao extends RepositoryAccessingDao {

    public Schedule getSchedule(String scheduleId);    
    public void deleteSchedule(String scheduleId);
    
    /**
     * Returns the id assigned to the new schedule; the id already set on the argument is not used.
     */
    public String insertSchedule(Schedule schedule);
    public void updateSchedule(Schedule schedule);
    
    public void updateScheduleLastRun(Schedule schedule, Calendar lastRun);

    // Get all schedules. Returned schedules will have an array of times associated with them.
    public Schedule[] getSchedules();
    
    // Get all the schedule times for all the active schedules
    public ScheduleTime[] getScheduleTimes();    
    // Delete all schedule times for the specified schedule
    public void deleteScheduleTimes(String scheduleId);
    // Insert a schedule time
    public void insertScheduleTime(ScheduleTime scheduleTime);    
    
    public Schedule getScheduleDetail(String scheduleId);    
    public String[] getScheduleContactIds(String scheduleId);    
    public void deleteScheduleContacts(String scheduleId);
    public void insertScheduleContact(String scheduleId, String contactId);
        
    public ScheduleItem[] getScheduleItems(String scheduleId);
    public void deleteScheduleItems(String scheduleId);
    public void insertScheduleItem(ScheduleItem scheduleItem);
    
    /**
     * True when no schedule has this exact name yet.
     */
    public boolean isScheduleNameUnique(String name);

}
