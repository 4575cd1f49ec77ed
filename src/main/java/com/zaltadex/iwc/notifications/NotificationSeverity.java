/*
 * Severity levels whose int values drive sorting, so HIGH (1) comes first.
 */
package com.zaltadex.iwc.notifications;

public enum NotificationSeverity {
  HIGH(1), MEDIUM(2), LOW(3);

  private final int intValue;

  NotificationSeverity(int intValue) {
    this.intValue = intValue;
  }

  int getIntValue() {
    return intValue;
  }
}
