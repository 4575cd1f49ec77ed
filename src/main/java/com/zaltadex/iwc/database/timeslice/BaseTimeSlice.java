/*
 * A ten-minute slice built from one poll: the poll time marks the slice's end, and the start, hour
 * and midnight are derived with a calendar in the default time zone.
 */
package com.zaltadex.iwc.database.timeslice;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BaseTimeSlice extends AbstractTimeSlice {

  private long sampleTime;
  private long hourTime;
  private int startMinute, endMinute;

  public BaseTimeSlice (final long pollTime, final int numberOfRecords, final int monitoringSeconds,
                        final int consumedSeconds) {

    this.sampleTime = pollTime;
    this.interval = TimeSliceInterval.TEN_MINUTES;
    this.numRecords = numberOfRecords;

    // figure out all the time data
    final Calendar calendar = new GregorianCalendar ();
    calendar.setTimeInMillis (pollTime);
    calendar.set (Calendar.MILLISECOND, 0);
    // A poll time at second 59 is rounded up to the next minute.
    if (calendar.get (Calendar.SECOND) == 59) {
      calendar.add (Calendar.SECOND, 1);
    } // if
    this.endTime = calendar.getTimeInMillis ();
    this.endMinute = calendar.get (Calendar.MINUTE);
    // End minute 20 gives start minute 10; end minute 0 wraps to 50 of the prior hour.
    this.startMinute = this.endMinute == 0 ? 50 : this.endMinute - 10;
    // E.g. 600 monitoring seconds before a 10:20:00 end give a 10:10:00 start.
    this.startTime = this.endTime - monitoringSeconds * 1000;
    // Stepping back one second puts an end exactly on the hour into the hour just finished: an end
    // of 11:00:00 gives hour 10:00, and an end at 00:00:00 gives 23:00 and the previous day's
    // midnight.
    calendar.add (Calendar.SECOND, -1);
    calendar.set (Calendar.SECOND, 0);
    calendar.set (Calendar.MINUTE, 0);
    this.hourTime = calendar.getTimeInMillis ();
    calendar.set (Calendar.HOUR_OF_DAY, 0);
    this.dayTime = calendar.getTimeInMillis ();
    this.formatForDisplay ();
  } // (long, int, int, int)

  public long getSampleTime () {

    return this.sampleTime;
  } // getSampleTime

  public int getNumberOfSummaryPolls () {

    return 1;
  } // getNumberOfSummaryPolls

  public long getTimeAtStartOfHour () {

    return this.hourTime;
  } // getTimeAtStartOfHour

  public long getTimeAtMidnight () {

    return this.dayTime;
  } // getTimeAtMidnight

  public int getStartMinuteOfHour () {

    return this.startMinute;
  } // getStartMinuteOfHour

  public int getEndMinuteOfHour () {

    return this.endMinute;
  } // getEndMinuteOfHour

} // class BaseTimeSlice
