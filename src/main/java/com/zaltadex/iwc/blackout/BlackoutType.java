/*
 * Names the two blackout kinds, each pairing a one-letter database code with a page URL;
 * fromDatabaseValue maps a stored code back to its constant.
 */
package com.zaltadex.iwc.blackout;

public enum BlackoutType {

  MONITOR("M", "monitorSchedule.iwc"), IO("I", "ioSchedule.iwc");

  private final String dbVal;
  private final String jspUrl;

  BlackoutType(String dbVal, String jspUrl) {
    this.dbVal = dbVal;
    this.jspUrl = jspUrl;
  }

  public String getDatabaseValue() {
    return dbVal;
  }

  public String getJspUrl() {
    return jspUrl;
  }

  public static BlackoutType fromDatabaseValue(String dbValue) {
    if (MONITOR.getDatabaseValue().equals(dbValue)) {
      return MONITOR;
    } else if (IO.getDatabaseValue().equals(dbValue)) {
      return IO;
    } else {
      // Any other code, including null, yields null rather than an exception.
      return null;
    }
  }
}
