/*
 * Builds one row of settings and statistics per monitored database and stores them through
 * SwipDao. The setters must inject the DAO and the services before collectData runs. collectData
 * loads the databases into the shared set and truncates the target table. If any databases were
 * found, it runs each collect* step, and every step mutates the same SwipDatabaseInfo objects in
 * place. It then writes the whole set back and empties the set. The steps depend on their order:
 * collectAgCount selects databases by the agConnection that collectAgConnection sets.
 */
package com.telletix.dpa.swip.impl;

import com.zaltadex.idc.core.time.ClockService;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.ZonedInterval;
import com.telletix.dpa.database.properties.domain.enums.DeploymentLocationType;
import com.telletix.dpa.findsql.index.FindSqlIndexInfoService;
import com.telletix.dpa.swip.dao.SwipDao;
import com.telletix.dpa.swip.domain.AnomalyDetectionSwipInfo;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collects configuration parameters for all monitored databases.
 */
public class SwipDatabaseInfoCollector {
  /**
   * Name of the table that collectData truncates before it writes the fresh rows.
   */
  private static final String CON_SWIP_DATABASE_INFO = "CON_SWIP_DATABASE_INFO";
  /**
   * Maximum number of characters of the PostgreSQL extension list kept on each record.
   */
  private static final int PG_EXTENSION_LIST_MAX_LENGTH = 200;

  /**
   * Instance state reused by every collectData call. Because SwipDatabaseInfo equality is by id, a
   * second record with an id already present is not added, and the first one stays.
   */
  private final Set<SwipDatabaseInfo> databases = new HashSet<>();

  private SwipDao swipDao;
  private IgniteParameterService igniteParameterService;
  private ClockService clockService;
  private FindSqlIndexInfoService findSqlIndexInfoService;

  public void setSwipDao(SwipDao swipDao) {
    this.swipDao = swipDao;
  }

  public void setIgniteParameterService(IgniteParameterService igniteParameterService) {
    this.igniteParameterService = igniteParameterService;
  }

  public void setClockService(ClockService clockService) {
    this.clockService = clockService;
  }

  public void setFindSqlIndexInfoService(FindSqlIndexInfoService findSqlIndexInfoService) {
    this.findSqlIndexInfoService = findSqlIndexInfoService;
  }

  void collectData() {
    databases.clear();
    databases.addAll(swipDao.getMonitoredDatabases());

    // The table is truncated even when no databases were found. In that case setSwipDatabaseInfo
    // receives an empty set and the table ends up empty.
    swipDao.truncateTable(CON_SWIP_DATABASE_INFO);
    if (!databases.isEmpty()) {
      collectDeployment();
      collectAgConnection();
      // This step must run after collectAgConnection, because it keeps only the records whose isAg
      // is already true.
      collectAgCount();
      collectAgDatabaseCount();
      collectAnomalyDetectionStatistics();
      collectTotalDatabaseCount();
      collectAuthenticationType();
      collectPostgreSQLStatistics();
      collectFindSqlIndexSize();
    }
    swipDao.setSwipDatabaseInfo(databases);
    // Clearing here releases the records after they are written, so nothing carries over to the
    // next pass.
    databases.clear();
  }

  private void collectDeployment() {
    databases.forEach(dbInfo -> {
      DeploymentLocationType deployment;
      // Both Azure SQL types are fixed to AZURE without reading the deployment parameter.
      if (dbInfo.getType() == DatabaseType.AZURESQLDB
          || dbInfo.getType() == DatabaseType.AZURESQLMI) {
        deployment = DeploymentLocationType.AZURE;
      } else {
        deployment = DeploymentLocationType.fromString(
            igniteParameterService.getDatabaseParameterValue(dbInfo.getId(),
                Parameter.DATABASE_DEPLOYMENT).getValue());
        // A PostgreSQL database reported as ON_PREMISE is rechecked by its hostname, compared in
        // lower case. For example, "pg1.Postgres.Database.Azure.com" becomes AZURE, while a
        // missing hostname or any other suffix stays ON_PREMISE.
        if (dbInfo.getType() == DatabaseType.POSTGRESQL
            && deployment == DeploymentLocationType.ON_PREMISE) {
          deployment = swipDao.getHostname(dbInfo.getId())
              .filter(s -> s.toLowerCase().endsWith(".postgres.database.azure.com"))
              .map(o -> DeploymentLocationType.AZURE)
              .orElse(DeploymentLocationType.ON_PREMISE);
        }
      }
      dbInfo.setDeployment(deployment);
    });
  }

  private void collectAgConnection() {
    // Databases whose id is missing from the map keep the default 'N', so collectAgCount skips
    // them.
    final Map<Integer, Character> dbAgConnections = swipDao.getAgConnection();
    databases.stream()
        .filter(dbInfo -> dbAgConnections.containsKey(dbInfo.getId()))
        .forEach(dbInfo -> dbInfo.setAgConnection(dbAgConnections.get(dbInfo.getId())));
  }

  private void collectAgCount() {
    databases.stream()
        .filter(SwipDatabaseInfo::isAg)
        .forEach(dbInfo -> dbInfo.setAgCount(swipDao.getAgCount(dbInfo.getId())));
  }

  private void collectAgDatabaseCount() {
    // Ids missing from the map keep agDatabaseCount at 0.
    final Map<Integer, Integer> agDbCounts = swipDao.getAgDatabaseCount();
    databases.stream()
        .filter(dbInfo -> agDbCounts.containsKey(dbInfo.getId()))
        .forEach(dbInfo -> dbInfo.setAgDatabaseCount(agDbCounts.get(dbInfo.getId())));
  }

  private void collectAnomalyDetectionStatistics() {
    // The end is cut to the whole hour and the window covers the 30 days before it. For example, a
    // clock reading of 14:37:12 gives a window from 14:00 thirty days earlier to 14:00 now.
    final ZonedDateTime endDate = clockService.getZonedDateTime().truncatedTo(ChronoUnit.HOURS);
    final ZonedInterval interval = new ZonedInterval(endDate.minusDays(30), endDate);

    // Databases are grouped by their (warning, critical) threshold pair, so
    // getAnomalyDetectionInfo runs once per distinct pair rather than once per database. For
    // example, two databases at (2.0, 3.0) and one at (1.5, 3.0) make two DAO calls.
    databases.stream()
        .map(dbInfo -> DbThresholds.of(Thresholds.of(
            igniteParameterService.getDatabaseParameterValue(dbInfo.getId(),
                Parameter.ANOMALY_DETECTION_THRESHOLD_WARNING).getDouble(),
            igniteParameterService.getDatabaseParameterValue(dbInfo.getId(),
                Parameter.ANOMALY_DETECTION_THRESHOLD_CRITICAL).getDouble()), dbInfo))
        .collect(Collectors.groupingBy(DbThresholds::getThresholds))
        .forEach((k, v) -> {
          final Set<Integer> dbIds = v.stream()
              .map(DbThresholds::getDbInfo)
              .map(SwipDatabaseInfo::getId)
              .collect(Collectors.toSet());

          final Map<Integer, AnomalyDetectionSwipInfo> dbAnomalies =
              swipDao.getAnomalyDetectionInfo(dbIds, k.getWarning(), k.getCritical(), interval);

          v.stream()
              .map(DbThresholds::getDbInfo)
              .forEach(dbInfo -> {
                // The enabled flag is read for each database separately and is not part of the
                // grouping key, so databases with different flags can share one query.
                final boolean enabled = igniteParameterService.getDatabaseParameterValue(
                    dbInfo.getId(), Parameter.ANOMALY_DETECTION_ENABLED).getBoolean();
                // A database the DAO returned nothing for takes its counts and statistics from
                // AnomalyDetectionSwipInfo.EMPTY, but still records its own thresholds and enabled
                // flag.
                final AnomalyDetectionSwipInfo dbAnomaly =
                    dbAnomalies.getOrDefault(dbInfo.getId(), AnomalyDetectionSwipInfo.EMPTY);
                dbInfo.setAdEnabled(enabled);
                dbInfo.setAdWarningCount(dbAnomaly.getAdWarningCount());
                dbInfo.setAdCriticalCount(dbAnomaly.getAdCriticalCount());
                dbInfo.setAdWarningThreshold(k.getWarning());
                dbInfo.setAdCriticalThreshold(k.getCritical());
                dbInfo.setAdStdAvg(dbAnomaly.getAdStdAvg());
                dbInfo.setAdStdMin(dbAnomaly.getAdStdMin());
                dbInfo.setAdStdMax(dbAnomaly.getAdStdMax());
                dbInfo.setAdStdStd(dbAnomaly.getAdStdStd());
              });
        });
  }

  private void collectPostgreSQLStatistics() {
    databases.stream()
        .filter(dbInfo -> dbInfo.getType() == DatabaseType.POSTGRESQL)
        .forEach(dbInfo -> {
          final int dbId = dbInfo.getId();
          dbInfo.setPgTrackActivitiesEnabled(igniteParameterService.getDatabaseParameterValue(dbId,
              Parameter.POSTGRESQL_TRACK_ACTIVITIES_ENABLED).getBoolean());
          dbInfo.setPgTrackActivityQuerySize(igniteParameterService.getDatabaseParameterValue(dbId,
              Parameter.POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE).getInteger());
          dbInfo.setPgOracleSyntax(igniteParameterService.getDatabaseParameterValue(dbId,
              Parameter.POSTGRESQL_ORACLE_SYNTAX_ENABLED).getBoolean());
          // A null ParameterValue turns into an empty string, so the substring below never sees
          // null.
          final String pgExtensionList =
              Optional.ofNullable(igniteParameterService.getDatabaseParameterValue(
                  dbId, Parameter.POSTGRESQL_EXTENSION_LIST))
                  .map(ParameterValue::getString).orElse("");
          // Keeps at most the first 200 characters. A 250-character list is cut to 200, and a list
          // of 200 characters or fewer is stored whole.
          dbInfo.setPgExtensions(pgExtensionList.substring(0,
              Math.min(PG_EXTENSION_LIST_MAX_LENGTH, pgExtensionList.length())));
        });
  }

  private void collectFindSqlIndexSize() {
    databases.forEach((dbInfo) -> {
      // Runs for every database type, with true passed as getIndexDirectorySize's second argument.
      dbInfo.setFindSqlIndexSize(findSqlIndexInfoService.getIndexDirectorySize(dbInfo.getId(), true));
    });
  }

  private void collectTotalDatabaseCount() {
    // The DAO receives both the id and the type, and the result is stored for every database.
    databases.forEach(dbInfo -> dbInfo.setTotalDatabaseCount(
        swipDao.getTotalDatabaseCount(dbInfo.getId(), dbInfo.getType())));
  }

  private void collectAuthenticationType() {
    databases.forEach(dbInfo -> {
      final String authenticationType;
      if (dbInfo.getType() == DatabaseType.SQLSERVER) {
        authenticationType = swipDao.getUserName(dbInfo.getId())
            .map(userName -> userName.contains("\\") ? "windows" : "sql_auth")
            .orElse("");
      } else if (dbInfo.getType() == DatabaseType.AZURESQLDB) {
        // For AZURESQLDB, a user name containing "@" gives "azure_ad".
        authenticationType = swipDao.getUserName(dbInfo.getId())
            .map(userName -> userName.contains("@") ? "azure_ad" : "sql_auth")
            .orElse("");
      } else if (dbInfo.getType() == DatabaseType.AZURESQLMI) {
        // For AZURESQLMI, only the exact schema "AD" gives "azure_ad". Any other schema gives
        // "sql_auth", and no schema gives "".
        authenticationType = swipDao.getAuthenticationSchema(dbInfo.getId())
            .map(schema -> "AD".equals(schema) ? "azure_ad" : "sql_auth")
            .orElse("");
      } else {
        // Every other type gets "password" without a DAO lookup.
        authenticationType = "password";
      }
      dbInfo.setAuthenticationType(authenticationType);
    });
  }

  /**
   * Grouping key for the threshold pair. Double.compare makes NaN equal to NaN and treats 0.0 and
   * -0.0 as different, and the hashCode over both fields stays consistent with that equality.
   */
  private static final class Thresholds {
    private final double warning;
    private final double critical;

    private Thresholds(double warning, double critical) {
      this.warning = warning;
      this.critical = critical;
    }

    public static Thresholds of(double warning, double critical) {
      return new Thresholds(warning, critical);
    }

    public double getWarning() {
      return warning;
    }

    public double getCritical() {
      return critical;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Thresholds)) {
        return false;
      }
      final Thresholds that = (Thresholds) o;
      return Double.compare(that.warning, warning) == 0
          && Double.compare(that.critical, critical) == 0;
    }

    @Override
    public int hashCode() {
      return Objects.hash(warning, critical);
    }
  }

  /**
   * Pairs a record with its thresholds so that groupingBy can key on the thresholds and still
   * reach each record.
   */
  private static class DbThresholds {
    private final Thresholds thresholds;
    private final SwipDatabaseInfo dbInfo;

    public DbThresholds(Thresholds thresholds, SwipDatabaseInfo dbInfo) {
      this.thresholds = thresholds;
      this.dbInfo = dbInfo;
    }

    public static DbThresholds of(Thresholds thresholds, SwipDatabaseInfo dbInfo) {
      return new DbThresholds(thresholds, dbInfo);
    }

    public Thresholds getThresholds() {
      return thresholds;
    }

    public SwipDatabaseInfo getDbInfo() {
      return dbInfo;
    }
  }
}
