package com.zaltadex.iwc.database.monitoring;

import com.zaltadex.iwc.blackout.BlackoutSchedule;

/**
 * Blackout schedule tied to one monitor by its database id; the stop/start minute-of-week values
 * and the parts are held by the base class.
 */
public class MonitorBlackoutSchedule extends BlackoutSchedule {

    private int databaseId;

    /**
     * Constructs a blackout schedule for a monitor with 1 or more parts.
     * 
     * @param databaseId the monitor (database) id.
     * @param stopDay the day of the start of the blackout.
     * @param stopHour the hour of the start of the blackout.
     * @param stopMinute the minute of the start of the blackout.
     * @param startDay the day of the end of the blackout.
     * @param startHour the hour of the end of the blackout.
     * @param startMinute the minute of the end of the blackout.
     */
    public MonitorBlackoutSchedule(int databaseId, int stopDay, int stopHour, int stopMinute,
            int startDay, int startHour, int startMinute) {
        // Each day/hour/minute triple is folded into one minute-of-week value before reaching the
        // two-value constructor.
        this(databaseId, toMinuteOfWeek(stopDay, stopHour, stopMinute), toMinuteOfWeek(startDay, startHour, startMinute));
    }

    /**
     * Constructs a blackout schedule for a monitor with 1 or more parts.
     * 
     * @param databaseId the monitor (database) id.
     * @param stop the minute of the start of the blackout.
     * @param start the minute of the end of the blackout.
     */
    public MonitorBlackoutSchedule(int databaseId, int stop, int start) {
        // Stop is the minute the blackout begins and start the minute it ends, because monitoring
        // stops and later starts again.
        super(stop, start);
        this.databaseId = databaseId;
    }

    /**
     * Constructs a blackout schedule for a monitor without any parts.
     * 
     * @param scheduleId the blackout schedule id.
     * @param databaseId the monitor (database) id.
     */
    public MonitorBlackoutSchedule(long scheduleId, int databaseId) {
        // Starts with no parts; parts are added afterwards, as the schedule extractor does row by
        // row.
        super(scheduleId);
        this.databaseId = databaseId;
    }

    public int getDatabaseId() {
        return this.databaseId;
    }

    public void setDatabaseId(int databaseId) {
        this.databaseId = databaseId;
    }

}
