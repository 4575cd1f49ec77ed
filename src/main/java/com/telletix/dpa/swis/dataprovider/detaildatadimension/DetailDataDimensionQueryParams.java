/*
 * Holds the filter values collected for a detail data dimension query. Each scalar setter is
 * write-once: it stores only while the matching has-method reports no value, and it returns
 * whether it stored. As a result the first expression for a property wins and later ones are
 * refused. Presence is a null test for every field except instanceId, which uses
 * StringUtils.hasText, so a value that check rejects can still be replaced later. Machine
 * identifiers are kept in a set that is filled by callers through its getter rather than through a
 * setter.
 */
package com.telletix.dpa.swis.dataprovider.detaildatadimension;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.swis.dataprovider.utils.TimeUnit;

import java.time.ZonedDateTime;
import java.util.HashSet;
import java.util.Set;

public class DetailDataDimensionQueryParams {
  private Integer databaseId;
  private Integer dimensionId;
  private Integer topN;
  private String instanceId;
  private TimeUnit intervalUnit;
  private TimeUnit timesliceUnit;
  private ZonedDateTime startTime;
  private ZonedDateTime endTime;
  /**
   * Starts empty and is never reassigned. The getter hands out this live set, so additions made by
   * the query handler land here, and the HashSet drops repeated identifiers.
   */
  private Set<String> machineIdentifiers = new HashSet<>();

  public Integer getDatabaseId() {
    return databaseId;
  }

  /**
   * Passing null stores null and leaves hasDatabaseId false, so a later call can still set the
   * value; the other null-tested setters behave the same way.
   */
  public boolean setDatabaseId(Integer databaseId) {
    if (!hasDatabaseId()) {
      this.databaseId = databaseId;
      return true;
    }
    return false;
  }

  public boolean hasDatabaseId() {
    return databaseId != null;
  }

  public Integer getDimensionId() {
    return dimensionId;
  }

  public boolean setDimensionId(Integer dimensionId) {
    if (!hasDimensionId()) {
      this.dimensionId = dimensionId;
      return true;
    }
    return false;
  }

  public boolean hasDimensionId() {
    return dimensionId != null;
  }

  public Integer getTopN() {
    return topN;
  }

  public boolean setTopN(Integer topN) {
    if (!hasTopN()) {
      this.topN = topN;
      return true;
    }
    return false;
  }

  /**
   * Unlike the other has-methods this is a text check, not a null check.
   */
  public boolean hasInstanceId() {
    return StringUtils.hasText(instanceId);
  }

  public String getInstanceId() {
    return instanceId;
  }

  public boolean setInstanceId(String instanceId) {
    if (!hasInstanceId()) {
      this.instanceId = instanceId;
      return true;
    }
    return false;
  }

  public boolean hasTopN() {
    return topN != null;
  }

  public TimeUnit getIntervalUnit() {
    return intervalUnit;
  }

  public boolean setIntervalUnit(TimeUnit intervalUnit) {
    if (!hasIntervalUnit()) {
      this.intervalUnit = intervalUnit;
      return true;
    }
    return false;
  }

  public boolean hasIntervalUnit() {
    return intervalUnit != null;
  }

  public TimeUnit getTimesliceUnit() {
    return timesliceUnit;
  }

  public boolean setTimesliceUnit(TimeUnit timesliceUnit) {
    if (!hasTimesliceUnit()) {
      this.timesliceUnit = timesliceUnit;
      return true;
    }
    return false;
  }

  public boolean hasTimesliceUnit() {
    return timesliceUnit != null;
  }

  public ZonedDateTime getStartTime() {
    return startTime;
  }

  /**
   * Start and end are stored independently; nothing here checks that the start lies before the
   * end.
   */
  public boolean setStartTime(ZonedDateTime startTime) {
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

  public boolean setEndTime(ZonedDateTime endTime) {
    if (!hasEndTime()) {
      this.endTime = endTime;
      return true;
    }
    return false;
  }

  public boolean hasEndTime() {
    return endTime != null;
  }

  public Set<String> getMachineIdentifiers() {
    return machineIdentifiers;
  }
}
