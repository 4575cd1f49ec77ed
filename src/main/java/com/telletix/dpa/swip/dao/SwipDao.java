/*
 * Declares the repository reads and writes behind SWIP data collection: monitored databases, AG
 * details, anomaly-detection summaries, alert and fingerprinter counters, and facts about the
 * repository itself. The set methods store collected database, product and counter rows. Scalar
 * reads return Optional or a plain number, so a caller can treat an absent value as unknown. A
 * caller gathers the per-database values first and passes them in through the SwipDatabaseInfo
 * set.
 */
package com.telletix.dpa.swip.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.telletix.dpa.swip.domain.AlertSwipInfo;
import com.telletix.dpa.swip.domain.AnomalyDetectionSwipInfo;
import com.telletix.dpa.swip.domain.DatabaseLoadStatistics;
import com.telletix.dpa.swip.impl.SwipCounterInfo;
import com.telletix.dpa.swip.impl.SwipDatabaseInfo;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Data access interface for SWIP
 *
 */
public interface SwipDao {

  void truncateTable(final String tableName);

  Set<SwipDatabaseInfo> getMonitoredDatabases();

  Map<Integer, Character> getAgConnection();

  int getAgCount(final int databaseId);

  Map<Integer, Integer> getAgDatabaseCount();

  /**
   * The result is keyed by database id, and only databases with rows inside the interval get an
   * entry.
   */
  Map<Integer, AnomalyDetectionSwipInfo> getAnomalyDetectionInfo(final Set<Integer> databaseIds,
      final Double warningLimit,
      final Double criticalLimit, final ZonedInterval interval);

  int getTotalDatabaseCount(final int databaseId, final DatabaseType databaseType);

  Optional<String> getUserName(final int databaseId);

  Optional<String> getAuthenticationSchema(final int databaseId);

  /**
   * The implementation rejects a null set and does nothing for an empty one.
   */
  void setSwipDatabaseInfo(final Set<SwipDatabaseInfo> swipInfo);

  boolean isRepositoryOnAmazonRDS(final DatabaseType databaseType);

  String getRepositoryDriver();

  /**
   * When activeOnly is true, only started instances are counted.
   */
  Optional<Integer> getMonitoredInstanceCount(final boolean activeOnly);

  Optional<Integer> getSubscriptionHighestInstanceCount(final ZonedDateTime since);

  Optional<Integer> getAgFailovers(final ZonedDateTime since);

  Optional<Integer> getAgHealthChanges(final ZonedDateTime since);

  Optional<Integer> getDpaimIntegrationCount();

  Optional<Integer> getChartAnnotationCount();

  /**
   * When distinct is true, each distinct error is counted once; otherwise all recorded occurrences
   * are summed.
   */
  Optional<Integer> getFingerprinterErrorCount(final boolean distinct);

  Optional<ZonedDateTime> getFingerprinterLastError();

  Optional<Integer> getEmailTemplateCount();

  Optional<Integer> getCustomPropertyCount();

  Optional<Map<Integer, AlertSwipInfo>> getAlertCounters(final Timestamp startDate);

  Optional<String> getHostname(final int databaseId);

  void setSwipProductInfo(final Map<String, String> info);

  void setSwipCounterInfo(final Set<SwipCounterInfo> counters);

  DatabaseLoadStatistics getDatabaseWeeklyStatistics(final int databaseId);
}
