/*
 * Maps alarm levels, monitor statuses and numeric meter-group categories to integer codes, and
 * folds several per-database alarm levels into one overall level. Levels rank from FREEWARE 0 to
 * CRITICAL 5, so taking the numeric maximum picks the highest-ranked level in this order. The two
 * category methods share the same ranges (-1, 0-5, 11-15, 16-20) but map them to different code
 * sets, and both throw for values outside them.
 */
package com.telletix.dpa.swis.dataprovider.utils;

import com.zaltadex.ignite.IgniteProduct;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.waittime.meter.MeterGroup;

/**
 * 
 * Transforms objects from IWC format(enum) to SWIS DP provider format(number)
 *
 */
public class EnumTransformer {

  public static Integer alarmLevelToSwisLevel(AlarmLevel value) {
    if (value == null) {
      return null;
    }

    if (value == AlarmLevel.FREEWARE) {
      return 0;
    }
    if (value == AlarmLevel.NONE) {
      return 1;
    }
    if (value == AlarmLevel.NORMAL) {
      return 2;
    }
    if (value == AlarmLevel.UNKNOWN) {
      return 3;
    }
    if (value == AlarmLevel.WARNING) {
      return 4;
    }
    if (value == AlarmLevel.CRITICAL) {
      return 5;
    }

    // Reached by any non-null level other than the six compared above.
    throw new IllegalArgumentException("alarmLevel: " + value);
  }

  public static Integer monitorStatusToSwisStatus(MonitorStatus value) {
    if (value == null) {
      return null;
    }
    return value.getId();
  }

  /**
   * Goes through alarmLevelToSwisLevel so the codes stay consistent: 13 falls in 11-15, maps to
   * WARNING and returns 4, while -1 returns 3. Values 6-10, below -1 or above 20 throw.
   */
  public static Integer categoryToSwisLevel(Integer value) {
    if (value == null) {
      return null;
    }

    if (value == -1) {
      return alarmLevelToSwisLevel(AlarmLevel.UNKNOWN);
    } else if (value >= 0 && value <= 5) {
      // Current kapacity 0-5, in range
      return alarmLevelToSwisLevel(AlarmLevel.NORMAL);
    } else if (value >= 11 && value <= 15) {
      // warning
      return alarmLevelToSwisLevel(AlarmLevel.WARNING);
    } else if (value >= 16 && value <= 20) {
      // over range
      return alarmLevelToSwisLevel(AlarmLevel.CRITICAL);
    } else {
      throw new IllegalArgumentException(
          "category must be a value in range -1 - 5 or 11 - 20: " + value);
    }
  }

  /**
   * Unlike categoryToSwisLevel, null gives -1 rather than null. -1 gives 0, 0-5 gives 1, 11-15
   * gives 3 and 16-20 gives 14, and the gaps throw.
   */
  public static Integer categoryToOrionStatus(Integer value) {
    if (value == null) {
      return -1;
    }

    if (value == -1) {
      return 0;
    } else if (value >= 0 && value <= 5) {
      // Current kapacity 0-5, in range
      return 1;
    } else if (value >= 11 && value <= 15) {
      // warning
      return 3;
    } else if (value >= 16 && value <= 20) {
      // over range
      return 14;
    } else {
      throw new IllegalArgumentException(
          "category must be a value in range -1 - 5 or 11 - 20: " + value);
    }
  }

  /**
   * Every per-area level is read for IgniteProduct.PERFORMANCE. A database without an active meter
   * group contributes null, which findMax ignores.
   */
  public static Integer getOverallSwisLevel(MonitoredDatabase monitoredDatabase) {
    if (monitoredDatabase == null) {
      throw new IllegalArgumentException("monitoredDatabase cannot be null");
    }

    IgniteProduct type = IgniteProduct.PERFORMANCE;
    MeterGroup meterGroup = monitoredDatabase.getActiveMeterGroup();
    Integer meterGroupLevel =
        meterGroup != null ? EnumTransformer.categoryToSwisLevel(meterGroup.getGroup()) : null;

    Integer status = alarmLevelToSwisLevel(monitoredDatabase.getProblemAlarmLevel(type));
    Integer cpuLevel = alarmLevelToSwisLevel(monitoredDatabase.getAlarmLevelForCPU(type));
    Integer memoryLevel = alarmLevelToSwisLevel(monitoredDatabase.getAlarmLevelForMemory(type));

    AlarmLevel diskLevel1 = monitoredDatabase.getAlarmLevelForDisk(type);
    AlarmLevel diskLevel2 = monitoredDatabase.getAlarmLevelForDiskDevices(type);
    // Keeps the disk level whose getSeverityOrder is smaller; when the two are equal, diskLevel1
    // is kept.
    AlarmLevel diskAlarmLevel =
        diskLevel2.getSeverityOrder() < diskLevel1.getSeverityOrder() ? diskLevel2 : diskLevel1;
    Integer diskLevel = alarmLevelToSwisLevel(diskAlarmLevel);

    Integer sessionLevel = alarmLevelToSwisLevel(monitoredDatabase.getAlarmLevelForSession(type));

    return findMax(meterGroupLevel, status, cpuLevel, memoryLevel, diskLevel, sessionLevel);
  }

  /**
   * Skips null entries, so (null, 2, 4, null, 3, 2) gives 4. It returns null when every entry is
   * null or none are given.
   */
  private static Integer findMax(Integer... values) {
    if (values == null) {
      return null;
    }

    int maximum = Integer.MIN_VALUE;
    for (Integer current : values) {
      if (current != null) {
        maximum = Math.max(maximum, current);
      }
    }
    return maximum == Integer.MIN_VALUE ? null : maximum;
  }

}
