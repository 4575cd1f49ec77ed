/*
 * Static helpers for the analysis code. They turn hour numbers and wait times in seconds into
 * display text, and pick the data dimensions that apply to a monitored database from its type,
 * version and flags. They also pair each SQL statistic with its ratio to a chosen denominator
 * statistic, find the span of full hours already elapsed in the day of a time, and compute an
 * interpolated percentile. No method keeps state; getFormattedHourRange builds on
 * getHourNumberAsTime, and isFullDayAnalysis builds on getTrendDataHourRange.
 */
package com.zaltadex.iwc.analysis.utils;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.DateTimeUtils;
import com.zaltadex.iwc.analysis.problem.data.sql.SQLStatisticValue;
import com.zaltadex.iwc.data.DataDimension;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.sqlstatement.SQLStatisticType;
import com.zaltadex.iwc.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalysisUtils {

   public static String getFormattedHourRange(int hour) {
      int nextHour;
      // Hour 23 wraps to 0, so 23 yields "11:00 PM-12:00 AM" and 9 yields "9:00 AM-10:00 AM"; the
      // input range is not checked.
      if (hour < 23) {
         nextHour = hour + 1;
      } else {
         nextHour = 0;
      }
      return getHourNumberAsTime(hour) + "-" + getHourNumberAsTime(nextHour);
   }
      
   public static String getFormattedWaitTime(double seconds) {
      // 300 * 60 is 18000 seconds, five hours, and 300 is five minutes: 600 seconds is shown as
      // 600 / 60 = 10 minutes, 20000 seconds as 20000 / 3600 hours, and anything under 300 stays
      // in seconds.
      if (seconds >= 300 * 60) {
         return NumberUtils.formatNumber(seconds / 3600) + " hours";
      } else if (seconds >= 300) {
         return NumberUtils.formatNumber(seconds / 60) + " minutes";
      }
      
      return NumberUtils.formatNumber(seconds) + " seconds";
   }

   /**
    * Converts a 24-hour number to a 12-hour label, e.g. 0 gives "12:00 AM", 12 gives "12:00 PM"
    * and 13 gives "1:00 PM".
    */
   public static String getHourNumberAsTime(int hourNumber) {
      if (hourNumber == 0) {
         return "12:00 AM";
      } else if (hourNumber < 12) {
         return hourNumber + ":00 AM";
      } else if (hourNumber == 12) {
         return "12:00 PM";
      } else {
         return (hourNumber - 12) + ":00 PM";
      }
   }

   /**
    * Dimensions are appended in a fixed order per database type and the array keeps that order; a
    * type matched by no branch yields an empty array.
    */
   public static DataDimension[] getDimensionsForDatabase(MonitoredDatabase database) {
      List<DataDimension> dimensions = new ArrayList<DataDimension>();
      DatabaseType databaseType = database.getDatabaseType();
      DatabaseVersion databaseVersion = database.getDatabaseVersion();
      if (databaseType == DatabaseType.ORACLE) {
         dimensions.add(DataDimension.PROGRAM);
         dimensions.add(DataDimension.DBUSER);
         dimensions.add(DataDimension.OSUSER);
         dimensions.add(DataDimension.MACHINE);
         dimensions.add(DataDimension.FILE);

         // A null version adds neither OBJECT nor PLAN; major version 9 adds only OBJECT, and 10
         // or higher adds both.
         if (databaseVersion != null && databaseVersion.getMajorVersionNumber() >= 9) {
            dimensions.add(DataDimension.OBJECT);

            if (databaseVersion.getMajorVersionNumber() >= 10) {
               dimensions.add(DataDimension.PLAN);
            }
         }
         if (database.isOracleEBusinessEnabled()) {
            dimensions.add(DataDimension.MODULE);
            dimensions.add(DataDimension.ACTION);
         }
      } else if (databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI) {
         dimensions.add(DataDimension.PROGRAM);
         dimensions.add(DataDimension.DATABASE);
         dimensions.add(DataDimension.MACHINE);
         dimensions.add(DataDimension.DBUSER);
      } else if (databaseType == DatabaseType.AZURESQLDB) {
         dimensions.add(DataDimension.PROGRAM);
         dimensions.add(DataDimension.MACHINE);
         dimensions.add(DataDimension.DBUSER);
      } else if (databaseType == DatabaseType.SYBASE) {
         dimensions.add(DataDimension.PROGRAM);
         dimensions.add(DataDimension.DATABASE);
         dimensions.add(DataDimension.MACHINE);
         dimensions.add(DataDimension.DBUSER);
         dimensions.add(DataDimension.PROCEDURE);
      } else if (databaseType == DatabaseType.DB2) {
         dimensions.add(DataDimension.PARTITION);
         dimensions.add(DataDimension.PROGRAM);
         dimensions.add(DataDimension.DBUSER);

         // the database dimension only applies when not monitoring a single database
         if (!database.isDb2MonitorSingleDatabase()) {
            dimensions.add(DataDimension.DATABASE);
         }
      } else if (databaseType == DatabaseType.MYSQL || databaseType == DatabaseType.MARIADB) {
         dimensions.add(DataDimension.DATABASE);
         dimensions.add(DataDimension.DBUSER);
         dimensions.add(DataDimension.MACHINE);
         dimensions.add(DataDimension.OBJECT);
         dimensions.add(DataDimension.FILE);
      } else if (databaseType == DatabaseType.POSTGRESQL) {
         dimensions.add(DataDimension.DATABASE);
         dimensions.add(DataDimension.DBUSER);
         dimensions.add(DataDimension.MACHINE);
         dimensions.add(DataDimension.PROGRAM);
      }

      return dimensions.toArray(new DataDimension[dimensions.size()]);
   }

   public static Map<SQLStatisticType, SQLStatisticValue> getSQLStatisticValueMap(Map<SQLStatisticType, Double> statistics) {
      return getSQLStatisticValueMap(statistics, SQLStatisticType.EXECUTIONS);
   }

   /**
    * Each statistic is divided by the denominator statistic's value. The denominator itself, or a
    * denominator that is missing, zero or negative, gets -1 as its ratio. For example
    * {EXECUTIONS=4, X=10} with the default denominator gives X a ratio of 2.5 and EXECUTIONS -1.
    */
   public static Map<SQLStatisticType, SQLStatisticValue> getSQLStatisticValueMap(Map<SQLStatisticType, Double> statistics, SQLStatisticType denominatorType) {
      Double denominator = statistics.get(denominatorType);
      double denominatorValue = 0;
      if (denominator != null) {
         denominatorValue = denominator;
      }
      Map<SQLStatisticType, SQLStatisticValue> statisticValues = new HashMap<SQLStatisticType, SQLStatisticValue>();
      for (Map.Entry<SQLStatisticType, Double> entry : statistics.entrySet()) {
         SQLStatisticType type = entry.getKey();
         // Each map value is unboxed here, so every statistic in the map needs a non-null value.
         double statisticValue = entry.getValue();
         double statisticExecutionRatio;
         if (type == denominatorType) {
            statisticExecutionRatio = -1;
         } else if (denominatorValue > 0) {
            statisticExecutionRatio = statisticValue / denominatorValue;

         } else {
            statisticExecutionRatio = -1;
         }

         SQLStatisticValue statisticObject = new SQLStatisticValue(type, statisticValue, statisticExecutionRatio);
         statisticValues.put(type, statisticObject);
      }

      return statisticValues;
   }

   /**
    * Determines the range of full hours of the day before a given time.
    * 
    * @param timeMillis The time
    * @return The hour range, or null if the time falls in the first hour of the day (no full hours yet)
    */
   public static int[] getTrendDataHourRange(long timeMillis) {
      int lastFullHourNumber = DateTimeUtils.getHourNumber(timeMillis);
      if (lastFullHourNumber > 0) {
         // An hour number of 5 gives {0, 4}, the hours 0 through 4 that have fully passed.
         return new int[] { 0, lastFullHourNumber - 1 }; // [0, lastFullHourNumber) -> 0, lastFullHour-1
      }

      // the time is in the midnight hour, so no full hours
      return null;
   }
   
   /**
    * Determines if the given time is represented in trend data as a full-day analysis
    * 
    * @return true if full-day analysis, false if not
    */
   public static boolean isFullDayAnalysis(long timeForFullDayTest) {
      // True exactly when the time's hour number is 0, the only case in which
      // getTrendDataHourRange returns null.
      int[] trendDataHourRange = getTrendDataHourRange(timeForFullDayTest);
      return trendDataHourRange == null;
   }

   /**
    * Return a percentile value from the given array, using the Excel percentile method.
    * The array is sorted in place.
    */
   public static double getPercentileExcel(double percentile, double[] values) {
      // An empty array returns 0 before any sorting or indexing.
      if (values.length == 0) {
         return 0;
      }

      // first the values must be sorted
      Arrays.sort(values);

      // then p calculated
      double p = (percentile / 100d) * (values.length - 1);

      // p is the fractional rank, percentile / 100 * (n - 1), and i is its whole part. For {1, 2,
      // 3, 4, 5} at the 30th percentile, p = 0.3 * 4 = 1.2 and i = 1.
      int i = (int) Math.floor(p);

      // adjust limits
      if (i < 0) {
         // A negative percentile gives a negative i, which is clamped to the smallest value.
         return values[0];
      } else if (i >= (values.length - 1)) {
         // A percentile of 100 or more, or an array of one value, lands here; this also keeps
         // values[i + 1] inside the array.
         return values[values.length - 1];
      }

      // Linear interpolation between neighbours: in the example above, 2 + 0.2 * (3 - 2) = 2.2.
      return values[i] + (p - i) * (values[i + 1] - values[i]);
   }
}
