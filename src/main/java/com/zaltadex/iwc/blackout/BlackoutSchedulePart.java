package com.zaltadex.iwc.blackout;

/**
 * One continuous blackout window within a week, in minutes of the week (0 = Sunday 00:00).
 * Monitoring stops at the stop minute and starts again at the start minute, so a minute is in
 * the blackout when it lies between stop and start, both included.
 */
public class BlackoutSchedulePart {

  /**
   * Nothing here keeps stop before start or within the week; both are stored as given.
   */
  private final int stop;
  private final int start;

  /**
   * @param stop the minute of the week the blackout begins (STOP_MOW)
   * @param start the minute of the week the blackout ends (START_MOW)
   */
  public BlackoutSchedulePart(int stop, int start) {
    this.stop = stop;
    this.start = start;
  }

  public int getStop() {
    return stop;
  }

  public int getStart() {
    return start;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof BlackoutSchedulePart)) {
      return false;
    }
    BlackoutSchedulePart other = (BlackoutSchedulePart) obj;
    return stop == other.stop && start == other.start;
  }

  @Override
  public int hashCode() {
    // Consistent with equals. For example, stop 60 and start 120 give 31 * 60 + 120 = 1980.
    return 31 * stop + start;
  }

  @Override
  public String toString() {
    return "BlackoutSchedulePart [stop=" + stop + ", start=" + start + "]";
  }
}
