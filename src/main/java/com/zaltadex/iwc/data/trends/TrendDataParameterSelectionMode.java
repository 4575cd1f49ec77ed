/*
 * Names the ways trend parameters are picked, each with a stable integer id that fromInt maps back
 * to its constant.
 */
package com.zaltadex.iwc.data.trends;

public enum TrendDataParameterSelectionMode {
  TOP_PARAMETERS(0),
  RAC_EVENTS(1),
  USER_DEFINED(2);

  private final int id;

  TrendDataParameterSelectionMode(int id) {
    this.id = id;
  }

  public int toInt() {
    return id;
  }

  public int getId() {
    return id;
  }

  /**
   * Any id outside 0 to 2 throws IllegalArgumentException.
   */
  public static TrendDataParameterSelectionMode fromInt(int arg) {
    for (TrendDataParameterSelectionMode mode : TrendDataParameterSelectionMode.values()) {
      if (mode.id == arg) {
        return mode;
      }
    }

    throw new IllegalArgumentException("Invalid TrendDataParameterSelection ID [" + arg + "]");
  }
}
