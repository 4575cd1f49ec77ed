package com.zaltadex.iwc.data.dates.dao;

import com.zaltadex.iwc.alarms.AlarmLevel;

import java.sql.Timestamp;
import java.util.EnumMap;
import java.util.Map;

/**
 * This DAO is responsible for returning counts of tuning advice items grouped by 
 * date and alarm level.
 *
 */

public interface DatesServiceDao {
  /**
   * Each map gives, per day, a count for each alarm level; times are epoch milliseconds and both
   * bounds are included.
   */
  Map<Timestamp, EnumMap<AlarmLevel, Integer>> getQueryAdviceDates(int dbId, long startTime, long endTime);

  Map<Timestamp, EnumMap<AlarmLevel, Integer>> getIndexAdviceDates(int dbId);

  Map<Timestamp, EnumMap<AlarmLevel, Integer>> getIndexRecommendationDates(int dbId);
}
