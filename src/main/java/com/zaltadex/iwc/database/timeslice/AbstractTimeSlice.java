/*
 * Shared state and behaviour for time slices: subclasses fill the package-private interval, start,
 * end, midnight and record fields in their constructors, then call formatForDisplay, which builds
 * the long and short strings the getters return. The count of base slices comes from each
 * subclass's getNumberOfSummaryPolls, and equality and hashing rest on start time and interval
 * only.
 */
package com.zaltadex.iwc.database.timeslice;

import com.zaltadex.iwc.utils.DateFormatFactory;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractTimeSlice implements TimeSlice {

  TimeSliceInterval interval;
  long startTime;
  long endTime;
  long dayTime;
  String longDisplay;
  String shortDisplay;
  int numRecords;

  /**
   * How many base slices this slice stands for; getNumberOfBaseTimeSlices returns it and cannot be
   * overridden.
   */
  public abstract int getNumberOfSummaryPolls ();

  @Override
  public long getTimeAtMidnight () {

    return this.dayTime;
  } // getTimeAtMidnight

  @Override
  public long getTimeFromMidnight () {

    // Offset of the start within its day in milliseconds, e.g. a 10:10 start gives 36,600,000.
    return this.startTime - this.dayTime;
  } // getTimeFromMidnight

  @Override
  public TimeSliceInterval getInterval () {

    return interval;
  }

  @Override
  public long getStartTime () {

    return this.startTime;
  }

  @Override
  public long getEndTime () {

    return this.endTime;
  }

  public int getNumberOfRecords () {

    return this.numRecords;
  } // getNumberOfRecords

  @Override
  public boolean isIdle () {

    return this.numRecords == 0;
  } // isIdle

  @Override
  public final int getNumberOfBaseTimeSlices () {

    return this.getNumberOfSummaryPolls ();
  } // getNumberOfBaseTimeSlices

  /**
   * Reads the interval, start and end, so it must run after a subclass sets them; until then both
   * strings stay null. Slices under a minute show seconds, slices of an hour or more use the hour
   * short format, the rest the minute one.
   */
  void formatForDisplay () {

    SimpleDateFormat longTimeSliceFormat, shortTimeSliceFormat;

    if (this.getInterval ().isIntervalUnderOneMinute ()) {
      longTimeSliceFormat = DateFormatFactory.getLongTimeFormat ();
      shortTimeSliceFormat = DateFormatFactory.getShortTimeSliceSecondFormat ();
    } else {
      longTimeSliceFormat = DateFormatFactory.getLongTimeSliceFormat ();

      if (this.getInterval ().isIntervalAtLeastOneHour ()) {
        shortTimeSliceFormat = DateFormatFactory.getShortTimeSliceHourFormat ();
      } else {
        shortTimeSliceFormat = DateFormatFactory.getShortTimeSliceMinuteFormat ();
      }
    }
    final Date startDate = new Date (this.getStartTime ()),
      endDate = new Date (this.getEndTime ());

    this.longDisplay = longTimeSliceFormat.format (startDate) + " to " + longTimeSliceFormat.format (endDate);
    this.shortDisplay = shortTimeSliceFormat.format (startDate) + '-' + shortTimeSliceFormat.format (endDate);
  } // formatForDisplay

  @Override
  public String getFormattedString () {

    return this.longDisplay;
  } // getFormattedString

  @Override
  public String getShortFormattedString () {

    return this.shortDisplay;
  } // getShortFormattedString

  @Override
  public boolean equals (final Object o) {

    // Only startTime and the interval are compared, and interval uses ==, which assumes
    // TimeSliceInterval values are unique instances. A TimeSlice that is not an
    // AbstractTimeSlice is never equal, and hashCode uses the same fields.
    return (o instanceof AbstractTimeSlice) && (((AbstractTimeSlice) o).startTime == this.startTime) &&
      (((AbstractTimeSlice) o).interval == this.interval);
  } // equals

  @Override
  public int hashCode () {

    // Folds the 64-bit start time into an int by XOR of its halves, then mixes in the interval's
    // hash.
    return 31 * (int) (this.startTime ^ (this.startTime >>> 32)) +
      (this.interval == null ? 0 : this.interval.hashCode ());
  } // hashCode

} // class AbstractTimeSlice
