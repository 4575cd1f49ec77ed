/*
 * Queue of scheduled fire times passed from producers to consumers.
 */
package com.zaltadex.iwc.reports.schedule;

import java.util.Calendar;

public interface SchedulerQueue {

    public void addScheduleTime(Calendar time);

    public Calendar getScheduleTime();

    public int getSize();

}
