/*
 * Holds one report schedule entry: an id, a type of monthly or weekly, a day number and a time
 * string in hh:mm:AM|PM form. Values arrive through setters, and getPrettyTime turns them into
 * readable text such as "22nd at 09:30 PM". For monthly schedules the day is a day of the month,
 * with 100 meaning the last day. For weekly schedules it is a Calendar weekday constant.
 */
package com.zaltadex.iwc.reports.schedule;

import java.util.Calendar;

/**
 * The schedule may be of two forms: <br />
 * 
 * 1. Monthly (M): {day=[day of month, or 100 for the last day], time=[hh:mm:AM|PM]} <br />
 * 2. Weekly (W): {day=[1-7](Sun=1..Sat=7), time=[hh:mm:AM|PM]}
 *
 */
public class ScheduleTime {

    public static final String MONTHLY          = "M";
    public static final String WEEKLY           = "W";

    /**
     * This sentinel is used instead of a real day number, so one value covers months of any
     * length.
     */
    public static final int    LAST_DAY_OF_MONTH = 100;

    private String                   schedule_id;
    private String                   type;
    private String                   time;
    private int                      day;

    public String getSchedule_id() {
        return schedule_id;
    }

    public void setSchedule_id(String schedule_id) {
        this.schedule_id = schedule_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Joins the parts with colons. Example: "09", "30" and "PM" become "09:30:PM", the form
     * getPrettyTime expects.
     */
    public void setTime(String hh, String mm, String amPm) {
        this.time = hh + ":" + mm + ":" + amPm;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    @SuppressWarnings("boxing")
    public boolean isMonthly() {
        return MONTHLY.equals(getType());
    }

    @SuppressWarnings("boxing")
    public boolean isWeekly() {
        return WEEKLY.equals(getType());
    }

    /**
     * True only for the sentinel 100, never for an actual day such as 31.
     */
    public boolean isLastDayOfMonth() {
        return LAST_DAY_OF_MONTH == getDay();
    }

    /**
     * Builds a day phrase from the type and day, then appends the time with its last colon
     * replaced by a space. It returns null when no time is set or the day is negative. Any type
     * other than MONTHLY is formatted as weekly.
     */
    public String getPrettyTime() {
        if (this.time == null) {
            return null;
        }

        if (this.day < 0) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        if (getType().equals(MONTHLY)) {
            // Days 1, 2 and 3 and the last-day sentinel have fixed phrases. Other days get a
            // numeric suffix.
            switch (getDay()) {
                case 1:
                    sb.append("1st at ");
                    break;
                case 2:
                    sb.append("2nd at ");
                    break;
                case 3:
                    sb.append("3rd at ");
                    break;
                case ScheduleTime.LAST_DAY_OF_MONTH:
                    sb.append("Last day of month at ");
                    break;
                default:
                    int dayOfMonth = getDay();
                    sb.append(dayOfMonth);
                    // 21st, 22nd, 23rd, 31st; the teens take "th"
                    if (dayOfMonth % 10 == 1 && dayOfMonth % 100 != 11) {
                        sb.append("st at ");
                    }
                    else if (dayOfMonth % 10 == 2 && dayOfMonth % 100 != 12) {
                        sb.append("nd at ");
                    }
                    else if (dayOfMonth % 10 == 3 && dayOfMonth % 100 != 13) {
                        sb.append("rd at ");
                    }
                    else {
                        sb.append("th at ");
                    }
                    break;
            }
        }
        else {
            // Cases match the Calendar weekday constants, Sunday 1 to Saturday 7. A day outside
            // that range adds no day phrase, and the result starts with the time.
            switch (getDay()) {
                case Calendar.SUNDAY:
                    sb.append("Sunday at ");
                    break;
                case Calendar.MONDAY:
                    sb.append("Monday at ");
                    break;
                case Calendar.TUESDAY:
                    sb.append("Tuesday at ");
                    break;
                case Calendar.WEDNESDAY:
                    sb.append("Wednesday at ");
                    break;
                case Calendar.THURSDAY:
                    sb.append("Thursday at ");
                    break;
                case Calendar.FRIDAY:
                    sb.append("Friday at ");
                    break;
                case Calendar.SATURDAY:
                    sb.append("Saturday at ");
                    break;
            }
        }

        String t = getTime();
        // The time must contain a colon. Only the last colon is replaced, so "09:30:PM" becomes
        // "09:30 PM".
        int lastColonIndex = t.lastIndexOf(":");
        sb.append(t.substring(0, lastColonIndex));
        sb.append(" ");
        sb.append(t.substring(lastColonIndex + 1));

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ScheduleTime [schedule_id=");
        builder.append(schedule_id);
        builder.append(", type=");
        builder.append(type);
        builder.append(", time=");
        builder.append(time);
        builder.append(", day=");
        builder.append(day);
        builder.append("]");
        return builder.toString();
    }

}
