/*
 * Holds the address set and the inclusive start and end times taken from a filter. Times are set
 * once: each setter stores a value only when none is present and reports whether it did, so the
 * first bound of each kind wins.
 */
package com.telletix.dpa.swis.dataprovider.databaseclient;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

/**
 * Filtering parameters for the query.
 */
public class DatabaseClientQueryParams {
  /**
   * Returned directly by getAddresses, so callers add to it in place; an empty set means no
   * address filter.
   */
  private final Set<String> addresses;
  private ZonedDateTime startTime;
  private ZonedDateTime endTime;

  public DatabaseClientQueryParams() {
    this.addresses = new HashSet<>();
  }

  public Set<String> getAddresses() {
    return addresses;
  }

  public ZonedDateTime getStartTime() {
    return startTime;
  }

  public boolean setStartTime(final ZonedDateTime startTime) {
    if (!hasStartTime()) {
      this.startTime = startTime;
      return true;
    }
    return false;
  }

  public boolean hasStartTime() {
    return startTime != null;
  }

  public ZonedDateTime getEndTime() {
    return endTime;
  }

  public boolean setEndTime(final ZonedDateTime endTime) {
    if (!hasEndTime()) {
      this.endTime = endTime;
      return true;
    }
    return false;
  }

  public boolean hasEndTime() {
    return endTime != null;
  }
}
