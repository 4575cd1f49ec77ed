/*
 * A slice of any interval that sums the slices appended to it; its end is start plus the interval
 * length and both counts start at zero.
 */
package com.zaltadex.iwc.database.timeslice;

public class AggregateTimeSlice extends AbstractTimeSlice {

  private int baseCount;

  public AggregateTimeSlice (final TimeSliceInterval interval, final long startTime, final long dayTime) {

    this.interval = interval;
    this.startTime = startTime;
    this.endTime = startTime + interval.getIntervalInMillis ();
    this.dayTime = dayTime;
    this.formatForDisplay ();
  } // (interval, startTime, dayTime)

  public int getNumberOfSummaryPolls () {

    return this.baseCount;
  } // getNumberOfSummaryPolls

  public void appendTimeSlice (final AbstractTimeSlice timeSlice) {

    // E.g. appending base slices with 3 and 5 records gives 2 polls and 8 records.
    this.baseCount += timeSlice.getNumberOfSummaryPolls ();
    this.numRecords += timeSlice.getNumberOfRecords ();
  } // appendTimeSlice

} // class AggregateTimeSlice
