/*
 * Answers configuration questions about a monitored PostgreSQL server by running catalog queries
 * through the thread-local JdbcTemplate inherited from ThreadLocalDataSourceDao. Every public
 * method catches query failures and returns a fixed fallback instead of throwing. The fallbacks
 * differ: true for track_activities, the parameter default for the query size, and false or an
 * empty string elsewhere. Failures are reported through a PeriodicLogger with a one-hour interval.
 * The pg_stat_statements check and the Aurora check chain several queries together.
 */
package com.zaltadex.idc.database.service.postgres.dao;

import com.zaltadex.idc.wizard.dao.impl.ThreadLocalDataSourceDao;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.telletix.dpa.logging.PeriodicLogger;

import java.util.Optional;

import org.springframework.dao.IncorrectResultSizeDataAccessException;

public class PostgreSQLSettingsDaoImpl extends ThreadLocalDataSourceDao implements PostgreSQLSettingsDao
{
  private static final PeriodicLogger periodicLogger = new PeriodicLogger(PostgreSQLSettingsDaoImpl.class);
  private static final String AMAZON_SUPER_USER = "rdsadmin";
  private static final String AZURE_SUPER_USER = "azure_superuser";

  private static final String CHECK_TRACK_ACTIVITIES_ENABLED = "SELECT EXISTS(SELECT 1 FROM pg_catalog.pg_settings" +
    " WHERE name = 'track_activities' AND setting = 'on')";
  private static final String CHECK_PG_STAT_STATEMENTS_ENABLED = "SELECT EXISTS(SELECT 1 FROM " +
    "pg_catalog.pg_extension WHERE extname = 'pg_stat_statements')";
  private static final String CHECK_PG_STAT_STATEMENTS_ACCESSIBLE = "SELECT EXISTS(SELECT 1 FROM pg_stat_statements)";
  private static final String SELECT_SHARED_PRELOAD_LIBRARIES = "SELECT setting FROM pg_catalog.pg_settings" +
      " WHERE name = 'shared_preload_libraries'";
  private static final String SELECT_TRACK_ACTIVITY_QUERY_SIZE = "SELECT setting::INTEGER FROM " +
    "pg_catalog.pg_settings WHERE name = 'track_activity_query_size'";
  private static final String CHECK_ORACLE_SYNTAX = "SELECT sysdate FROM dual";
  private static final String GET_ALL_EXTENSIONS = "SELECT extname, extversion" +
      " FROM pg_catalog.pg_extension";
  /**
   * The user name is bound to both placeholders; the result is that user's usesuper flag, or FALSE
   * when no such user exists.
   */
  private static final String USER_ROLE_EXISTS = "SELECT CASE WHEN EXISTS " +
      "(SELECT usesuper FROM pg_catalog.pg_user WHERE usename = ?) THEN (SELECT usesuper " +
      "FROM pg_catalog.pg_user WHERE usename = ?) ELSE FALSE END";
  private static final String GET_RDS_EXTENSIONS = "SELECT setting FROM pg_catalog.pg_settings " +
      "WHERE name = 'rds.extensions'";

  @Override
  public boolean getTrackActivitiesState()
  {
    try
    {
      return getJdbcTemplate().queryForObject(CHECK_TRACK_ACTIVITIES_ENABLED, Boolean.class);
    } catch (Exception e)
    {
      periodicLogger.atDebug().atInterval(3600_000L).log("Cannot access pg_settings to check track_activities parameter.");
      // A failed check is treated as enabled. A null result also lands here, because unboxing it
      // throws.
      return true;
    }
  }

  @Override
  public boolean getPgStatStatementsState()
  {
    try
    {
      // If the view can be read, the extension is usable and no further checks are made; otherwise
      // the settings are inspected to report why.
      if (Boolean.TRUE.equals(getJdbcTemplate().queryForObject(CHECK_PG_STAT_STATEMENTS_ACCESSIBLE, Boolean.class)))
      {
        return true;
      }
      else
      {
        return hasPgStatStatementCorrectSettings();
      }
    } catch (Exception e)
    {
      periodicLogger.atError().atInterval(3600_000L).log("pg_stat_statements seems to be inaccessible for db.");
      // Called only for its warning and error logs; its result is ignored and false is returned.
      hasPgStatStatementCorrectSettings();
      return false;
    }
  }

  private boolean hasPgStatStatementCorrectSettings()
  {
    try
    {
      boolean isPgStatStatementsInSharedPreloadLibraries = isPgStatStatementsInPreloadLibs();
      // Needs both conditions: the library is listed in shared_preload_libraries and the extension
      // is created in pg_extension. The warning only appears when the library is preloaded but the
      // extension is missing.
      if (isPgStatStatementsInSharedPreloadLibraries && Boolean.TRUE.equals(getJdbcTemplate().queryForObject(
          CHECK_PG_STAT_STATEMENTS_ENABLED, Boolean.class)))
      {
        return true;
      }
      else if (isPgStatStatementsInSharedPreloadLibraries)
      {
        periodicLogger.atWarn().atInterval(3600_000L).log("pg_stat_statements extension is not enabled.");
      }
    } catch (Exception e)
    {
      periodicLogger.atError().atInterval(3600_000L).log("Failed to get whether pg_stat_statements are enabled in pg_extension.");
    }
    return false;
  }

  private boolean isPgStatStatementsInPreloadLibs()
  {
    try
    {
      String sharedPreloadLibraries = this.getJdbcTemplate().
          queryForObject(SELECT_SHARED_PRELOAD_LIBRARIES,String.class);
      // A plain substring test on the comma-separated setting, so a value such as
      // "auto_explain,pg_stat_statements" matches.
      if (sharedPreloadLibraries != null && sharedPreloadLibraries.contains("pg_stat_statements"))
      {
        return true;
      }
      periodicLogger.atDebug().atInterval(3600_000L).log("Failed to locate pg_stat_statements in following libraries: "
          + sharedPreloadLibraries);
    } catch (IncorrectResultSizeDataAccessException e)
    {
      periodicLogger.atDebug().atInterval(3600_000L).log("Error getting the list of PostgreSQL preload libraries. Incorrect result size.");
    }
    return false;
  }

  @Override
  public int getTrackActivityQuerySize()
  {
    try
    {
      return this.getJdbcTemplate().queryForObject(SELECT_TRACK_ACTIVITY_QUERY_SIZE, Integer.class);
    }
    catch (Exception e)
    {
      periodicLogger.atDebug().atInterval(3600_000L).log("Error getting the value for PostgreSQL parameter track_activity_query_size.");
      // Falls back to the configured default of the POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE
      // parameter.
      return Parameter.POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE.getDefaultValueObject().getInteger();
    }
  }

  @Override
  public boolean isOracleSyntaxSupported()
  {
    boolean isOracleSyntax = false;
    try
    {
      // Rows are ignored; only whether the statement runs without an exception matters.
      getJdbcTemplate().query(CHECK_ORACLE_SYNTAX, resultSet -> {
      });
      isOracleSyntax = true;
    }
    catch (Exception e)
    {
      // query failed, so Oracle syntax is not available
    }
    return isOracleSyntax;
  }

  @Override
  public String getExtensions()
  {
    try
    {
      // Each row becomes "name-version" and the rows are joined with commas, e.g.
      // "plpgsql-1.0,pg_stat_statements-1.8"; no rows gives an empty string.
      return Optional.ofNullable(
          getJdbcTemplate().query(GET_ALL_EXTENSIONS,
              (resultSet, i) -> resultSet.getString("extname") + "-" + resultSet.getString("extversion")))
          .map(strings -> String.join(",", strings))
          .orElse("");
    } catch (Exception e)
    {
      periodicLogger.atDebug().atInterval(3600_000L).log("Error getting the list of PostgreSQL extensions. ");
    }
    return "";
  }

  @Override
  public boolean isAmazonRds()
  {
    try
    {
      // The instance counts as RDS when the rdsadmin user exists and is a superuser.
      return this.getJdbcTemplate().
          queryForObject(USER_ROLE_EXISTS, Boolean.class, AMAZON_SUPER_USER, AMAZON_SUPER_USER);
    }
    catch (Exception e)
    {
      periodicLogger.atDebug().atInterval(3600_000L).log("Error determining if instance is Amazon RDS.");
    }
    return false;
  }

  @Override
  public boolean isAmazonRdsAurora()
  {
    // Aurora is checked only on instances already identified as RDS, so a failed RDS check also
    // yields false here.
    if (!isAmazonRds())
    {
      return false;
    }

    try
    {
      String amazonRdsExtensions = this.getJdbcTemplate().
          queryForObject(GET_RDS_EXTENSIONS, String.class);
      // A null or empty rds.extensions setting means not Aurora.
      if (!StringUtils.isNotEmpty(amazonRdsExtensions))
      {
        return false;
      }
      return amazonRdsExtensions.contains("aurora_stat_utils");
    }
    catch (Exception e)
    {
      periodicLogger.atDebug().atInterval(3600_000L).log("Error determining if instance is Amazon RDS Aurora.");
    }
    return false;
  }

  @Override
  public boolean isMicrosoftAzure()
  {
    try
    {
      // Same superuser test as isAmazonRds, applied to the azure_superuser user.
      return this.getJdbcTemplate().
          queryForObject(USER_ROLE_EXISTS, Boolean.class, AZURE_SUPER_USER, AZURE_SUPER_USER);
    }
    catch (Exception e)
    {
      periodicLogger.atDebug().atInterval(3600_000L).log("Error determining if instance is Microsoft Azure.");
    }
    return false;
  }
}
