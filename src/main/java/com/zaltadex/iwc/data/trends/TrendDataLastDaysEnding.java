/*
 * Chooses where a "last N days" trend range ends: on the last captured day, today, or yesterday.
 * Each choice has a stable integer id.
 */
package com.zaltadex.iwc.data.trends;

public enum TrendDataLastDaysEnding {
  LAST_DAY_CAPTURED(0),
  TODAY(            1),
  YESTERDAY(        2);

  private final int id;

  TrendDataLastDaysEnding(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public int toInt() {
    return id;
  }

  /**
   * Maps a stored id back to its constant; any id outside 0 to 2 throws.
   */
  public static TrendDataLastDaysEnding fromInt(int arg) {
    for (TrendDataLastDaysEnding dayEnding : TrendDataLastDaysEnding.values()) {
      if (dayEnding.getId() == arg) {
        return dayEnding;
      }
    }

    throw new IllegalArgumentException("Invalid ReportLastDaysEnding ID [" + arg + "]");

  }
}
