/*
 * Serves the monitored days of a database straight from the database object, and builds, caches
 * and returns its tuning advice days. Tuning days come from three DAO lookups: query advice, index
 * advice and index recommendations. Their per-date alarm-level counts are merged into one
 * TuningAdviceDay per timestamp, sorted newest first, and cached under a key made from the
 * database id and the midnight times of its first and last time slices. getMostRecentTuningDate
 * reads the first element of that list, and clearCache removes the entry for the current slice
 * range so the next call queries again.
 */
package com.zaltadex.iwc.data.dates;

import com.zaltadex.ignite.common.utils.BoundedTimeoutHashMap;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.data.dates.dao.DatesServiceDao;
import com.zaltadex.iwc.data.dates.domain.TuningAdviceDay;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.MonitoredDay;
import com.zaltadex.iwc.database.timeslice.BaseTimeSlice;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * Implementation of data dates service. 
 * This is used for accessing the most recent date of tuning from particular database.
 *
 */

public class DatesServiceImpl implements DatesService {
  /**
   * Must be set through setDatesServiceDao before any tuning-day lookup misses the cache, since it
   * is dereferenced there without a check.
   */
  private DatesServiceDao    datesServiceDao;

  /**
   * Guards the DAO queries on a cache miss. It is one lock for all databases, so misses for
   * different databases run one after another.
   */
  private final Object                              queryLock = new Object();
  // entries expire after 30 minutes, swept every 10 minutes, at most 30 entries
  private final BoundedTimeoutHashMap<String, List<TuningAdviceDay>> cache     = new BoundedTimeoutHashMap<>(1800000L,
                                                                                                             600000L,
                                                                                                             30);

  public DatesServiceImpl() {
  }

  public void setDatesServiceDao(DatesServiceDao datesServiceDao) {
    this.datesServiceDao = datesServiceDao;
  }
  
  @Override
  public MonitoredDay[] getMonitoredDays(MonitoredDatabase mdb) {
    // Returns the database object's own days; neither the cache nor the DAO is involved.
    return mdb.getMonitoredDays();
  }

  @Override
  public List<TuningAdviceDay> getTuningDays(MonitoredDatabase db) {
    return getTuningDaysTimes(db);
  }

  @Override
  public long getMostRecentTuningDate(MonitoredDatabase db) {
    // The list is sorted newest first, so element 0 holds the latest date. Its epoch milliseconds
    // are returned, or 0 when there is no advice, no slices or db is null.
    List<TuningAdviceDay> adviceDays = getTuningDaysTimes(db);
    if (!adviceDays.isEmpty()) {
      return adviceDays.get(0).getDate().getTime();
    }
    else {
      return 0;
    }
  }

  @Override
  public void clearCache(MonitoredDatabase mdb) {
    // Rebuilds the key from the current first and last slice midnights, the same way
    // getTuningDaysTimes builds it. Without both slices nothing was cached, so there is nothing to
    // remove.
    BaseTimeSlice minTS = mdb.getFirstTimeSlice();
    BaseTimeSlice maxTS = mdb.getLastTimeSlice();
    if (minTS == null || maxTS == null) {
      return;
    }
    long startTime = minTS.getTimeAtMidnight();
    long endTime = maxTS.getTimeAtMidnight();

    cache.remove(getKey(mdb, startTime, endTime));
  }

  /**
   * Returns the cached list for the database's current slice range, or builds and caches it from
   * the DAO. A null db, or a missing first or last slice, gives an empty list that is not cached.
   */
  private List<TuningAdviceDay> getTuningDaysTimes(MonitoredDatabase db) {
    List<TuningAdviceDay> cachedDays = null;
    if (db != null) {
      BaseTimeSlice minTS = db.getFirstTimeSlice();
      BaseTimeSlice maxTS = db.getLastTimeSlice();
      if (minTS == null || maxTS == null) {
        return Collections.emptyList();
      }
      long startTime = db.getFirstTimeSlice().getTimeAtMidnight();
      long endTime = db.getLastTimeSlice().getTimeAtMidnight();

      // The unlocked check lets cache hits return without waiting on queryLock.
      cachedDays = getFromCache(db, startTime, endTime);
      if (cachedDays == null) {
        synchronized(queryLock) {
          // Checked again under the lock: a thread that waited while another built the same key
          // finds the entry now and skips the three queries.
          cachedDays = getFromCache(db, startTime, endTime);
          if (cachedDays == null) {
            int dbId = db.getId();

            Map<Timestamp, TuningAdviceDay> map = new HashMap<>();

            // Query advice is fetched for the slice range, with both midnight values as the
            // bounds; the other two lookups take only the database id.
            Map<Timestamp, EnumMap<AlarmLevel, Integer>> queryAdviceDates = datesServiceDao.getQueryAdviceDates(dbId,
                                                                                                                startTime,
                                                                                                                endTime);
            // All three merges write into the same map, so a timestamp present in several results
            // ends up as one TuningAdviceDay carrying each kind of count and the most severe level
            // seen.
            mergeTuningDays(map, queryAdviceDates, (day, table) -> updateTuningDay(day,
                                                                                   table,
                                                                                   TuningAdviceDay::incrementQueryAdvices));

            Map<Timestamp, EnumMap<AlarmLevel, Integer>> indexAdviceDates = datesServiceDao.getIndexAdviceDates(dbId);
            mergeTuningDays(map, indexAdviceDates, (day, table) -> updateTuningDay(day,
                                                                                   table,
                                                                                   TuningAdviceDay::incrementIndexAdvices));

            Map<Timestamp, EnumMap<AlarmLevel, Integer>> indexRecommendationDates = datesServiceDao.getIndexRecommendationDates(dbId);
            mergeTuningDays(map, indexRecommendationDates, (day, table) -> updateTuningDay(day,
                                                                                           table,
                                                                                           TuningAdviceDay::incrementIndexRecommendations));


            // Newest date first: days at T1 < T2 < T3 come out as T3, T2, T1, which
            // getMostRecentTuningDate relies on.
            cachedDays = map.values()
                            .stream()
                            .sorted(Comparator.comparing(TuningAdviceDay::getDate)
                                              .reversed())
                            .collect(Collectors.toList());

            // The cached list is the same instance later returned to every caller for this key.
            addToCache(db, startTime, endTime, cachedDays);
          }
        }
      }
    }
    // cachedDays can still be null here only when db was null.
    if (cachedDays == null) {
      return Collections.emptyList();
    }
    else {
      return cachedDays;
    }
  }

  /**
   * For each timestamp in dayTables, takes the existing day from days or a new one, applies
   * updater and stores the result back. For example, index advice at a timestamp that already has
   * query advice updates that same object instead of replacing it.
   */
  private void mergeTuningDays(Map<Timestamp, TuningAdviceDay> days, Map<Timestamp, EnumMap<AlarmLevel, Integer>> dayTables, BiFunction<TuningAdviceDay, EnumMap<AlarmLevel, Integer>, TuningAdviceDay> updater) {
    dayTables.forEach((ts, table) -> {
      TuningAdviceDay tad;
      if (days.containsKey(ts)) {
        tad = days.get(ts);
        tad = updater.apply(tad, table);
      }
      else {
        tad = new TuningAdviceDay(ts);
        tad = updater.apply(tad, table);
      }
      days.put(ts, tad);
    });
  }

  /**
   * Raises the day's alarm level to any more severe level found in table and adds each level's
   * count through countUpdater. The return value of countUpdater is ignored, so the count takes
   * effect only by changing day itself.
   */
  private TuningAdviceDay updateTuningDay(TuningAdviceDay day, EnumMap<AlarmLevel, Integer> table, BiFunction<TuningAdviceDay, Integer, TuningAdviceDay> countUpdater) {
    table.forEach((al, num) -> {
      if (al.isMoreSevere(day.getAlarmLevel())) {
        day.setAlarmLevel(al);
      }
      countUpdater.apply(day, num);
    });
    return day;
  }

  private void addToCache(MonitoredDatabase db, long startTime, long endTime, List<TuningAdviceDay> days) {
    String key = getKey(db, startTime, endTime);
    cache.put(key, days);

  }

  private List<TuningAdviceDay> getFromCache(MonitoredDatabase db, long startTime, long endTime) {
    String key = getKey(db, startTime, endTime);
    List<TuningAdviceDay> td = cache.get(key);
    return td;
  }

  /**
   * Id 7 with midnights 1000 and 2000 gives the key "7.1000.2000". The dots keep the id and the
   * two times apart in the string.
   */
  private String getKey(MonitoredDatabase db, long startTime, long endTime) {
    String key = db.getId() + "." + startTime + "." + endTime;
    return key;
  }
}
