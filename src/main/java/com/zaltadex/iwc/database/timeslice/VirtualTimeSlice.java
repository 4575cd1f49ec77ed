/*
 * A slice with no polls behind it, covering one interval from the given start; it holds only a
 * flag saying whether monitoring occurred.
 */
package com.zaltadex.iwc.database.timeslice;

public class VirtualTimeSlice extends AbstractTimeSlice {

  private boolean monitoringOccurred;

  public VirtualTimeSlice (final TimeSliceInterval interval, final long startTime, final long dayTime,
                           final boolean monitoringOccurred) {

    this.interval = interval;
    this.monitoringOccurred = monitoringOccurred;
    this.startTime = startTime;
    this.endTime = startTime + interval.getIntervalInMillis ();
    this.dayTime = dayTime;
    this.formatForDisplay ();
  } // (TimeSliceInterval, long, long, boolean)

  public boolean getMonitoringOccurred () {

    return this.monitoringOccurred;
  } // getMonitoringOccurred

  public int getNumberOfSummaryPolls () {

    return 0;
  } // getNumberOfSummaryPolls

  /**
   * Never idle, unlike the base rule that treats zero records as idle, even though its record
   * count stays zero.
   */
  public boolean isIdle () {

    return false;
  } // isIdle

}
