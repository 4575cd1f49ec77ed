package com.zaltadex.iwc.blackout;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.Assert;

/**
 * This stores the "database off line" schedules.
 *
 */
public class BlackoutSchedule implements Comparable<BlackoutSchedule> {

  private static final int MINUTES_IN_HOUR = 60;
  private static final int MINUTES_IN_DAY = MINUTES_IN_HOUR * 24;
  private static final int MIN_MINUTE_OF_WEEK = 0;
  private static final int MAX_MINUTE_OF_WEEK = MINUTES_IN_DAY * 7;

  /**
   * MessageFormat is not thread-safe, so each thread gets its own instance. Minute-of-week values
   * map day 0 and day 7 both to Sunday.
   */
  private static final ThreadLocal<MessageFormat> formatterHolder = new ThreadLocal<>() {
    @Override
    protected synchronized MessageFormat initialValue() {
      return new MessageFormat(
          "{0,choice,0#Sunday|1#Monday|2#Tuesday|3#Wednesday|4#Thursday|5#Friday|6#Saturday|7#Sunday} "
              + "at {1,number,00}:{2,number,00}");
    }
  };

  private long scheduleId;

  private List<BlackoutSchedulePart> parts = new ArrayList<>();

  public BlackoutSchedule(int start, int stop) {
    // A window that wraps past the end of the week becomes two parts: start to the end of the
    // week, then 0 to stop. Example: start 9000 and stop 100 give [9000,10080] and [0,100].
    if (start > stop) { // This is a split schedule
      addPart(start, MAX_MINUTE_OF_WEEK);
      addPart(MIN_MINUTE_OF_WEEK, stop);
    } else {
      addPart(start, stop);
    }
  }

  public BlackoutSchedule(long scheduleId) {
    this.scheduleId = scheduleId;
  }

  /**
   * Gets the schedule this blackout represents.
   *
   * @return the schedule Id.
   */
  public long getScheduleId() {
    return scheduleId;
  }

  /**
   * Sets the schedule this blackout represents.
   *
   * @param scheduleId the schedule this blackout represents.
   */
  public void setScheduleId(long scheduleId) {
    this.scheduleId = scheduleId;
  }

  public BlackoutSchedulePart[] getParts() {
    return parts.toArray(new BlackoutSchedulePart[parts.size()]);
  }

  public void addPart(int start, int stop) {
    parts.add(new BlackoutSchedulePart(start, stop));
  }

  /**
   * For a split schedule, the stop comes from the first part. For a single part, start and stop
   * come from the same part. Calling this on a schedule with no parts fails the assertion.
   */
  public int getStop() {
    Assert.notEmpty(parts);
    return parts.get(0).getStop();
  }

  /**
   * For a split schedule, the start comes from the last part, which is the one beginning at minute
   * 0.
   */
  public int getStart() {
    Assert.notEmpty(parts);
    return parts.get(parts.size() - 1).getStart();
  }

  public String getStopString() {
    return getDateString(getStop());
  }

  public String getStartString() {
    return getDateString(getStart());
  }

  private String getDateString(int minuteOfWeek) {
    return getFormatter().format(fromMinuteOfWeek(minuteOfWeek));
  }

  private static MessageFormat getFormatter() {
    return formatterHolder.get();
  }

  protected static int toMinuteOfWeek(int day, int hour, int minute) {
    return day * MINUTES_IN_DAY + hour * MINUTES_IN_HOUR + minute;
  }

  public static Integer[] fromMinuteOfWeek(int minuteOfWeek) {
    var retval = new Integer[3]; // [day,hour,minute]
    // Example: 1575 gives day 1, hour 2, minute 15. 10080 gives day 7, which the format prints as
    // Sunday.
    var minutesOfDay = minuteOfWeek % MINUTES_IN_DAY; // minutes elapsed within the day

    var minutesOfDays =
        minuteOfWeek - minutesOfDay; // remove minutes within the day to get only minutes of whole days

    var minutesOfHour = minutesOfDay % MINUTES_IN_HOUR;

    var minuteOfHours = minutesOfDay - minutesOfHour; // remove minutes to get only minutes of whole hours

    retval[0] = minutesOfDays / MINUTES_IN_DAY;
    retval[1] = minuteOfHours / MINUTES_IN_HOUR;
    retval[2] = minutesOfHour;

    return retval;
  }

  /*
   * Orders schedules by their stop minute.
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  @Override
  public int compareTo(BlackoutSchedule schedule) {
    // Equal stops compare as 0 even when the starts differ, so this ordering can disagree with
    // equals.
    if (this == schedule) {
      return 0;
    }
    if (getStop() > schedule.getStop()) {
      return 1;
    }
    if (getStop() < schedule.getStop()) {
      return -1;
    }
    return 0;
  }
}
