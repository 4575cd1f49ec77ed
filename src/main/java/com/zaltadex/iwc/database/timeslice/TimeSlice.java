/*
 * Read-only view of a time window: interval, millisecond start, end and midnight, idle state,
 * base-slice count and display text.
 */
package com.zaltadex.iwc.database.timeslice;

public interface TimeSlice {

  TimeSliceInterval getInterval ();

  long getTimeFromMidnight ();

  long getTimeAtMidnight ();

  long getStartTime ();

  long getEndTime ();

  boolean isIdle ();

  int getNumberOfBaseTimeSlices ();

  String getFormattedString ();

  String getShortFormattedString ();

} // interface TimeSlice
