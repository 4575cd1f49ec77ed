/*
 * Keeps an in-memory cache of MinMaxDates per database id and key. The first access loads from the
 * DAO; after that callers adjust the cached object, and nothing is written back to the database.
 */
package com.zaltadex.idc.core.minmax;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinMaxDatesService {

  private static final Logger LOGGER = LoggerFactory.getLogger(MinMaxDatesService.class);

  private MinMaxDatesDao minMaxDatesDao;

  private Map<Integer, Map<MinMaxKey, MinMaxDates>> databaseMap = new ConcurrentHashMap<Integer, Map<MinMaxKey, MinMaxDates>>();

  public void setMinMaxDatesDao(MinMaxDatesDao minMaxDatesDao) {
    this.minMaxDatesDao = minMaxDatesDao;
  }

  public void updateMaxTime(Integer databaseId, MinMaxKey key, Long value) {
    MinMaxDates dates = getMinMaxDates(databaseId, key);
    Long maxTime = dates.getMaxTime();
    // Only raises the maximum. With a cached max of 100, a value of 90 leaves it at 100, while 150
    // replaces it.
    if (maxTime == null || value > maxTime) {
      dates.setMaxTime(value);
    }
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("update max {}_{}: {}", new Object[] {key, databaseId, dates.toStringDates()});
    }
  }

  /**
   * Overwrites unconditionally, so unlike updateMaxTime this can lower the maximum.
   */
  public void setMaxTime(Integer databaseId, MinMaxKey key, Long value) {
    MinMaxDates dates = getMinMaxDates(databaseId, key);
    dates.setMaxTime(value);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("set max {}_{}}: {}", new Object[] {key, databaseId, dates.toStringDates()});
    }
  }

  public void setMinTime(Integer databaseId, MinMaxKey key, Long value) {
    MinMaxDates dates = getMinMaxDates(databaseId, key);
    dates.setMinTime(value);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("set min {}_{}: {}", new Object[] {key, databaseId, dates.toStringDates()});
    }
  }


  /**
   * Returns the shared cached instance, so changes made through it are seen by every later caller
   * for the same database and key.
   */
  public MinMaxDates getMinMaxDates(Integer databaseId, MinMaxKey key) {
    Map<MinMaxKey, MinMaxDates> dbDateMap = databaseMap.get(databaseId);
    if (dbDateMap == null) {
      dbDateMap = new ConcurrentHashMap<MinMaxKey, MinMaxDates>();
      databaseMap.put(databaseId, dbDateMap);
    }
    MinMaxDates maxDates = dbDateMap.get(key);
    if (maxDates == null) {
      maxDates = minMaxDatesDao.getTableTimes(databaseId, key);
      dbDateMap.put(key, maxDates);
    }
    return maxDates;
  }
}
