/*
 * Defines the configurable and recorded settings as enum constants, each carrying its metadata in
 * an @AdvancedOption annotation, and exposes that metadata through getters. Every getter calls
 * getAnnotation, which finds the constant's own public field by reflection and reads the
 * annotation again on each call, then applies a fixed fallback when the field or annotation is
 * missing. String attributes also pass through getStringValue, which returns null for any value
 * that StringUtils.isNotEmpty rejects. A static initializer runs after all constants exist and
 * sorts them by name into three read-only sets, one per scope. A constant whose scope lists
 * REPOSITORY together with another scope appears in several sets and reports
 * isDefaultingToRepositoryValue as true.
 */
package com.zaltadex.ignite.common.parameters;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.parameters.domain.ParameterDataType;
import com.zaltadex.ignite.common.parameters.domain.ParameterScope;
import com.zaltadex.ignite.common.parameters.domain.ParameterVisibility;
import com.zaltadex.ignite.common.parameters.domain.ParameterValue;
import com.zaltadex.ignite.common.utils.StringUtils;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * No constant has a constructor argument or body; all behaviour of a constant comes from reading
 * its annotation when a getter is called. Declaration order matters only for values(); the scope
 * sets below sort by name instead.
 */
public enum Parameter {
  /**
   * Scope is DATABASE alone, so this lands only in the database set and
   * isDefaultingToRepositoryValue is false. With emptyValueAllowed true and no defaultValue,
   * getDefaultValue returns "" whenever getStringValue yields null. databaseType names SQLSERVER
   * only, so isDatabaseTypeSupported(DatabaseType.ORACLE) returns false.
   */
  @AdvancedOption(
      description =
          "The name of the cluster that hosts the SQL Server instance that is "
              + "enabled for AG",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SQLSERVER,
      emptyValueAllowed = true,
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  AG_CLUSTER_NAME,

  /**
   * customValues and customDisplayValues hold the same three codes in the same order, so index 0
   * pairs "N" with "N" and index 2 pairs "L" with "L". The default "N" is one of the listed codes
   * and reaches ParameterValue.createValue unchanged, with whatever type getDataType reports.
   */
  @AdvancedOption(
      description =
          "This value will be 'L' if instance is connected via the AG listener, "
              + "'I' if not, and 'N' if no AGs detected.",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SQLSERVER,
      defaultValue = "N",
      customValues = {"N", "I", "L"},
      customDisplayValues = {"N", "I", "L"},
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  AG_CONNECTION,

  /**
   * Scope lists REPOSITORY and DATABASE, so the constant is in both sorted sets and
   * isDefaultingToRepositoryValue returns true: the array is non-null, has length 2 and contains
   * REPOSITORY. A non-empty default skips the typed fallback switch, so getDefaultValueObject
   * calls createValue(BOOLEAN, "true").
   */
  @AdvancedOption(
      description =
          "DPA detects Availability Groups in SQL Server 2012 and above. This "
              + "detection is enabled by default, but can be disabled using this option.",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.SQLSERVER)
  AG_DETECTION_ENABLED,

  /**
   * Same two-scope shape as AG_DETECTION_ENABLED, so it too sits in both sets; getTakesEffect
   * returns "Immediately" as written, while the neighbouring entries report a monitor restart. The
   * attribute order inside the annotation differs from its neighbours, which has no effect on what
   * the getters return.
   */
  @AdvancedOption(
      description =
          "Enables AG annotations that indicate a failover. "
              + "If set to false, DPA will not create annotations on "
              + "AG failovers.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.SQLSERVER,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  AG_EVENT_ANNOTATIONS_ENABLED,

  /**
   * BOOLEAN with default "true" across both scopes. isDatabaseTypeSupported accepts SQLSERVER and
   * rejects every other type, including AZURESQLMI, which some later entries do accept.
   */
  @AdvancedOption(
      description =
          "Enables DPA to automatically update the AG primary instance name "
              + "after a failover. If False, DPA does not automatically update the "
              + "primary instance name to the new instance name.",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.SQLSERVER)
  AG_INSTANCE_NAME_UPDATE_ENABLED,

  /**
   * Read-only BOOLEAN in DATABASE scope; isReadOnly returns true and getDefaultValueObject builds
   * its value from "false". getVisibility returns SUPPORT as written; its PUBLIC fallback applies
   * only when no annotation is found.
   */
  @AdvancedOption(
      description = "This value will be true if any distributed AGs were detected",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      readOnly = true,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SQLSERVER,
      visibility = ParameterVisibility.SUPPORT)
  AG_IS_DISTRIBUTED,

  /**
   * Same attribute set as AG_CLUSTER_NAME: empty allowed, read-only, DATABASE scope, SQLSERVER
   * support, so getDefaultValue falls to "" when no default text survives getStringValue.
   */
  @AdvancedOption(
      description =
          "The DNS name of the AG listener if the SQL Server instance is "
              + "connected via the AG listener.",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SQLSERVER,
      emptyValueAllowed = true,
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  AG_LISTENER,

  /**
   * Identical attributes to AG_LISTENER apart from the description, so every getter except
   * getDescription returns the same result for both.
   */
  @AdvancedOption(
      description =
          "If the SQL Server instance is connected via the AG listener then this "
              + "will be the name of the associated AG.",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SQLSERVER,
      emptyValueAllowed = true,
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  AG_NAME,

  /**
   * DATE entry with logUpdates false, so isUpdateLoggingEnabled returns false instead of its TRUE
   * fallback. emptyValueAllowed turns a missing default into "", so getDefaultValueObject calls
   * createValue(DATE, "") and never reaches the null switch. getVisibility returns PRIVATE.
   */
  @AdvancedOption(
      description = "The last time the AG Data was persisted to the database",
      dataType = ParameterDataType.DATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SQLSERVER,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.PRIVATE)
  AG_PERSIST_DATE,

  /**
   * Matches AG_PERSIST_DATE attribute for attribute; only the description differs.
   */
  @AdvancedOption(
      description = "The last time the AG Poll ran",
      dataType = ParameterDataType.DATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SQLSERVER,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.PRIVATE)
  AG_POLL_DATE,

  /**
   * INTEGER with default 240 seconds, four minutes. getMinValue returns 30.0 and getMaxValue
   * 86400.0, which is 24 × 60 × 60 seconds, one day. Both scopes are listed, so
   * isDefaultingToRepositoryValue is true.
   */
  @AdvancedOption(
      description =
          "Set the interval in seconds at which availability group data will be " + "collected",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "240",
      minValue = 30.0,
      maxValue = 86400.0,
      takesEffect = "After next scheduled poll",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.SQLSERVER,
      visibility = ParameterVisibility.SUPPORT)
  AG_POLL_INTERVAL_SECONDS,

  /**
   * Bounds are written as int literals 0 and 14400; the annotation element widens them, so
   * getMinValue and getMaxValue return 0.0 and 14400.0, the upper one being four hours in seconds.
   * The default 60 lies inside that range.
   */
  @AdvancedOption(
      description =
          "Set the minimum interval in seconds at which availability group can " + "be refreshed",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "60",
      minValue = 0,
      maxValue = 14400,
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.SQLSERVER,
      visibility = ParameterVisibility.SUPPORT)
  AG_POLL_MIN_REFRESH_SECONDS,

  /**
   * getTakesEffect returns this full sentence unchanged; nothing in this enum parses takesEffect
   * text. Default "false" is built as a BOOLEAN value.
   */
  @AdvancedOption(
      description =
          "For availability group health status roll up, just use the AG status "
              + "the listener is following.",
      takesEffect = "Takes effect on the next AG information change",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.SQLSERVER,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false")
  AG_STATUS_ROLLUP_USE_PRIMARY,

  /**
   * No minValue or maxValue is set, so getMinValue and getMaxValue report the annotation's own
   * defaults. The default "30" becomes an INTEGER value through ParameterValue.createValue.
   */
  @AdvancedOption(
      description =
          "Sets the number of days to keep alertable event data in addition to " + "the 30 day history.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      visibility = ParameterVisibility.SUPPORT)
  ALERTABLE_EVENT_KEEP_DAYS,

  /**
   * condTableColumn "ALERTFLAG" makes isCondTableParameter true and getCondTableColumn return that
   * column name, which here equals the constant's own name. Scope is DATABASE only, so it is
   * absent from the repository set.
   */
  @AdvancedOption(
      description =
          "Set to false to disable all alerts for this instance (often used during " + "maintenance windows)",
      condTableColumn = "ALERTFLAG",
      scope = ParameterScope.DATABASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ALERTFLAG,

  /**
   * REPOSITORY-only: with a one-element scope, isDefaultingToRepositoryValue is false because the
   * method requires length greater than 1, and the constant is missing from the database set. In
   * the sorted repository set it follows ALERTABLE_EVENT_KEEP_DAYS, since 'A' sorts before 'I'.
   */
  @AdvancedOption(
      description = "Set to false to disable all DPA alerts",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ALERTING_ENABLED,

  /**
   * databaseType lists two types, so isDatabaseTypeSupported accepts SQLSERVER and AZURESQLMI and
   * rejects the rest; AZURESQLDB, for example, returns false.
   */
  @AdvancedOption(
      description =
          "Set to false to always run the 'Transaction Log Freespace' alert, "
              + "even when single-user mode databases are detected.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ALERT_CHECK_FOR_SINGLE_USER,

  /**
   * Default 3 attempts with no bounds. REPOSITORY is in the two-element scope, so the constant is
   * in both sets and isDefaultingToRepositoryValue is true.
   */
  @AdvancedOption(
      description =
          "Number of consecutive connection attempts that must fail before Database "
              + "Availability alert notifies that database is unavailable",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "3")
  ALERT_CONNECTION_ATTEMPTS,

  /**
   * Default "90" seconds, same scope pair as ALERT_CONNECTION_ATTEMPTS, so both appear side by
   * side in the repository and database sets.
   */
  @AdvancedOption(
      description =
          "Minimum amount of time (in seconds) between connection attempts "
              + "made by the Database Availability alert",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90")
  ALERT_CONNECTION_INTERVAL,

  /**
   * REPOSITORY-only BOOLEAN defaulting to "false"; getTakesEffect reports "In one minute".
   */
  @AdvancedOption(
      description = "Determines whether stale results for rule based alerts should be " + "displayed.",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "In one minute",
      scope = ParameterScope.REPOSITORY)
  ALERT_DISPLAY_STALE_RESULTS,

  /**
   * The default STATUS_NOT_VISITED is index 0 of three codes. The display values repeat the codes
   * verbatim, so getCustomDisplayValues and getCustomValues return arrays with the same contents.
   */
  @AdvancedOption(
      description =
          "Determines when alert notification emails and traps are sent "
              + "[STATUS_NOT_VISITED, STATUS_CHANGED, STATUS_NOT_NORMAL]",
      customValues = {"STATUS_NOT_VISITED", "STATUS_CHANGED", "STATUS_NOT_NORMAL"},
      customDisplayValues = {"STATUS_NOT_VISITED", "STATUS_CHANGED", "STATUS_NOT_NORMAL"},
      defaultValue = "STATUS_NOT_VISITED",
      scope = ParameterScope.REPOSITORY)
  ALERT_NOTIFICATION_TRIGGER,

  /**
   * Read-only BOOLEAN for POSTGRESQL only, default "false";
   * isDatabaseTypeSupported(DatabaseType.MYSQL) returns false. The blank lines inside the
   * annotation have no effect.
   */
  @AdvancedOption(
      description = "True if the monitored database is an Amazon RDS Aurora database.",

      databaseType = DatabaseType.POSTGRESQL,

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",

      scope = ParameterScope.DATABASE,
      readOnly = true)
  AMAZON_RDS_AURORA,

  /**
   * BOOLEAN default "true" in both scopes, so it is in both sets and isDefaultingToRepositoryValue
   * is true.
   */
  @AdvancedOption(
      description =
          "Is anomaly detection enabled?  If enabled, the wait time meter and "
              + "anomaly charts show warning and critical anomalies.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  ANOMALY_DETECTION_ENABLED,

  /**
   * DATE with emptyValueAllowed and logUpdates false, so getDefaultValue returns "" when no text
   * survives and isUpdateLoggingEnabled returns false. Both scopes are listed, so it is in both
   * sets.
   */
  @AdvancedOption(
      description =
          "Forces anomaly detection to use only data from this date and later to "
              + "determine what the normal wait time for a query is.",
      takesEffect = "On next anomaly detection run",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.DATE,
      emptyValueAllowed = true,
      logUpdates = false,
      visibility = ParameterVisibility.SUPPORT)
  ANOMALY_DETECTION_FORCE_LEARNING_DATE,

  /**
   * INTEGER between 0.0 and 92.0 days, default 30; getTakesEffect reports the next anomaly
   * detection run.
   */
  @AdvancedOption(
      description = "The maximum number of days that anomaly detection will predict.",
      takesEffect = "On next anomaly detection run",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 0.0,
      maxValue = 92.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  ANOMALY_DETECTION_PREDICTION_HORIZON,

  /**
   * DATE, read-only, PRIVATE and DATABASE-only; empty allowed, so a missing default becomes "" and
   * createValue(DATE, "") is called.
   */
  @AdvancedOption(
      description =
          "The date which previous run of anomaly detection algorithm used as "
              + "the start of the learning interval.",
      dataType = ParameterDataType.DATE,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  ANOMALY_DETECTION_START_OF_LEARNING_DATE,

  /**
   * DOUBLE default "2.0" in the range 0.0 to 100.0. The text asks that critical be at least
   * warning; with the defaults 2.0 and 3.0 that holds, and no code in this enum compares the two.
   */
  @AdvancedOption(
      description =
          "The number of standard deviations above prediction at which the "
              + "wait meter and charts indicate a warning anomaly. Can be fractional.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.DOUBLE,
      defaultValue = "2.0",
      minValue = 0.0,
      maxValue = 100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  ANOMALY_DETECTION_THRESHOLD_WARNING,

  /**
   * DOUBLE default "3.0" with the same 0.0 to 100.0 range as the warning threshold above; the
   * ordering rule in the description is left to callers.
   */
  @AdvancedOption(
      description =
          "The number of standard deviations above prediction at which the "
              + "wait meter and charts indicate a critical anomaly. Can be fractional. "
              + "Must be greater than or equal to the warning threshold.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.DOUBLE,
      defaultValue = "3.0",
      minValue = 0.0,
      maxValue = 100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  ANOMALY_DETECTION_THRESHOLD_CRITICAL,

  /**
   * Read-only DATE, logUpdates false, empty allowed; getDefaultValue gives "" when no default text
   * survives.
   */
  @AdvancedOption(
      description = "Date of last anomaly prediction",
      dataType = ParameterDataType.DATE,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  ANOMALY_PREDICTION_LAST_DATE,

  /**
   * Same attributes as ANOMALY_PREDICTION_LAST_DATE; in the name-sorted database set it comes
   * first, because 'F' in "_FOR" sorts before 'L' in "_LAST".
   */
  @AdvancedOption(
      description = "Date of last anomaly prediction for past dates",
      dataType = ParameterDataType.DATE,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  ANOMALY_PREDICTION_FOR_PAST_LAST_DATE,

  /**
   * INTEGER default 90 days with minValue 0.0 and no maxValue; the description assigns meaning to
   * 0, and the floor admits it.
   */
  @AdvancedOption(
      description =
          "The number of days before an API refresh token expires. "
              + "If set to 0, the token never expires. "
              + "This affects only newly created tokens whose expiration is "
              + "not explicitly defined.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      minValue = 0.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PUBLIC)
  API_REFRESH_TOKEN_EXPIRATION,

  /**
   * Default 900 seconds is 15 minutes. minValue 1.0 excludes zero, unlike the refresh token entry
   * above, whose floor is 0.0.
   */
  @AdvancedOption(
      description =
          "The number of seconds before an API access token expires. "
              + "This affects only newly created access tokens.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "900",
      minValue = 1.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PUBLIC)
  API_ACCESS_TOKEN_EXPIRATION,

  @AdvancedOption(
      description = "API secret (encrypted).",
      emptyValueAllowed = true,
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  API_S,

  /**
   * BOOLEAN default "true", REPOSITORY-only, SUPPORT visibility; getTakesEffect returns
   * "Immediately".
   */
  @AdvancedOption(
      description = "True when there is a primary contact assigned to the Auto-Email schedule.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      scope = ParameterScope.REPOSITORY,
      defaultValue = "true",
      visibility = ParameterVisibility.SUPPORT)
  AUTOEMAIL_HAS_CONTACT,

  /**
   * Same attributes as AUTOEMAIL_HAS_CONTACT; only the description differs.
   */
  @AdvancedOption(
      description = "True when the Auto-Email service has been initialized.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      scope = ParameterScope.REPOSITORY,
      defaultValue = "true",
      visibility = ParameterVisibility.SUPPORT)
  AUTOEMAIL_INITIALIZED,

  /**
   * INTEGER default 10 with no bounds, REPOSITORY-only.
   */
  @AdvancedOption(
      description = "Maximum number of reports to include in Auto-Email report group",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  AUTOEMAIL_MAX_REPORTS_IN_GROUP,

  /**
   * INTEGER with no defaultValue: if getDefaultValue yields null, getDefaultValueObject takes the
   * numeric branch and builds the value from "0".
   */
  @AdvancedOption(
      description = "ID for the Report Group automatically emailed to the Repository's primary "
              + "contact",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  AUTOEMAIL_REPORTGROUP_ID,

  /**
   * Same shape as AUTOEMAIL_REPORTGROUP_ID, so a missing default likewise becomes
   * createValue(INTEGER, "0").
   */
  @AdvancedOption(
      description = "ID for the Schedule that automatically emails to the Repository's primary contact",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  AUTOEMAIL_SCHEDULE_ID,

  /**
   * Read-only BOOLEAN default "false" in REPOSITORY scope with SUPPORT visibility.
   */
  @AdvancedOption(
      description = "True if this is a beta version.",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  BETA_VERSION,

  /**
   * Read-only, empty allowed and logUpdates false in both scopes, so it is in both sets and
   * getDefaultValue gives "" when no default text survives.
   */
  @AdvancedOption(
      description = "The character encoding that the database is using.",
      logUpdates = false,
      readOnly = true,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      emptyValueAllowed = true,
      visibility = ParameterVisibility.SUPPORT)
  CHARACTER_ENCODING,

  /**
   * INTEGER batch of 50000 rows; minValue 1.0 excludes zero and no maxValue is set.
   */
  @AdvancedOption(
      description = "Batch size for cleaning data",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "50000",
      minValue = 1.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  CLEAN_BATCH_AMOUNT,

  /**
   * REPOSITORY-only INTEGER default 50000 with a floor of 1.0; visibility is not set here, so
   * getVisibility returns the annotation's own default.
   */
  @AdvancedOption(
      description = "Maximum number of records in the logging table (CONLOG)",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "50000",
      minValue = 1.0)
  CLEAN_CONLOG_MAX,

  /**
   * databaseType lists six types; SYBASE, DB2 and MARIADB are absent, so isDatabaseTypeSupported
   * returns false for them. getMaxValue returns 1000.0, equal to the default, so the default is
   * already the ceiling.
   */
  @AdvancedOption(
      description = "The number of CONPT hashes to delete in a single batch update statement",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1000",
      minValue = 1.0,
      maxValue = 1000.0,

      scope = ParameterScope.DATABASE)
  CLEAN_CONPT_BATCH_SIZE,

  /**
   * Default 10000 is ten times the CLEAN_CONPT_BATCH_SIZE default, and the maximum 100000.0 is ten
   * times that entry's maximum; the same six database types are supported.
   */
  @AdvancedOption(
      description = "The number of CONPT rows to delete in a single database transaction",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "10000",
      minValue = 1.0,
      maxValue = 100000.0,

      scope = ParameterScope.DATABASE)
  CLEAN_CONPT_COMMIT_SIZE,

  /**
   * BOOLEAN default "true" for the same six types as the other CLEAN_CONPT entries; DATABASE scope
   * only.
   */
  @AdvancedOption(
      description = "Enable cleaning of plan data for this database (PLANPOLL_ENABLED must "
          + "also be true)",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "Immediately",

      scope = ParameterScope.DATABASE)
  CLEAN_CONPT_ENABLED,

  /**
   * Maximum 26400.0 hours is 1100 days (26400 / 24); default 12 hours, floor 1.
   */
  @AdvancedOption(
      description = "The number of hours of detail in CONSW to check for the existence of a SQL "
          + "plan when cleaning CONPT",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "12",
      minValue = 1.0,
      maxValue = 26400.0,

      scope = ParameterScope.DATABASE)
  CLEAN_CONPT_HOURS_OF_DETAIL_LIMIT,

  /**
   * Three custom values whose display strings equal the codes; the default HOURLY is index 1.
   * getCustomValues returns the array as declared because its length is above zero.
   */
  @AdvancedOption(
      description = "Determines how long plans are stored in the DPA repository. "
          + "Plans are removed if the associated query is not included in DPA's summarized "
          + "data because it didn't run during the retention period for that data. "
          + "By default, DPA retains DAILY data for 5 years, HOURLY data for 90 days, "
          + "and DETAIL data for 30 days. ",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      defaultValue = "HOURLY",
      customValues = {"DETAIL", "HOURLY", "DAILY"},
      customDisplayValues = {"DETAIL", "HOURLY", "DAILY"},

      scope = ParameterScope.DATABASE)
  CLEAN_CONPT_RETENTION,

  /**
   * INTEGER default 10000, range 1.0 to 100000.0, ORACLE only; the SQL Server variant follows with
   * its own default.
   */
  @AdvancedOption(
      description =
          "The number of orphaned CONSS records to delete in a single database "
              + "transaction (Oracle repository)",

      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10000",
      minValue = 1.0,
      maxValue = 100000.0,
      takesEffect = "Immediately",

      scope = ParameterScope.DATABASE)
  CLEAN_CONSS_ORPHANS_COMMIT_SIZE,

  /**
   * Same bounds as the ORACLE variant but default 4000 and support for SQLSERVER, AZURESQLDB and
   * AZURESQLMI.
   */
  @AdvancedOption(
      description =
          "The number of orphaned CONSS records to delete in a single database "
              + "transaction (SQL Server repository)",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "4000",
      minValue = 1.0,
      maxValue = 100000.0,
      takesEffect = "Immediately",

      scope = ParameterScope.DATABASE)
  CLEAN_CONSS_ORPHANS_COMMIT_SIZE_SS,

  /**
   * Seven types listed; POSTGRESQL and SYBASE are not among them, so isDatabaseTypeSupported
   * returns false for both. SYBASE_CLEAN_CONSS_ORPHANS_ENABLED further down covers SYBASE
   * separately, with default "true" instead of "false".
   */
  @AdvancedOption(
      description = "If true, orphaned CONSS records will be cleaned",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "Immediately",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  CLEAN_CONSS_ORPHANS_ENABLED,

  /**
   * No databaseType here, so support rests on the annotation's default list;
   * isDatabaseTypeSupported returns true for any type when that list is empty. Default equals the
   * 1000.0 maximum.
   */
  @AdvancedOption(
      description = "The number of CONSS hashes to include in a single delete statement",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1000",
      minValue = 1.0,
      maxValue = 1000.0,
      takesEffect = "Immediately",

      scope = ParameterScope.DATABASE)
  CLEAN_CONSS_ORPHANS_HASHES_PER_DELETE,

  /**
   * INTEGER default 80 hours, range 1.0 to 100000.0; no databaseType is given, like the entry
   * above.
   */
  @AdvancedOption(
      description = "The number of hours to go back when cleaning orphaned CONSS records",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "80",
      minValue = 1.0,
      maxValue = 100000.0,
      takesEffect = "Immediately",

      scope = ParameterScope.DATABASE)
  CLEAN_CONSS_ORPHANS_HOURS,

  /**
   * Default 25000000 equals getMaxValue, so it is the ceiling as well as the default.
   */
  @AdvancedOption(
      description = "The maximum number of orphaned CONSS records to delete per day",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "25000000",
      minValue = 1.0,
      maxValue = 25000000.0,
      takesEffect = "Immediately",

      scope = ParameterScope.DATABASE)
  CLEAN_CONSS_ORPHANS_LIMIT,

  /**
   * Default 500 within 1.0 to 2000.0; unlike CLEAN_CONPT_BATCH_SIZE, no databaseType list narrows
   * support.
   */
  @AdvancedOption(
      description = "The number of SQL Text hashes to delete in a single batch update statement",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "500",
      minValue = 1.0,
      maxValue = 2000.0,

      scope = ParameterScope.DATABASE)
  CLEAN_CONST_BATCH_SIZE,

  /**
   * Same default and range as CLEAN_CONPT_COMMIT_SIZE, 10000 within 1.0 to 100000.0, without a
   * databaseType list.
   */
  @AdvancedOption(
      description = "The number of SQL Text rows to delete in a single database transaction",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "10000",
      minValue = 1.0,
      maxValue = 100000.0,

      scope = ParameterScope.DATABASE)
  CLEAN_CONST_COMMIT_SIZE,

  /**
   * Same numbers as CLEAN_CONPT_HOURS_OF_DETAIL_LIMIT: default 12 hours, ceiling 26400.0 hours,
   * 1100 days.
   */
  @AdvancedOption(
      description = "The number of hours of detail in CONSW to check for the existence of a SQL "
          + "text when cleaning",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "12",
      minValue = 1.0,
      maxValue = 26400.0,

      scope = ParameterScope.DATABASE)
  CLEAN_CONST_HOURS_OF_DETAIL_LIMIT,

  /**
   * MYSQL and MARIADB only; default 2000 with a maximum of 4000.0, twice the default.
   */
  @AdvancedOption(
      description = "The number of SQL Map data rows to delete in a single database transaction",

      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "2000",
      minValue = 1.0,
      maxValue = 4000.0,

      scope = ParameterScope.DATABASE)
  CLEAN_CON_SQL_MAP_COMMIT_SIZE,

  /**
   * Adds POSTGRESQL to the MYSQL and MARIADB pair used by the commit-size entry above, so
   * isDatabaseTypeSupported accepts one more type for the flag than for its size setting.
   */
  @AdvancedOption(
      description = "Enable cleaning of SQL Map data for this database.",

      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.POSTGRESQL},
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      scope = ParameterScope.DATABASE)
  CLEAN_CON_SQL_MAP_ENABLED,

  /**
   * REPOSITORY-only INTEGER default 30 with a floor of 1.0.
   */
  @AdvancedOption(
      description = "Number of distinct days of CONTIME data to keep before cleaning",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0,
      visibility = ParameterVisibility.SUPPORT)
  CLEAN_DAYS_OF_CONTIME,

  /**
   * Same numbers as CLEAN_DAYS_OF_CONTIME. In the name-sorted set, CLEAN_DAYS_OF_CONTIME precedes
   * CLEAN_DAYS_OF_CON_ALERT_HISTORY because 'T' sorts before '_'.
   */
  @AdvancedOption(
      description = "Number of distinct days of CON_ALERT_HISTORY data to keep before cleaning",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0,
      visibility = ParameterVisibility.SUPPORT)
  CLEAN_DAYS_OF_CON_ALERT_HISTORY,

  /**
   * Range 1.0 to 90.0 days, default 30; both scopes, so it is in both sets.
   */
  @AdvancedOption(
      description = "Number of distinct days of detail data (CONSW) to keep, older data will be "
          + "summarized",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0,
      maxValue = 90.0,

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  CLEAN_DAYS_OF_DETAIL,

  /**
   * Default 4 days with a floor of 1.0 and no ceiling; getTakesEffect returns "Start of next
   * hour".
   */
  @AdvancedOption(
      description = "Number of distinct days of 10-minute trend data to keep before deleting",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "4",
      minValue = 1.0,
      takesEffect = "Start of next hour")
  CLEAN_DAYS_OF_TEN_MINUTE_TREND,

  /**
   * minValue 30.0 equals the default, so the default is also the floor.
   */
  @AdvancedOption(
      description = "Number of distinct days of 10-minute wait time data to keep before deleting",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 30.0,
      takesEffect = "Start of next hour")
  CLEAN_DAYS_OF_TEN_MINUTE_WAIT_TIME,

  /**
   * Range 1.0 to 90.0, default 30, the same numbers as FIND_SQL_BACKFILL_DAYS further down.
   */
  @AdvancedOption(
      description =
          "The number of monitoring days included in Find SQL after the feature "
              + "is enabled. Larger values require more disk space and might affect performance.",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0,
      maxValue = 90.0,
      takesEffect = "Start of next hour")
  CLEAN_DAYS_OF_FIND_SQL_DATA,

  /**
   * Default 1825 days is 5 × 365, with a floor of 1.0 and no ceiling.
   */
  @AdvancedOption(
      description = "Number of days of daily trend data to keep before deleting",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1825",
      minValue = 1.0,
      takesEffect = "Start of next hour")
  CLEAN_DAYS_OF_TREND,

  /**
   * customValues list hours 0 to 23 as strings, and the display at the same index adds 59 minutes:
   * index 3, the default, pairs "3" with "3:59 AM", and index 0 pairs "0" with "12:59 AM".
   * condTableColumn makes isCondTableParameter true.
   */
  @AdvancedOption(
      description = "The time the cleaner should stop as hour number (0-23). A value of 3 indicates "
          + "stop should occur at 3:59AM.",

      customValues = {
          "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
          "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"},

      customDisplayValues = {
          "12:59 AM", "1:59 AM", "2:59 AM", "3:59 AM", "4:59 AM", "5:59 AM", "6:59 AM",
          "7:59 AM", "8:59 AM", "9:59 AM", "10:59 AM", "11:59 AM", "12:59 PM", "1:59 PM",
          "2:59 PM", "3:59 PM", "4:59 PM", "5:59 PM", "6:59 PM", "7:59 PM", "8:59 PM",
          "9:59 PM", "10:59 PM", "11:59 PM"},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "3",
      condTableColumn = "CLEAN_END_HOUR",
      scope = ParameterScope.DATABASE)
  CLEAN_END_HOUR,

  /**
   * Seven choices; "1" pairs with "1 Day" at index 0 and "7" with "7 Days" at index 6.
   * condTableColumn names a column equal to the constant's name.
   */
  @AdvancedOption(
      description = "The number of days between cleaning",

      customValues = {"1", "2", "3", "4", "5", "6", "7"},
      customDisplayValues = {"1 Day", "2 Days", "3 Days", "4 Days", "5 Days", "6 Days", "7 Days"},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1",
      condTableColumn = "CLEAN_INTERVAL_DAYS",

      scope = ParameterScope.DATABASE)
  CLEAN_INTERVAL_DAYS,

  /**
   * Index 22, the default, pairs "22" with "10:00 PM". With CLEAN_END_HOUR at 3, the default
   * window in these metadata runs from 22:00 across midnight to 3:59.
   */
  @AdvancedOption(
      description = "The time the cleaner can start as hour number (0-23). "
          + "A value of 22 indicates cleaner will start at 10PM.",

      customValues = {
          "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
          "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23"},

      customDisplayValues = {
          "12:00 AM", "1:00 AM", "2:00 AM", "3:00 AM", "4:00 AM", "5:00 AM", "6:00 AM",
          "7:00 AM", "8:00 AM", "9:00 AM", "10:00 AM", "11:00 AM", "12:00 PM", "1:00 PM",
          "2:00 PM", "3:00 PM", "4:00 PM", "5:00 PM", "6:00 PM", "7:00 PM", "8:00 PM",
          "9:00 PM", "10:00 PM", "11:00 PM"},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "22",
      condTableColumn = "CLEAN_START_HOUR",

      scope = ParameterScope.DATABASE)
  CLEAN_START_HOUR,

  /**
   * Read-only BOOLEAN default "false", logUpdates false, REPOSITORY-only.
   */
  @AdvancedOption(
      description = "Determines if DPA should run in Cloud Subscription mode.",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      readOnly = true,
      logUpdates = false,
      visibility = ParameterVisibility.SUPPORT)
  CLOUD_SUBSCRIPTION_LICENSE,

  /**
   * Read-only with default "NONE"; no dataType, so getDataType reports the annotation's own
   * default.
   */
  @AdvancedOption(
      description = "If DPA is running in the cloud what is the vendor name.",
      scope = ParameterScope.REPOSITORY,
      defaultValue = "NONE",
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  CLOUD_VENDOR,

  /**
   * SYBASE-only BOOLEAN default "false", DATABASE scope.
   */
  @AdvancedOption(
      description = "Collect historical plans for Sybase procedures",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      databaseType = DatabaseType.SYBASE,

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  COLLECT_SYBASE_PROCEDURE_PLANS,

  /**
   * Empty allowed with no default, so getDefaultValue yields "" when no text survives;
   * getTakesEffect reports a server restart.
   */
  @AdvancedOption(
      description = "Insert hint for CONSS_x table. Example: 'WITH (TABLOCKX)' or ' /*+ APPEND */')",
      emptyValueAllowed = true,
      takesEffect = "On server restart",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  CONSS_INSERT_HINT,

  /**
   * Same attributes as CONSS_INSERT_HINT.
   */
  @AdvancedOption(
      description = "Insert hint for CONST_x table. Example: 'WITH (TABLOCKX)' or ' /*+ APPEND */')",
      emptyValueAllowed = true,
      takesEffect = "On server restart",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  CONST_INSERT_HINT,

  /**
   * Same attributes as CONSS_INSERT_HINT.
   */
  @AdvancedOption(
      description = "Insert hint for CONSW_x table. Example: 'WITH (TABLOCKX)' or ' /*+ APPEND */')",
      emptyValueAllowed = true,
      takesEffect = "On server restart",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  CONSW_INSERT_HINT,

  /**
   * Same attributes as CONSS_INSERT_HINT; in the sorted repository set CONSS, CONST and CONSW come
   * before CONTSS because 'S' sorts before 'T'.
   */
  @AdvancedOption(
      description = "Insert hint for CONTSS_x table. Example: 'WITH (TABLOCKX)' or ' /*+ APPEND */')",
      emptyValueAllowed = true,
      takesEffect = "On server restart",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  CONTSS_INSERT_HINT,

  /**
   * REPOSITORY-only BOOLEAN default "true"; the blank lines inside the annotation have no effect.
   */
  @AdvancedOption(
      description = "Show cookie-based pop-ups in DPA. Browsers that block cookies will result in "
          + "repetitive pop-up display, so you can set to False if this is the case. "
          + "Setting applies to all users.",

      dataType = ParameterDataType.BOOLEAN,

      defaultValue = "true",
      takesEffect = "Immediately",

      scope = ParameterScope.REPOSITORY)
  COOKIE_BASED_POPUPS_ALLOWED,

  /**
   * INTEGER default 90 with no bounds, in both scopes.
   */
  @AdvancedOption(
      description = "Sets the number of days to keep custom event data in addition to the 30 day history.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      visibility = ParameterVisibility.SUPPORT)
  CUSTOM_EVENTS_KEEP_DAYS,

  /**
   * Range 1.0 to 120.0 hours, five days, with default 24.
   */
  @AdvancedOption(
      description =
          "Limit (in hours) that can be entered for the range of a custom time "
              + "interval. Increasing this value and then using a high value can result "
              + "in degraded performance.",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "24",
      minValue = 1.0,
      maxValue = 120.0,
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT)
  CUSTOM_TIME_MAX_RANGE_IN_HOURS,

  /**
   * DOUBLE whose default is written as "2" without a decimal point; the string reaches
   * ParameterValue.createValue(DOUBLE, "2") unchanged.
   */
  @AdvancedOption(
      description =
          "Minimum average execution time for a SQL to appear in Longest Running "
              + "SQL table",
      takesEffect = "Immediately",
      dataType = ParameterDataType.DOUBLE,
      defaultValue = "2",
      scope = ParameterScope.DATABASE)
  DASHBOARD_MINIMUM_AVERAGE_SQL_WAITTIME,

  /**
   * INTEGER default 2 with no bounds, DATABASE-only.
   */
  @AdvancedOption(
      description = "Minimum number of executions required for a SQL to appear in Most Executed"
          + " SQL table",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "2",
      scope = ParameterScope.DATABASE)
  DASHBOARD_MINIMUM_EXECUTION_COUNT,

  /**
   * Read-only PRIVATE entry with default "On-premise", DATABASE-only.
   */
  @AdvancedOption(
      description = "Indicates where the database is deployed.",
      visibility = ParameterVisibility.PRIVATE,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      defaultValue = "On-premise")
  DATABASE_DEPLOYMENT,

  /**
   * The description is empty, so whether getDescription returns null depends on
   * StringUtils.isNotEmpty inside getStringValue. With no defaultValue and no emptyValueAllowed
   * set here, getDefaultValue can return null.
   */
  @AdvancedOption(
      description = "",
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  DATABASE_VERSION_DISPLAY,

  /**
   * Read-only PRIVATE BOOLEAN defaulting to "true".
   */
  @AdvancedOption(
      description = "Used to indicate whether the DB version has been updated after registration.",
      dataType = ParameterDataType.BOOLEAN,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE,
      defaultValue = "true")
  DATABASE_VERSION_UPDATED,

  /**
   * Both bounds are negative, -2.0 to -1.0, and the default -2 sits on the lower bound.
   */
  @AdvancedOption(
      description = "Value to use for dbpartitionnum parameter in snapshot queries (Db2 only)",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "-2",
      minValue = -2.0,
      maxValue = -1.0,
      takesEffect = "On monitor restart",

      databaseType = DatabaseType.DB2,
      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  DB2_DB_PARTITION_NUM,

  /**
   * DB2-only BOOLEAN default "false" in DATABASE scope; the next entry is its REPOSITORY-scoped
   * counterpart.
   */
  @AdvancedOption(
      description = "DPA will only monitor Db2 database specified in connection string",

      defaultValue = "false",
      dataType = ParameterDataType.BOOLEAN,
      takesEffect = "On monitor restart",

      databaseType = DatabaseType.DB2,
      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  DB2_MONITOR_SINGLE_DB,

  /**
   * REPOSITORY-only, so it is absent from the database set and isDefaultingToRepositoryValue is
   * false; DB2 support only.
   */
  @AdvancedOption(
      description = "Default value for DPA Db2 instance monitoring (does not affect currently "
          + "registered servers).",

      defaultValue = "false",
      dataType = ParameterDataType.BOOLEAN,
      takesEffect = "Immediately",

      databaseType = DatabaseType.DB2,
      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.REPOSITORY)
  DB2_MONITOR_SINGLE_DB_DEFAULT,

  /**
   * DB2-only BOOLEAN default "false" with PRIVATE visibility.
   */
  @AdvancedOption(
      description = "DPA will use the newer Db2 quick poll (Requires Db2 versions 9.5+). See "
          + "https://www.telletix.com/documentation/kbloader.aspx?kb=6000 for more information.",

      defaultValue = "false",
      dataType = ParameterDataType.BOOLEAN,
      takesEffect = "On monitor restart",

      databaseType = DatabaseType.DB2,
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE)
  DB2_USE_NEW_QUICKPOLL_QUERY,

  /**
   * DATE, read-only, logUpdates false, empty allowed; three SQL Server-family types supported.
   */
  @AdvancedOption(
      description = "Marks the time from which the next hourly summarization of deadlocks can "
          + "summarize the data.",
      scope = ParameterScope.DATABASE,
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      dataType = ParameterDataType.DATE,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.PRIVATE)
  DEADLOCK_HOURLY_SUMMARY_TIME,

  /**
   * Range 1.0 to 500.0, default 100, in both scopes.
   */
  @AdvancedOption(
      description = "The number of deadlocks displayed in the Deadlock List for the given time period.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 1.0,
      maxValue = 500.0,
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT)
  DEADLOCK_LIST_SIZE,

  /**
   * INTEGER default 2000 with a floor of 1.0 and no ceiling.
   */
  @AdvancedOption(
      description = "The maximum number of deadlock rows inserted in a single batch",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "2000",
      minValue = 1.0,
      takesEffect = "On monitor restart",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  DEADLOCK_POLL_BATCH_SIZE,

  /**
   * BOOLEAN default "false" in both scopes, for SQLSERVER, AZURESQLDB and AZURESQLMI.
   */
  @AdvancedOption(
      description = "Enable collection of Deadlock data (supported for SQL Server 2012 and later "
          + "and Azure Database V12).",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "Immediately",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  DEADLOCK_POLL_ENABLED,

  /**
   * Empty allowed with no default, so getDefaultValue gives "" when no text survives.
   */
  @AdvancedOption(
      description = "Custom sql FROM clause for testing of deadlock poll",
      emptyValueAllowed = true,
      takesEffect = "On monitor restart",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  DEADLOCK_POLL_FAKE_FROM_CLAUSE,

  /**
   * Default 300 seconds is five minutes; the minimum 60.0 is one minute and the maximum is
   * 100000.0.
   */
  @AdvancedOption(
      description = "Set the interval in seconds at which the DPA collects deadlock information.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "300",
      minValue = 60.0,
      maxValue = 100000.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT)
  DEADLOCK_POLL_INTERVAL,

  /**
   * Default 2048 KB is 2 MB; the floor is 192.0 KB and there is no ceiling.
   */
  @AdvancedOption(
      description = "Maximum memory (in kilobytes) used by the default DPA Extended Event Session. "
          + "See https://www.telletix.com/documentation/kbloader.aspx?kb=MT36822 for more "
          + "information.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "2048",
      minValue = 192.0,
      takesEffect = "On monitor restart if the session doesn't exist",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT)
  DEADLOCK_POLL_SQL_SERVER_DEFAULT_SESSION_MAX_MEMORY_KB,

  /**
   * Read-only PRIVATE with logUpdates false, for SQLSERVER and AZURESQLMI but not AZURESQLDB; no
   * default, so getDefaultValue can return null.
   */
  @AdvancedOption(
      description = "Parameter to be passed to sys.fn_xe_file_target_read_file function when "
          + "polling deadlock data from event file target.",
      scope = ParameterScope.DATABASE,
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.PRIVATE)
  DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_NAME,

  /**
   * LONG companion of the file-name entry above with the same support list. A null default sends
   * getDefaultValueObject into the numeric branch, which builds from "0".
   */
  @AdvancedOption(
      description = "Parameter to be passed to sys.fn_xe_file_target_read_file function when "
          + "polling deadlock data from event file target.",
      dataType = ParameterDataType.LONG,
      scope = ParameterScope.DATABASE,
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.PRIVATE)
  DEADLOCK_POLL_SQL_SERVER_EVENT_FILE_INITIAL_FILE_OFFSET,

  /**
   * Floor equals the default of 10; maximum 10000.0.
   */
  @AdvancedOption(
      description = "Number of database identifiers collected from SQL server deadlock XML resources "
          + "section.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10",
      minValue = 10.0,
      maxValue = 10000.0,
      scope = ParameterScope.DATABASE,
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      takesEffect = "On monitor restart",
      visibility = ParameterVisibility.SUPPORT)
  DEADLOCK_POLL_SQL_SERVER_EXAMINED_DB_RESOURCE_COUNT,

  /**
   * BOOLEAN default "true" in both scopes, SQL Server family only.
   */
  @AdvancedOption(
      description = "Enable collection of Deadlocks that have no Victims.",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "Immediately",

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT)
  DEADLOCK_POLL_SQL_SERVER_NO_VICTIM_COLLECTION_ENABLED,

  /**
   * Display strings differ from codes: "event_file" at index 1, the default, shows as "Event
   * file", and "ring_buffer" shows as "Ring buffer".
   */
  @AdvancedOption(
      description = "The target for the Extended Event Session, which is used to capture deadlock "
          + "events. If the selected target is not available, the other target is used. Affects "
          + "only customized Extended Event Session.",
      defaultValue = "event_file",
      customValues = {"ring_buffer", "event_file"},
      customDisplayValues = {"Ring buffer", "Event file"},
      takesEffect = "On monitor restart",

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT)
  DEADLOCK_POLL_SQL_SERVER_PREFERRED_TARGET,

  /**
   * Default session name given as plain text; both scopes and the three SQL Server-family types.
   */
  @AdvancedOption(
      description = "Name of the Extended Event Session used by DPA to collect deadlock information. "
          + "If default name is used, DPA creates the session when it doesn't exist.",
      defaultValue = "dpa_deadlock_capture",
      takesEffect = "On monitor restart",

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT)
  DEADLOCK_POLL_SQL_SERVER_SESSION_NAME,

  /**
   * DATE, read-only, logUpdates false, empty allowed, PRIVATE; a missing default becomes "".
   */
  @AdvancedOption(
      description = "The time up to which deadlock data can be summarized.",
      dataType = ParameterDataType.DATE,
      readOnly = true,
      logUpdates = false,
      emptyValueAllowed = true,

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE)
  DEADLOCK_SUMMARY_CUTOFF_TIME,

  /**
   * Same attributes as DEADLOCK_SUMMARY_CUTOFF_TIME.
   */
  @AdvancedOption(
      description = "Marks the time from which the next ten-minute summarization of deadlocks can "
          + "summarize the data.",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      dataType = ParameterDataType.DATE,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE)
  DEADLOCK_TEN_MINUTE_SUMMARY_TIME,

  /**
   * LONG default "-1", REPOSITORY-only and PRIVATE.
   */
  @AdvancedOption(
      description = "The default alert email template id.",
      dataType = ParameterDataType.LONG,
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE,
      defaultValue = "-1")
  EMAIL_TEMPLATE_DEFAULT,

  /**
   * ORACLE-only read-only entry with no default; getDefaultValue can return null.
   */
  @AdvancedOption(
      description = "The Oracle default tablespace that will hold repository tables.",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      takesEffect = "Immediately",
      readOnly = true)
  DEFAULT_TABLESPACE,

  /**
   * ORACLE-only BOOLEAN default "false" in both scopes.
   */
  @AdvancedOption(
      description =
          "If true, currently blocked sessions count is not queried for Oracle "
              + "10g and up instances (applies to Currently Blocked count in Current view).",
      takesEffect = "Immediately",
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  DISABLE_BLOCKED_SESSIONS_QUERY_ORA10ANDUP,

  @AdvancedOption(
      description = "Disable all maintenance notifications.",
      takesEffect = "Immediately",
      minValue = 1.0,
      maxValue = 9999.0,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  DISABLE_MAINTENANCE_NOTIFICATIONS,

  /**
   * INTEGER default 1750 with no bounds; NON_DOUBLE_BYTE_CHUNK_LENGTH defaults to 3500, exactly
   * twice this.
   */
  @AdvancedOption(
      description = "Defines how much data to store in NVARCHAR(2000)",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1750",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  DOUBLE_BYTE_CHUNK_LENGTH,

  /**
   * Read-only BOOLEAN default "false", REPOSITORY scope.
   */
  @AdvancedOption(
      description = "True if this Repo database supports double byte characters",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  DOUBLE_BYTE_SYSTEM,

  /**
   * Default 3600000 ms is one hour; the floor of 1000.0 ms is one second.
   */
  @AdvancedOption(
      description =
          "Duplicate monitoring exceptions will be logged only once in this "
              + "time period (in milliseconds)",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "3600000",
      minValue = 1000.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  DUPLICATE_ERROR_LOG_THRESHOLD,

  /**
   * Seven types, leaving out POSTGRESQL and SYBASE; SYBASE_ENABLE_SQLSTATS later covers SYBASE
   * with default "false".
   */
  @AdvancedOption(
      description = "If true, stats will be collected",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "Immediately",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  ENABLE_SQLSTATS,

  /**
   * Range 1.0 to 365.0 days, default 90.
   */
  @AdvancedOption(
      description = "Age (in days) in which the password encryption passphrase is considered old",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      minValue = 1.0,
      maxValue = 365.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  ENCRYPTION_PASSPHRASE_AGE_WARNING,

  /**
   * Read-only PRIVATE REPOSITORY entry with empty values allowed and no default, so
   * getDefaultValue gives "" when no text survives; the three ENC_ entries after it share these
   * attributes.
   */
  @AdvancedOption(
      description = "DPA encryption passphrase (encrypted).",
      readOnly = true,
      emptyValueAllowed = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  ENC_EPP,

  @AdvancedOption(
      description = "DPA encryption passphrase timestamp.",
      emptyValueAllowed = true,
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  ENC_PPTS,

  @AdvancedOption(
      description = "DPA encryption passphrase validation string.",
      emptyValueAllowed = true,
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  ENC_PPVS,

  @AdvancedOption(
      description = "DPA encryption type if not default.",
      emptyValueAllowed = true,
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  ENC_TYPE,

  /**
   * Default 0 with no minValue; the description gives 0 a special meaning.
   */
  @AdvancedOption(
      description =
          "Number of days of historical data to use for baseline value calculations. "
              + "If 0, CLEAN_DAYS_OF_DETAIL value is used.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "0",
      takesEffect = "Immediately",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  HISTORICAL_DAYS_FOR_BASELINE,

  /**
   * deleteIfDefault false makes isDeletingRecordOnDefaultValue return false here, while the
   * fallback for a missing annotation is true. Read-only with default "STOPPED".
   */
  @AdvancedOption(
      description = "Status of the IDC [STARTED,STOPPED]",
      deleteIfDefault = false,
      logUpdates = false,
      readOnly = true,
      defaultValue = "STOPPED",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  IDC_STATUS,

  /**
   * Read-only, empty allowed, REPOSITORY scope; a missing default becomes "".
   */
  @AdvancedOption(
      description = "DPA secure URL",
      emptyValueAllowed = true,
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  IDC_WIZARD_SECURE_URL,

  /**
   * Same attributes as IDC_WIZARD_SECURE_URL.
   */
  @AdvancedOption(
      description = "DPA URL",
      emptyValueAllowed = true,
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  IDC_WIZARD_URL,

  /**
   * Range 1.0 to 400.0 hours, default 48.
   */
  @AdvancedOption(
      description =
          "Maximum number of hours to search for session activity that happened "
              + "before the Idle Blocker was detected.  Maximum=400",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      takesEffect = "Immediately",
      defaultValue = "48",
      minValue = 1.0,
      maxValue = 400.0)
  IDLE_BLOCKER_ACTIVITY_SEARCH_LIMIT,

  /**
   * Six types listed; SYBASE, DB2 and MARIADB are absent, so isDatabaseTypeSupported returns false
   * for them. The same six-type list recurs across the index analysis entries.
   */
  @AdvancedOption(
      description = "Enables Index Analysis. If set to false, DPA will not analyze Missing "
          + "Index data.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_ENABLED,

  /**
   * Per-day ceiling 200.0 is ten times the per-hour ceiling 20.0 below; defaults are 100 and 5.
   */
  @AdvancedOption(
      description = "The number of top SQLs by wait time per day that index analysis will examine.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 0.0,
      maxValue = 200.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT)
  INDEX_ANALYSIS_TOP_SQLS_PER_DAY,

  /**
   * Range 0.0 to 20.0, default 5; the description string joins two literals.
   */
  @AdvancedOption(
      description =
          "The number of top SQLs by wait time per hour that index " + "analysis will examine.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 0.0,
      maxValue = 20.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT)
  INDEX_ANALYSIS_TOP_SQLS_PER_HOUR,

  /**
   * Range 2.0 to 50.0, default 5.
   */
  @AdvancedOption(
      description =
          "The threshold used to determine inefficient queries, based on "
              + "relative number of reads per row.  SQLs with CRE scores above this "
              + "threshold are considered inefficient.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 2.0,
      maxValue = 50.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT)
  INDEX_ANALYSIS_CRE_SCORE,

  /**
   * Worked from the description: a wait time of 100 with the default 5 percent gives 100 × 0.05 =
   * 5. Range 0.0 to 100.0.
   */
  @AdvancedOption(
      description =
          "The percent of wait time to use as the score for Missing Indexes,"
              + " unknown objects, etc. The score will be this percentage of the wait steps wait "
              + "time (wait time (100) x .05 = 5)",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 0.0,
      maxValue = 100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT)
  INDEX_ANALYSIS_DEFAULT_SCORE_PERCENT,

  /**
   * Percentile between 0.0 and 100.0, default 75.
   */
  @AdvancedOption(
      description = "For index analysis, only keep plan steps that have row counts "
              + "that are above this percentile. Set to 0 to include all.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "75",
      minValue = 0.0,
      maxValue = 100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT)
  INDEX_ANALYSIS_STEP_MIN_ROW_PERCENTILE,

  /**
   * Row count between 0.0 and 1000000.0, default 1000.
   */
  @AdvancedOption(
      description = "For index analysis, only keep plan steps that have row counts "
              + "that are above this number. Set to 0 to include all.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1000",
      minValue = 0.0,
      maxValue = 1000000.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT)
  INDEX_ANALYSIS_STEP_MIN_ROWS,

  /**
   * Percentage between 0.0 and 100.0, default 7.
   */
  @AdvancedOption(
      description = "For index analysis, only keep plan steps that have step row counts "
              + "above this percentage of table rows. Set to 0 to include all.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "7",
      minValue = 0.0,
      maxValue = 100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT)
  INDEX_ANALYSIS_STEP_MIN_TABLE_ROWS_PERCENT,

  /**
   * ORACLE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "For index analysis, flush monitoring information prior to retrieving "
          + "table churn statistics.",
      takesEffect = "Immediately",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",

      databaseType = DatabaseType.ORACLE,

      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_FLUSH_STATS,

  /**
   * Four types: ORACLE, SQLSERVER, AZURESQLDB and AZURESQLMI; POSTGRESQL and MYSQL, present in the
   * neighbouring lists, are left out.
   */
  @AdvancedOption(
      description = "Includes updates in computation of average data churn",
      takesEffect = "Immediately",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",

      databaseType = {
        DatabaseType.ORACLE,
        DatabaseType.SQLSERVER,
        DatabaseType.AZURESQLDB,
        DatabaseType.AZURESQLMI
      },

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_DATA_CHURN_INCLUDE_UPDATES,

  /**
   * BOOLEAN default "true" with the six-type list.
   */
  @AdvancedOption(
      description = "Determines if DPA verifies that all plan step predicates are indexed.",
      takesEffect = "Immediately",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_INDEXED_PREDICATES,

  /**
   * Declared after INDEX_ANALYSIS_ entries, but the sets sort by name, so BEST_PRACTICES_ entries
   * come before any INDEX_ANALYSIS_ entry there.
   */
  @AdvancedOption(
      description = "Determines if DPA verifies that all foreign keys (FKs) defined on a "
          + "table are indexed when it compiles table tuning advice.",

      takesEffect = "Immediately",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL, DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_INDEXED_FK,

  /**
   * BOOLEAN default "true", both scopes, six types.
   */
  @AdvancedOption(
      description =
          "Determines if DPA checks for overlapping indexes when it compiles "
              + "table tuning advice.",
      takesEffect = "Immediately",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_OVERLAPPING_INDEXES,

  /**
   * Range 1.0 to 100.0 columns, default 1.
   */
  @AdvancedOption(
      description = "The minimum number of leading edge columns that indexes must share "
          + "to be classified as overlapping. Avoiding overlapping indexes is a best practice.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1",
      minValue = 1.0,
      maxValue = 100.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_NUMBER_OF_OVERLAPPING_COLUMNS,

  /**
   * BOOLEAN default "true", six types.
   */
  @AdvancedOption(
      description = "Determines if DPA checks for wide indexes when it compiles table tuning advice.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_WIDE_INDEXES,

  /**
   * minValue 5.0 equals the default, so five columns is both the floor and the default.
   */
  @AdvancedOption(
      description =
          "Sets the minimum number of columns that an index must contain to "
              + "be classified as wide.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 5.0,
      maxValue = 100.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_NUMBER_OF_COLUMNS_IN_WIDE_INDEX,

  /**
   * Size in bytes between 1.0 and 2000.0, default 200.
   */
  @AdvancedOption(
      description =
          "Sets the minimum size of an index in bytes that is classified as wide.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "200",
      minValue = 1.0,
      maxValue = 2000.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_WIDE_INDEX_SIZE,

  /**
   * BOOLEAN default "true", six types.
   */
  @AdvancedOption(
      description = "Determines if DPA verifies that the table has at least one index when "
          + "it compiles table tuning advice.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_INDEX_ON_TABLE,

  /**
   * Default SAMPLED is index 0 of three codes; SQLSERVER, AZURESQLDB and AZURESQLMI only.
   */
  @AdvancedOption(
      description =
          "Specifies the level of scanning done by the query that detects "
              + "index fragmentation. It can be adjusted if long wait times occur when you open "
              + "a table tuning advisor. SAMPLED is the default. LIMITED scans the smallest number "
              + "of pages and can improve query performance in large-scale or slower environments. "
              + "DISABLE disables the query.",
      takesEffect = "Within two minutes (must clear query cache)",
      defaultValue = "SAMPLED",
      customValues = {"SAMPLED", "LIMITED", "DISABLED"},
      customDisplayValues = {"SAMPLED", "LIMITED", "DISABLED"},

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_FRAGMENTATION_QUERY,

  /**
   * BOOLEAN default "true", six types.
   */
  @AdvancedOption(
      description = "Determines if DPA verifies that the table has a primary key (PK) when "
          + "it compiles table tuning advice.",

      takesEffect = "Immediately",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  BEST_PRACTICES_PK_ON_TABLE,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Determines if the DPA login screen displays a warning when DPA detects an "
          + "unsupported browser. This Setting applies to all DPA users.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.REPOSITORY)
  BROWSER_SUPPORT_WARNING,

  /**
   * Range 0.0 to 1000.0 tables, default 250.
   */
  @AdvancedOption(
      description = "Number of tables to run the churn poll against.",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "250",
      minValue = 0.0,
      maxValue = 1000.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  CHURN_POLL_NUMBER_OF_TABLES,

  /**
   * Range 0.0 to 90.0 days, default 35.
   */
  @AdvancedOption(
      description = "Number of calendar days to look back for churn tables.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "35",
      minValue = 0.0,
      maxValue = 90.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  CHURN_POLL_NUMBER_OF_DAYS,

  /**
   * Range 0.0 to 90.0 days, default 7.
   */
  @AdvancedOption(
      description = "Number of calendar days to look back for newly created churn tables.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "7",
      minValue = 0.0,
      maxValue = 90.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  CHURN_POLL_NUMBER_OF_NEW_TABLE_DAYS,

  /**
   * Range 24.0 to 720.0 hours, one to thirty days, with default 75.
   */
  @AdvancedOption(
      description = "The number of hours between churn polls before we reset baselines.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "75",
      minValue = 24.0,
      maxValue = 720.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  CHURN_POLL_RESET_BASELINES_HOURS,

  /**
   * Warning default 50 within 0.0 to 100.0; the critical entry below defaults to 85 with the same
   * bounds.
   */
  @AdvancedOption(
      description = "If an access step processes more than this % of the total rows in "
          + "the index/table, the step has a warning status in the Table Tuning Advisor. "
          + "Row count is based on the most recent statistics.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "50",
      minValue = 0.0,
      maxValue = 100.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_STEP_THRESHOLD_WARNING,

  /**
   * Critical default 85; no code here checks that it stays above the warning value.
   */
  @AdvancedOption(
      description = "If an access step processes more than this % of the total rows in "
          + "the index/table, the step has a critical status in the Table Tuning Advisor. "
          + "Row count is based on the most recent statistics.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "85",
      minValue = 0.0,
      maxValue = 100.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_STEP_THRESHOLD_CRITICAL,

  /**
   * BOOLEAN default "true", six types.
   */
  @AdvancedOption(
      description = "If false, DPA does not calculate the % of table/index rows an "
          + "access step processes, and the Table Tuning Advisor does not show warning or "
          + "critical status for steps that process a high % of rows.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ANALYSIS_STEP_STATUS_CALCULATION,

  /**
   * PRIVATE BOOLEAN default "false", DATABASE-only.
   */
  @AdvancedOption(
      description = "Indicates whether there was a successful backfill of index advisors on "
          + "monitor startup or the job has already run.",

      dataType = ParameterDataType.BOOLEAN,
      takesEffect = "Immediately",
      visibility = ParameterVisibility.PRIVATE,
      defaultValue = "false",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = ParameterScope.DATABASE)
  INDEX_ADVISORS_BACKFILLED,

  /**
   * BOOLEAN default "true", six types, both scopes.
   */
  @AdvancedOption(
      description = "Enables the Index advisors feature. If disabled, index advice will not "
          + "be available under the Tuning tab.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ADVISORS_ENABLED,

  /**
   * BOOLEAN default "false", six types.
   */
  @AdvancedOption(
      description = " If TRUE, in some cases DPA's index advisors might recommend creating an index "
          + "that does not conform to table tuning best practices.",

      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ADVISORS_BEST_PRACTICES_OVERRIDE,

  /**
   * INTEGER default 1 equal to its floor 1.0; the description string is split across two literals
   * joined with +.
   */
  @AdvancedOption(description =
      "Limit to exclude index advice calculation for queries with negligible wait time" +
          " (in seconds).",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      minValue = 1.0,
      defaultValue = "1",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  INDEX_ADVISORS_WAIT_LIMIT,

  /**
   * Read-only with default "MANUAL", REPOSITORY scope.
   */
  @AdvancedOption(
      description = "Was the DPA install from an image i.e. AMI or from a manual install.",
      defaultValue = "MANUAL",
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  INSTALL_TYPE,

  /**
   * Range 2.0 to 20.0 instances, default 5.
   */
  @AdvancedOption(
      description = "Number of instances to show in instance trend charts on dashboard",
      takesEffect = "Immediately after clearing chart cache",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 2.0,
      maxValue = 20.0,
      visibility = ParameterVisibility.SUPPORT)
  INSTANCE_TREND_CHARTS_INSTANCES,

  /**
   * PRIVATE INTEGER default 0 for ORACLE, SQLSERVER and AZURESQLMI.
   */
  @AdvancedOption(
      description = "Stores the number of files detected on a monitored instance"
          + " when IO_STATS_POLL_FILE_LIMIT is exceeded",
      visibility = ParameterVisibility.PRIVATE,
      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "0",
      scope = ParameterScope.DATABASE)
  IO_STATS_POLL_DB_FILE_COUNT,

  /**
   * Four codes in the order AUTO_ON, MANUAL_OFF, MANUAL_ON, AUTO_OFF; PLANPOLL_COLLECT_PREDICATES
   * lists the same codes in another order, so an index means different codes in the two arrays.
   */
  @AdvancedOption(
      description = "Enable collection of IO Performance data",
      takesEffect = "On monitor restart",

      defaultValue = "AUTO_ON",
      customValues = {"AUTO_ON", "MANUAL_OFF", "MANUAL_ON", "AUTO_OFF"},
      customDisplayValues = {"AUTO_ON", "MANUAL_OFF", "MANUAL_ON", "AUTO_OFF"},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  IO_STATS_POLL_ENABLED,

  /**
   * Floor 0.0 with no ceiling; default 250.
   */
  @AdvancedOption(
      description = "The maximum number of files on a monitored database before collection of IO "
          + "Performance data is automatically disabled (may be overridden for individual "
          + "database instances)",
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "250",
      minValue = 0.0,
      visibility = ParameterVisibility.SUPPORT)
  IO_STATS_POLL_FILE_LIMIT,

  /**
   * Seven interval choices; the default "20" is index 4.
   */
  @AdvancedOption(
      description = "Set the interval in seconds at which IO Performance data will be collected",
      takesEffect = "On monitor restart",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "20",
      customValues = {"5", "10", "12", "15", "20", "30", "60"},
      customDisplayValues = {"5", "10", "12", "15", "20", "30", "60"},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  IO_STATS_POLL_INTERVAL,

  /**
   * The default WEEK_DAYS_ONLY is index 1 and displays as "Weekdays Only (M-F)".
   */
  @AdvancedOption(
      description =
          "The 'typical hour' calculation on Storage I/O charts compares a given "
              + "hour of the day to the same hour on prior days. This option determines which days "
              + "of the week are included for prior days.",
      takesEffect = "Immediately",

      defaultValue = "WEEK_DAYS_ONLY",
      customValues = {"ALL_DAYS", "WEEK_DAYS_ONLY", "SAME_DAY_OF_WEEK"},
      customDisplayValues = {
        "All Days of the Week", "Weekdays Only (M-F)", "Same Day of Week"
      },

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  IO_TYPICAL_HOUR_CALCULATION,

  /**
   * INTEGER default 30 with no bounds.
   */
  @AdvancedOption(
      description =
          "Set the number of days back to include in the typical hour calculation "
              + "when IO_TYPICAL_HOUR_CALCULATION is set to 'All Days' or 'Weekdays Only'",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  IO_TYPICAL_HOUR_DAYS_BACK,

  /**
   * Range 1.0 to 99.0, default 85.
   */
  @AdvancedOption(
      description = "Percentile to use in typical hour calculations for Storage I/O feature",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "85",
      minValue = 1.0,
      maxValue = 99.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  IO_TYPICAL_HOUR_PERCENTILE,

  /**
   * Twelve choices "1" to "12"; the default "12" is the last, at index 11.
   */
  @AdvancedOption(
      description =
          "Set the number of weeks back to use in the typical hour calculation "
              + "when IO_TYPICAL_HOUR_CALCULATION is set to 'Same Day of Week'",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "12",
      customValues = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"},
      customDisplayValues = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"},

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  IO_TYPICAL_HOUR_WEEKS_BACK,

  /**
   * Read-only BOOLEAN default "false" for ORACLE and SQLSERVER only.
   */
  @AdvancedOption(
      description = "Indicates if the database was originally registered in legacy DPA "
          + "(Ignite 6.x)",

      dataType = ParameterDataType.BOOLEAN,
      readOnly = true,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER},

      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  ISLEGACY,

  /**
   * Default 180 seconds is three minutes; floor 1.0.
   */
  @AdvancedOption(
      description = "JDBC socket timeout in seconds for monitored database connections",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "180",
      minValue = 1.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  JDBC_SOCKET_TIMEOUT_SECS,

  /**
   * Read-only DATE, logUpdates false, empty allowed.
   */
  @AdvancedOption(
      description = "Date of last index analysis",
      dataType = ParameterDataType.DATE,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  LAST_IA_DATE,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Automatically apply new licenses when found on License Server.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  LICENSE_AUTO_UPDATE,

  /**
   * Range 1.0 to 2000.0 items, default 250.
   */
  @AdvancedOption(
      description =
          "The maximum number of Virtual Machines retrieved from the repository and listed "
              + "on the \"Link Database Instance to Virtual Machine\" page.",
      minValue = 1.0,
      maxValue = 2000.0,
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "250",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  LIMIT_OF_VM_ITEMS,

  /**
   * minValue 0.0 admits zero; default 30 seconds.
   */
  @AdvancedOption(
      description = "The maximum number of seconds allowed for the generation of a live plan before "
          + "the query will timeout",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 0.0)
  LIVE_PLAN_QUERY_TIMEOUT,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Prevents ';' from being entered into all live plan parameters.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  LIVE_PLAN_SQL_INJECTION_PROTECTION,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Display domain name on login page.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  LOGIN_SHOW_DOMAIN_NAME,

  /**
   * Same attributes as LOGIN_SHOW_DOMAIN_NAME.
   */
  @AdvancedOption(
      description = "Display DPA version on login page.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  LOGIN_SHOW_DPA_VERSION,

  /**
   * REPOSITORY-only BOOLEAN, but default "false" unlike the two login entries before it.
   */
  @AdvancedOption(
      description = "Display repository name on login page.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  LOGIN_SHOW_REPO_NAME,

  /**
   * BOOLEAN default "false"; its description ties it to LOGIN_FILL_USER below, which defaults to
   * "true".
   */
  @AdvancedOption(
      description =
          "If True, DPA uses info from repo.properties to fill in the Username "
              + "during login. If False, DPA uses the browser cookies. Users must enter the "
              + "username the first time they log in from a new browser.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  LOGIN_FILL_REPO_USER,

  /**
   * BOOLEAN default "true"; the description makes it the gate for LOGIN_FILL_REPO_USER.
   */
  @AdvancedOption(
      description =
          "If True, the LOGIN_FILL_REPO_USER setting determines how to fill in "
              + "the Username on the login dialog. If False, the Username is never "
              + "automatically filled in and is not stored in browser cookies.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  LOGIN_FILL_USER,

  /**
   * Read-only DATE, logUpdates false, empty allowed, DATABASE scope.
   */
  @AdvancedOption(
      description = "The last time the cleaner ran",
      dataType = ParameterDataType.DATE,
      scope = ParameterScope.DATABASE,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  LRCLEAN,

  /**
   * Range 1.0 to 9999.0 days, default 15.
   */
  @AdvancedOption(
      description =
          "The number of days a maintenance expiration notification should snooze "
              + "before being displayed again.",
      takesEffect = "Immediately",
      minValue = 1.0,
      maxValue = 9999.0,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "15",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MAINTENANCE_EXPIRED_SNOOZE_DAYS,

  /**
   * Range 1.0 to 9999.0 days, default 90.
   */
  @AdvancedOption(
      description =
          "The number of days left on a maintenance license before being "
              + "notified that it is expiring.",
      takesEffect = "Immediately",
      minValue = 1.0,
      maxValue = 9999.0,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MAINTENANCE_EXPIRING_THRESHOLD,

  /**
   * INTEGER default 1, no bounds.
   */
  @AdvancedOption(
      description = "Specifies then number of monitored databases required for filter to display.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1",
      visibility = ParameterVisibility.SUPPORT)
  MAIN_PAGE_FILTER_THRESHOLD,

  /**
   * Floor 0.0, no ceiling, default 500.
   */
  @AdvancedOption(
      description =
          "The maximum number of monitor databases before alarms do not show on the main page",
      takesEffect = "Immediately",
      minValue = 0.0,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "500",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MAIN_PAGE_MAX_DATABASES_FOR_ALARMS,

  /**
   * Floor 0.0, no ceiling, default 25.
   */
  @AdvancedOption(
      description =
          "The maximum number of monitor databases before the action menu does "
              + "not show on the main page in IE 8 and below.",
      takesEffect = "Immediately",
      minValue = 0.0,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "25",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MAIN_PAGE_MAX_DBS_FOR_ACTION_MENU_IE6,

  /**
   * Range 1.0 to 100.0 databases per batch, default 5.
   */
  @AdvancedOption(
      description =
          "The number of databases registered at a time for mass registration. After "
              + "each batch the system will wait, then do a system check for memory and stats "
              + "before registering the next set of dbs.",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 1.0,
      maxValue = 100.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MASS_REG_BATCH_LIMIT,

  /**
   * Range 1.0 to 100.0 retries, default 10.
   */
  @AdvancedOption(
      description =
          "The number of times the system will retry if the memory is below the "
              + "accepted limit in mass registration, before it tries to register the next batch "
              + "of databases.",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10",
      minValue = 1.0,
      maxValue = 100.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MASS_REG_BATCH_MEMORY_RETRY_LIMIT,

  /**
   * Default "UTF-8" with no dataType, so getDataType reports the annotation's own default.
   */
  @AdvancedOption(
      description = "The character encoding of the mass registration file.",
      takesEffect = "Immediately",
      defaultValue = "UTF-8",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MASS_REG_FILE_ENCODING,

  /**
   * Default 360 seconds within 0.0 to 540.0, the same range as SQLSTATS_FETCH_TIME_LIMIT_SECS.
   */
  @AdvancedOption(
      description =
          "The time in seconds that the stats fetch is considered to be healthy "
              + "for registering databases via mass registration.",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "360",
      minValue = 0.0,
      maxValue = 540.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MASS_REG_SQLSTATS_FETCH_TIME_LIMIT_IN_SECS,

  /**
   * Range 1.0 to 300.0, default 20.
   */
  @AdvancedOption(
      description =
          "The minimum  number of databases that is required to do the stats "
              + "fetch health check for mass registration.",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "20",
      minValue = 1.0,
      maxValue = 300.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MASS_REG_SQLSTATS_MIN_DB_COUNT,

  /**
   * Percentage 1.0 to 100.0, default 50.
   */
  @AdvancedOption(
      description =
          "The percent of databases that need to be failing to mark stats fetch "
              + "health check as failing for mass registration.",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "50",
      minValue = 1.0,
      maxValue = 100.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MASS_REG_SQLSTATS_MIN_PERCENT_FAILING,

  /**
   * Default 120 seconds is two minutes; the ceiling 3600.0 is one hour.
   */
  @AdvancedOption(
      description =
          "The time to wait between batches of databases to register for mass " + "registration.",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "120",
      minValue = 1.0,
      maxValue = 3600.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  MASS_REG_WAIT_BETWEEN_BATCHES_TIME_IN_SEC,

  /**
   * Floor 1.0, default 50000.
   */
  @AdvancedOption(
      description = "Limit for number of rows processed when building blocker hierarchy",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "50000",
      minValue = 1.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  MAXIMUM_LOCKING_ROWS,

  /**
   * Read-only INTEGER default "-1", logUpdates false.
   */
  @AdvancedOption(
      description = "When DPA is running in Subscription mode, identifies the minute within the "
          + "hour when DPA was first started.",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "-1",
      readOnly = true,
      logUpdates = false,
      visibility = ParameterVisibility.SUPPORT)
  METERING_START_MINUTE,

  /**
   * Read-only, empty allowed, logUpdates false; a missing default becomes "".
   */
  @AdvancedOption(
      description = "When DPA is running in Subscription mode, identifies the timestamp "
          + "when usage data was last successfully reported.",
      scope = ParameterScope.REPOSITORY,
      emptyValueAllowed = true,
      logUpdates = false,
      readOnly = true,
      visibility = ParameterVisibility.SUPPORT)
  METERING_USAGE_TIMESTAMP,

  /**
   * BOOLEAN default "true" in both scopes.
   */
  @AdvancedOption(
      description =
          "Enable Baseline feature, if this is false then the button to toggle baseline on "
              + "and off will not display and baselines will not show.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  METRICS_BASELINE_ENABLED,

  /**
   * Range 1.0 to 99.0, default 80.
   */
  @AdvancedOption(
      description = "Percentile to use in typical hour calculations for Baseline feature",
      takesEffect = "Immediately",
      minValue = 1.0,
      maxValue = 99.0,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "80",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  METRICS_BASELINE_PERCENTILE,

  /**
   * Same three codes and display strings as IO_TYPICAL_HOUR_CALCULATION; the default
   * WEEK_DAYS_ONLY is index 1.
   */
  @AdvancedOption(
      description = "The baseline calculation on Resource Metric charts compares a given hour (e.g. "
          + "2pm-3pm) to the same hour on prior days. This option determines which days of the week "
          + "are included for prior days.",

      defaultValue = "WEEK_DAYS_ONLY",
      customValues = {"ALL_DAYS", "WEEK_DAYS_ONLY", "SAME_DAY_OF_WEEK"},
      customDisplayValues = {"All Days of the Week", "Weekdays Only (M-F)", "Same Day of Week"},

      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  METRICS_BASELINE_TYPICAL_HOUR_CALCULATION,

  /**
   * Floor 1.0, default 100.
   */
  @AdvancedOption(
      description = "The number of CON_METRICS_DETAIL rows inserted into in a single batch",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 1.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  METRICS_BATCH_SIZE,

  /**
   * Default 1855 days with a ceiling of 4100.0.
   */
  @AdvancedOption(
      description = "Number of distinct days of metrics daily data (CON_METRICS_DAY) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1855",
      minValue = 1.0,
      maxValue = 4100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  METRICS_CLEAN_DAYS_OF_DAILY,

  /**
   * Range 1.0 to 1100.0, default 30.
   */
  @AdvancedOption(
      description = "Number of distinct days of metrics detail data (CON_METRICS_DETAIL) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0,
      maxValue = 1100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  METRICS_CLEAN_DAYS_OF_DETAIL,

  /**
   * Range 1.0 to 2100.0, default 90.
   */
  @AdvancedOption(
      description = "Number of distinct days of metrics hourly data (CON_METRICS_HOUR) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      minValue = 1.0,
      maxValue = 2100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  METRICS_CLEAN_DAYS_OF_HOURLY,

  /**
   * Range 1.0 to 1100.0, default 30.
   */
  @AdvancedOption(
      description = "Number of distinct days of metrics ten minute data (CON_METRICS_TEN_MINUTE) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0,
      maxValue = 1100.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  METRICS_CLEAN_DAYS_OF_TEN_MINUTE,

  /**
   * DATABASE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Enable database resource metrics data collection",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.DATABASE)
  METRICS_ENABLED,

  /**
   * Default 3 with no minValue; the description gives 0 a disabling meaning.
   */
  @AdvancedOption(
      description = "Number of consecutive metrics query exceptions before frequency of query "
              + "execution is reduced. Value of 0 will disable this feature.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "3",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  METRICS_EXCEPTIONS_BEFORE_DELAY,

  /**
   * Default 10 with no bounds.
   */
  @AdvancedOption(
      description = "Limit of consecutive metrics query exceptions before automatically disabling "
              + "dependent metrics",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10",
      scope = ParameterScope.DATABASE)
  METRICS_EXCEPTIONS_LIMIT,

  /**
   * BOOLEAN default "true"; the description refers to METRICS_EXCEPTIONS_BEFORE_DELAY for its
   * count.
   */
  @AdvancedOption(
      description = "Log message if collection of metric fails consecutively a "
      + "given number of times (number is METRICS_EXCEPTIONS_BEFORE_DELAY parameter).",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  METRICS_SHOW_EXCEPTION_WARNING,

  /**
   * DOUBLE range 0.1 to 10.0, default "1.0".
   */
  @AdvancedOption(
      description = "Increase or decrease the aggressiveness of retry attempts when connecting to "
          + "the monitored database",
      takesEffect = "Immediately",
      dataType = ParameterDataType.DOUBLE,
      defaultValue = "1.0",
      minValue = 0.1,
      maxValue = 10.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  MONITOR_CONNECT_AGGRESSIVENESS_FACTOR,

  /**
   * Default 60 with floor 10.0 and ceiling 1000000.0.
   */
  @AdvancedOption(
      description = "Number of consecutive failed connection attempts before we automatically stop "
          + "the database monitor",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "60",
      minValue = 10.0,
      maxValue = 1000000.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  MONITOR_CONNECT_RETRIES_CUTOFF,

  /**
   * Default 360 seconds is six minutes; the ceiling 7200.0 is two hours.
   */
  @AdvancedOption(
      description = "Minimum number of seconds after which the monitor is considered successfully "
          + "started",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "360",
      minValue = 0.0,
      maxValue = 7200.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  MONITOR_CONNECT_UPTIME_THRESHOLD,

  /**
   * DATABASE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "If true, monitor will capture DPA monitoring activity on the monitored "
          + "database.",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  MONITOR_IGNITE_MONITORING,

  /**
   * REPOSITORY-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "If True, SQL Server, Oracle, Sybase, PostgreSQL or MySQL (GCP) instances can "
          + "be registered through the registration wizard, mass registration, or the management "
          + "API without the privileged user even if the monitoring user is missing some mandatory "
          + "requirements.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false")
  MONITOR_VALIDATION_OVERRIDE,

  /**
   * MYSQL and MARIADB only, default "true", both scopes.
   */
  @AdvancedOption(
      description = "Enable digest collection from performance "
              + "schema events_statements_history_long table",
      takesEffect = "Immediately",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  MYSQL_OR_MARIADB_DIGEST_POLL_ENABLED,

  /**
   * Nine choices whose codes are seconds: "180" at index 2 is the default and shows as "Every 3
   * minutes" since 180 / 60 = 3, and "3600" shows as "Every 60 minutes".
   */
  @AdvancedOption(
      description = "Set the interval in seconds at which the MySQL or MariaDB Digest poll "
              + "collects digest information for all databases.",
      takesEffect = "Immediately",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "180",
      customValues = {"60", "120", "180", "300", "600", "900", "1200", "1800", "3600"},
      customDisplayValues = {
        "Every 1 minute", "Every 2 minutes", "Every 3 minutes", "Every 5 minutes",
        "Every 10 minutes", "Every 15 minutes", "Every 20 minutes", "Every 30 minutes",
        "Every 60 minutes"
      },
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  MYSQL_OR_MARIADB_DIGEST_POLL_INTERVAL,

  /**
   * Range 1.0 to 20000.0 rows, default 10000.
   */
  @AdvancedOption(
      description = "Sets the row limit for the query to the events_statements_history_long"
          + " table.",
      takesEffect = "Immediately",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10000",
      minValue = 1.0,
      maxValue = 20000.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  MYSQL_OR_MARIADB_DIGEST_POLL_LIMIT,

  /**
   * Display strings capitalise the codes, so "MANUAL" at index 0, the default, displays as
   * "Manual".
   */
  @AdvancedOption(
      description = "Setting for enabling/disabling the "
          + "performance_schema.setup_consumers value for "
              + "events_statements_history_long to help "
          + "with gathering SQL Statistics.",
      takesEffect = "On monitor restart",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      defaultValue = "MANUAL",
      customValues = {"MANUAL", "ENABLE", "DISABLE"},
      customDisplayValues = {"Manual", "Enable", "Disable"},
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  MYSQL_OR_MARIADB_ENABLE_HISTORY_LONG,

  /**
   * BOOLEAN default "true", MYSQL and MARIADB only.
   */
  @AdvancedOption(
      description = "Whether the quick poll should join on information_schema.processlist "
              + "when performance schema is enabled.",
      takesEffect = "On monitor restart",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  MYSQL_OR_MARIADB_JOIN_PROCESSLIST,

  /**
   * Four codes; the default is index 1, and "AS_IS" at index 3 carries the longest display label.
   */
  @AdvancedOption(
      description = "The value used by DPA to decide which Performance Schema "
          + "configuration to apply as specified by option MYSQL_OR_MARIADB_PS_UPDATE_BEHAVIOR. "
          + "See https://www.telletix.com/documentation/kbloader.aspx?kb=6465.",
      takesEffect = "On monitor restart",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      defaultValue = "DPA_RECOMMENDED",
      customValues = {"SERVER_DEFAULT", "DPA_RECOMMENDED", "DETAILED", "AS_IS"},
      customDisplayValues = {
          "MySQL/MariaDB Default",
          "DPA Recommended", "Detailed", "Leave MySQL/MariaDB as it is"
      },
      scope = ParameterScope.DATABASE)
  MYSQL_OR_MARIADB_PERFORMANCE_SCHEMA,

  /**
   * BOOLEAN default "true" in both scopes, MYSQL and MARIADB only.
   */
  @AdvancedOption(
      description = "If set to false, DPA will minimally access the MySQL or "
          + "MariaDB performance schema. See "
          + "https://www.telletix.com/documentation/kbloader.aspx?kb=6465 for more information.",
      takesEffect = "On monitor restart",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  MYSQL_OR_MARIADB_PS_ACCESS_ALLOWED,

  /**
   * No defaultValue and no emptyValueAllowed, so getDefaultValue can return null and
   * getDefaultValueObject then switches on getDataType.
   */
  @AdvancedOption(
      description = "The MySQL or MariaDB performance schema state at last monitor start up.",
      readOnly = true,
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      scope = ParameterScope.DATABASE,
      logUpdates = false,
      visibility = ParameterVisibility.PRIVATE)
  MYSQL_OR_MARIADB_PS_STATE,
  /**
   * REPLACE, the default, is index 0 and ADDITIVE index 1, each with a longer display string.
   */
  @AdvancedOption(
      description = "Specifies how MySQL or MariaDB Performance Schema updates will be applied, as "
          + "specified in MYSQL_OR_MARIADB_PERFORMANCE_SCHEMA. "
          + "See https://www.telletix.com/documentation/kbloader.aspx?kb=6465 for more "
          + "information.",
      takesEffect = "On monitor restart",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      defaultValue = "REPLACE",
      customValues = {"REPLACE", "ADDITIVE"},
      customDisplayValues = {"Replace Existing Configuration", "Add to Existing Configuration"},
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  MYSQL_OR_MARIADB_PS_UPDATE_BEHAVIOR,
  /**
   * BOOLEAN default "true", MYSQL and MARIADB only.
   */
  @AdvancedOption(
      description = "DPA quick poll will join to session_connect_attrs table for Program dimension",
      takesEffect = "On monitor restart",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  MYSQL_OR_MARIADB_USE_SESSION_CONNECT_ATTRS,

  /**
   * LONG between -1.0 and 120.0; the default -1 sits on the floor.
   */
  @AdvancedOption(
      description = "Maximum idle time in seconds of sleeping connections "
              + "used to get digest information during the quick poll. "
          + "This value overrides the default idle time. A value of -1 disables it.",
      takesEffect = "On monitor restart",
      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB},
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.LONG,
      defaultValue = "-1",
      minValue = -1.0,
      maxValue = 120.0,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  MYSQL_OR_MARIADB_QUICKPOLL_IDLE_TIME,

  /**
   * PRIVATE, empty allowed, REPOSITORY scope; a missing default becomes "".
   */
  @AdvancedOption(
      description = "Which new DPA version notification was already dismissed.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE,
      emptyValueAllowed = true)
  NEW_VERSION_NOTIFICATION_DISMISSED,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Set to false to disable usage of 10-minute summary tables for charts",
      takesEffect = "When a new non-cached chart is generated",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  NODE_CHARTING_USE_TEN_MINUTE_SUMMARY_DATA,

  /**
   * Default 3500, twice the DOUBLE_BYTE_CHUNK_LENGTH default of 1750.
   */
  @AdvancedOption(
      description = "Defines how much data to store in VARCHAR(4000)",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "3500",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  NON_DOUBLE_BYTE_CHUNK_LENGTH,

  /**
   * Range 1.0 to 500.0 items, default 50.
   */
  @AdvancedOption(
      description = "The maximum number of dimension items (e.g., SQLs) to show on a chart "
          + "representing one timeslice",
      takesEffect = "Immediately after chart cache is cleared",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "50",
      minValue = 1.0,
      maxValue = 500.0)
  NUMBER_OF_ITEMS_IN_DIMENSION_CHARTS,

  /**
   * Range 1.0 to 100.0, default 15.
   */
  @AdvancedOption(
      description = "The maximum number of dimension items (e.g., SQLs) to show in Perfstack Data Explorer",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "15",
      minValue = 1.0,
      maxValue = 100.0)
  NUMBER_OF_ITEMS_IN_PERFSTACK_DATA_EXPLORER,

  /**
   * Same range and default as the entry above; the description is split over two literals joined
   * with +.
   */
  @AdvancedOption(
      description = "The maximum number of dimension items (e.g., SQLs) to show on a time series " +
          "chart",
      takesEffect = "Immediately after chart cache is cleared",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "15",
      minValue = 1.0,
      maxValue = 100.0)
  NUMBER_OF_ITEMS_IN_TIMESERIES_CHARTS,

  /**
   * ORACLE-only INTEGER with floor 1.0, default 50.
   */
  @AdvancedOption(
      description = "The number of objects fetched from the monitored database in a single request "
              + "for Oracle",
      takesEffect = "Immediately",
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "50",
      minValue = 1.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  OBJECTPOLL_FETCH_SIZE,

  /**
   * P1 and P3 allow empty values with no default, while P2 has a default; getDefaultValue
   * therefore returns "" for P1 and P3 when no text survives and the given text for P2.
   */
  @AdvancedOption(
      description = "List of wait event names that should use P1 value for Object ID",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.ORACLE,
      emptyValueAllowed = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  OBJECT_EVENTS_P1,

  /**
   * ORACLE-only with a non-empty default, so getDefaultValue returns that text.
   */
  @AdvancedOption(
      description = "List of wait event names that should use P2 value for Object ID",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.ORACLE,
      defaultValue = "enq: TM - contention",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  OBJECT_EVENTS_P2,

  /**
   * Same attributes as OBJECT_EVENTS_P1.
   */
  @AdvancedOption(
      description = "List of wait event names that should use P3 value for Object ID",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.ORACLE,
      emptyValueAllowed = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  OBJECT_EVENTS_P3,

  /**
   * ORACLE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Should Oracle collect object info (if possible)",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  OBJECT_POLL_ENABLED,

  /**
   * Range 0.0 to 60.0 days, default 15, REPOSITORY scope.
   */
  @AdvancedOption(
      description = "Generate Oracle Repo trend table statistics if the table was last analyzed at "
          + "least [ORACLE_ANALYZE_TREND_DAYS_AGO] days ago.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "15",
      minValue = 0.0,
      maxValue = 60.0,
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_ANALYZE_TREND_DAYS_AGO,

  /**
   * Range 1.0 to 100.0, default 20.
   */
  @AdvancedOption(
      description = "Set 'estimate_percent' parameter when analyzing trend tables "
              + "on Oracle repositories.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "20",
      minValue = 1.0,
      maxValue = 100.0,
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_ANALYZE_TREND_ESTIMATE_PERCENT,

  /**
   * Range 0.0 to 100.0, default 10.
   */
  @AdvancedOption(
      description = "Generate Oracle Repo trend table statistics if the statistics sample size is "
          + "currently less than [ORACLE_ANALYZE_TREND_MIN_SAMPLING_PERCENT] percent.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10",
      minValue = 0.0,
      maxValue = 100.0,
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_ANALYZE_TREND_MIN_SAMPLING_PERCENT,

  /**
   * ORACLE-only BOOLEAN default "true", REPOSITORY scope.
   */
  @AdvancedOption(
      description = "Should cleaner analyze trend tables statistics on Oracle repositories?",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_ANALYZE_TREND_TABLES,

  /**
   * ORACLE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "When enabled, DPA will not perform ASM metric queries.",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_ASM_DISABLED,

  /**
   * ORACLE-only BOOLEAN default "true", REPOSITORY scope.
   */
  @AdvancedOption(
      description = "If set to true newly registered PDB instance will be "
              + "automatically grouped by corresponding CDB",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ORACLE_CDB_AUTO_GROUP,

  /**
   * DATE, read-only, PRIVATE, with neither default nor emptyValueAllowed; if getDefaultValue
   * yields null, the DATE case falls to the switch's default branch and calls createValue(DATE,
   * null).
   */
  @AdvancedOption(
      description = "Multitenant CDB creation date.",
      dataType = ParameterDataType.DATE,
      readOnly = true,
      databaseType = DatabaseType.ORACLE,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_CDB_CREATE_DATE,

  /**
   * LONG with no default; a null default sends getDefaultValueObject into the numeric branch,
   * which builds from "0".
   */
  @AdvancedOption(
      description = "DBID value of multitenant CDB.",
      dataType = ParameterDataType.LONG,
      readOnly = true,
      databaseType = DatabaseType.ORACLE,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_CDB_DBID,

  /**
   * Read-only PRIVATE ORACLE entry with no default; getDefaultValue can return null.
   */
  @AdvancedOption(
      description = "Multitenant CDB name.",
      readOnly = true,
      databaseType = DatabaseType.ORACLE,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_CDB_NAME,

  /**
   * Read-only PRIVATE BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "If True, DPA will collect names of control files in File dimension. "
              + "If False, all control files will be merged under 'Control File(s)' label.",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.PRIVATE,
      readOnly = true,
      defaultValue = "true")
  ORACLE_LOOKUP_CONTROL_FILES,

  /**
   * ORACLE-only BOOLEAN default "false" in both scopes.
   */
  @AdvancedOption(
      description = "For Oracle 10g and above, display SQL ID if available and "
              + "ORACLE_SQL_ID_COLLECTION_ENABLED is true, instead of hash for non-named SQLs",
      takesEffect = "Within one minute (must clear chart cache)",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false")
  ORACLE_DISPLAY_SQL_ID,

  /**
   * condTableColumn "ORACLE_ERP" makes isCondTableParameter true; ORACLE-only, default "true".
   */
  @AdvancedOption(
      description = "Should module and action be collected for Oracle E-business",

      databaseType = DatabaseType.ORACLE,

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",

      scope = ParameterScope.DATABASE,
      condTableColumn = "ORACLE_ERP")
  ORACLE_ERP,

  /**
   * ORACLE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "When enabled, DPA will not perform Exadata metric queries.",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_EXADATA_DISABLED,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "For Oracle, determines whether to join on DBA_FREE_SPACE table when getting "
              + "permanent table space information",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "Immediately")
  ORACLE_GET_DBA_FREE_SPACE,

  /**
   * ORACLE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "When enabled, DPA will query kglnahsh and attempt to get a sql hash for the " + "quick poll",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ORACLE_HASH_EXCLUSION_QUERY_ENABLED,

  /**
   * Read-only PRIVATE BOOLEAN default "false", logUpdates false.
   */
  @AdvancedOption(
      description = "Is the monitored database instance an Oracle Exadata",
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.DATABASE,
      logUpdates = false,
      visibility = ParameterVisibility.PRIVATE,
      readOnly = true)
  ORACLE_IS_EXADATA,

  /**
   * Read-only PRIVATE BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Detects if this is multitenant PDB instance.",
      readOnly = true,
      defaultValue = "false",
      dataType = ParameterDataType.BOOLEAN,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_IS_PDB,

  /**
   * Read-only PRIVATE BOOLEAN default "false", logUpdates false.
   */
  @AdvancedOption(
      description = "Is the monitored database instance an Oracle RAC",
      databaseType = DatabaseType.ORACLE,

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",

      readOnly = true,
      logUpdates = false,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_IS_RAC,

  /**
   * Same attributes as ORACLE_IS_PDB.
   */
  @AdvancedOption(
      description = "Detects if this is multitenant CDB instance.",
      readOnly = true,
      defaultValue = "false",
      dataType = ParameterDataType.BOOLEAN,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_IS_CDB,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Should registration be allowed for an Oracle database using multitenant architecture?",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_MULTITENANT_ALLOWED,

  /**
   * Read-only PRIVATE BOOLEAN default "false", logUpdates false.
   */
  @AdvancedOption(
      description = "Is the monitored database instance running on an Oracle ASM",
      databaseType = DatabaseType.ORACLE,

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",

      readOnly = true,
      logUpdates = false,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_ON_ASM,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description =
          "Enables wait time chart annotations that indicate PDB movements. " +
          "If set to false, DPA will not create events on PDB movement.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ORACLE_PDB_EVENT_ANNOTATIONS_ENABLED,

  /**
   * Read-only PRIVATE entry with no default; getDefaultValue can return null.
   */
  @AdvancedOption(
      description = "Unique identifier of stored PDB database.",
      databaseType = DatabaseType.ORACLE,
      scope = ParameterScope.DATABASE,
      readOnly = true,
      visibility = ParameterVisibility.PRIVATE)
  ORACLE_PDB_GUID,

  /**
   * ORACLE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Should Oracle QP query lock info",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false")
  ORACLE_QUERY_LOCK_INFO,

  /**
   * Same shape as ORACLE_QUERY_LOCK_INFO but default "true".
   */
  @AdvancedOption(
      description = "Should Oracle QP query lock info on Oracle 10 and greater",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ORACLE_QUERY_LOCK_INFO_10_AND_GREATER,

  /**
   * ORACLE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Should Oracle locking be disabled for RAC instances",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ORACLE_QUERY_LOCK_INFO_DISABLE_ON_RAC,

  /**
   * ORACLE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "When enabled, DPA will not perform RAC metric queries.",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  ORACLE_RAC_DISABLED,

  /**
   * REPOSITORY-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "If set to true will use the default tablespaces when creating the "
              + "monitored database table",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false")
  ORACLE_REG_DB_USE_DEFAULT_TABLESPACES,

  /**
   * BOOLEAN default "true" in both scopes.
   */
  @AdvancedOption(
      description = "For Oracle 10g and above databases, collect SQL_IDs",
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ORACLE_SQL_ID_COLLECTION_ENABLED,

  /**
   * INTEGER default 2, no bounds.
   */
  @AdvancedOption(
      description =
          "Determines how many consecutive times the stats poll can encounter "
              + "an orphaned connection before disabling stats.",
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "2")
  ORACLE_STATS_POLL_ORPHAN_RETRY_COUNT,

  /**
   * BOOLEAN default "true" in both scopes.
   */
  @AdvancedOption(
      description = "Determines whether Oracle uses the newer version of the stats poll.",
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT,
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  ORACLE_STATS_POLL_V2,

  /**
   * Range 10.0 to 10000.0, default 100.
   */
  @AdvancedOption(
      description = "Set the number of 'other' plans that will be displayed in analysis charts",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 10.0,
      maxValue = 10000.0)
  OTHER_PLAN_ANALYSIS_LIMIT,

  /**
   * Codes HIGH, NORMAL, LOW with identical display strings; the default NORMAL is index 1.
   */
  @AdvancedOption(
      description =
          "Determines the granularity of the data passed to the Orion platform and used by "
              + "PerfStack. Higher granularity gives more data to PerfStack, but puts more load "
              + "on DPA.",
      defaultValue = "NORMAL",
      customValues = {"HIGH", "NORMAL", "LOW"},
      customDisplayValues = {"HIGH", "NORMAL", "LOW"},
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  PERFSTACK_DATA_GRANULARITY_RANGES,

  /**
   * The default 24 ten-minute intervals is 240 minutes, four hours; the maximum 4464 intervals is
   * 44640 minutes, 31 days. 0 disables, per the description.
   */
  @AdvancedOption(
      description =
          "The minimum number of 10-minute intervals for which DPA sends Execution data to "
              + "PerfStack Data Explorer. Default: 24 (4 hours). Enter 0 to disable execution "
              + "data in PerfStack.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "24",
      minValue = 0.0,
      maxValue = 4464.0)
  PERFSTACK_MIN_EXEC_INTERVALS,

  /**
   * isTransient returns true here; LONG default "0", read-only, logUpdates false.
   */
  @AdvancedOption(
      description = "Heartbeat of the IDC",
      readOnly = true,
      scope = ParameterScope.REPOSITORY,
      logUpdates = false,
      isTransient = true,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.LONG,
      defaultValue = "0")
  PI_HEARTBEAT,

  /**
   * Read-only PRIVATE, empty allowed; a missing default becomes "".
   */
  @AdvancedOption(
      description = "Date that Repository was upgraded to DPA (null if Repository not created with "
          + "legacy product).",
      readOnly = true,
      emptyValueAllowed = true,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  PI_UPGRADE_DATE,

  /**
   * Range 1.0 to 100.0 days, default 35.
   */
  @AdvancedOption(
      description =
          "Plans that have been on the refresh list longer than this many days "
              + "are removed from the refresh list.",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT,
      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      dataType = ParameterDataType.INTEGER,
      takesEffect = "Immediately",
      defaultValue = "35",
      minValue = 1.0,
      maxValue = 100.0)
  PLAN_REFRESH_DAYS_TO_KEEP,

  /**
   * Range 0.0 to 50.0, default 5; 0 disables, per the description.
   */
  @AdvancedOption(
      description =
          "Number of days since a plan was last fetched. Any plans "
              + "older than this are considered old and marked for "
              + "refresh (0 = disable plan refresh).",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 0.0,
      maxValue = 50.0,
      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT,
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  DAYS_UNTIL_PLAN_IS_OLD,

  /**
   * Range 0.0 to 100.0, default 20, four times the DAYS_UNTIL_PLAN_IS_OLD default.
   */
  @AdvancedOption(
      description =
          "Number of days since a plan was last fetched. Any plans "
              + "older than this are ignored for table tuning advisors.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "20",
      minValue = 0.0,
      maxValue = 100.0,
      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},
      visibility = ParameterVisibility.SUPPORT,
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  DAYS_UNTIL_PLAN_IS_EXPIRED,

  /**
   * Floor 1.0, default 100, six types.
   */
  @AdvancedOption(
      description = "The number of plan rows inserted in a single batch for Oracle, "
              + "SQL Server, PostgreSQL, MySQL, Azure SQL DB or Azure SQL MI",
      takesEffect = "Immediately",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 1.0,
      scope = ParameterScope.DATABASE)
  PLANPOLL_BATCH_SIZE,

  /**
   * ORACLE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description =
          "Should the Oracle plan poll collect the OTHER_XML field for notes and "
              + "adaptive plan information? Applies to Oracle 11.2 and higher.",
      takesEffect = "On monitor restart",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.ORACLE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      visibility = ParameterVisibility.SUPPORT)
  PLANPOLL_COLLECT_ORACLE_OTHER_XML,

  /**
   * Codes AUTO_ON, AUTO_OFF, MANUAL_ON, MANUAL_OFF; MANUAL_OFF is index 3 here but index 1 in
   * IO_STATS_POLL_ENABLED, so index-based handling must use each constant's own array.
   */
  @AdvancedOption(
      description = "Determines if Oracle plan poll collects predicate information.",

      databaseType = DatabaseType.ORACLE,
      defaultValue = "AUTO_ON",

      customValues = {"AUTO_ON", "AUTO_OFF", "MANUAL_ON", "MANUAL_OFF"},
      customDisplayValues = {"AUTO_ON", "AUTO_OFF", "MANUAL_ON", "MANUAL_OFF"},

      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  PLANPOLL_COLLECT_PREDICATES,

  /**
   * BOOLEAN default "true", six types.
   */
  @AdvancedOption(
      description = "Enable plan polling for Oracle, SQL Server, PostgreSQL, MySQL, Azure SQL "
              + "DB or Azure SQL MI",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE)
  PLANPOLL_ENABLED,

  /**
   * Floor 1.0, default 5.
   */
  @AdvancedOption(
      description = "The number of plans fetched from the monitored database in a single request",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 1.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  PLANPOLL_FETCH_SIZE,

  /**
   * Default 240000 ms is four minutes; the floor 5000.0 ms is five seconds.
   */
  @AdvancedOption(
      description = "Plan poll interval for Oracle, SQL Server, PostgreSQL, MySQL, "
              + "Azure SQL DB or Azure SQL MI",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "240000",
      minValue = 5000.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL,
          DatabaseType.MYSQL},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  PLANPOLL_INTERVAL_MILLIS,

  /**
   * Default 3600000 ms is one hour; the floor 240000.0 ms equals the PLANPOLL_INTERVAL_MILLIS
   * default.
   */
  @AdvancedOption(
      description = "Plan poll skip interval in millisecs for PostgreSQL and MySQL "
              + "queries, on the basis of this interval the plan polling will be checked for "
              + "already collected samples",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "3600000",
      minValue = 240000.0,

      databaseType = {DatabaseType.POSTGRESQL, DatabaseType.MYSQL},
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  PLANPOLL_QUERY_SKIP_INTERVAL_MILLIS,

  /**
   * Floor 0.0, default 2.
   */
  @AdvancedOption(
      description =
          "The number of wait events for a SQL plan that must appear in each "
              + "plan poll before DPA will get plan text.",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "2",
      minValue = 0.0,

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  PLANPOLL_SQL_SERVER_FREQUENCY_COUNT,

  /**
   * Floor 0.0, default 1000000 characters.
   */
  @AdvancedOption(
      description =
          "The largest SQL Server, Azure SQL DB or Azure SQL MI plan that DPA "
              + "will save (in characters).",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1000000",
      minValue = 0.0,

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  PLANPOLL_SQL_SERVER_PLAN_CHARACTER_LIMIT,

  /**
   * Floor 0.0, default 100.
   */
  @AdvancedOption(
      description =
          "The maximum number of SQL plans for which we will potentially get plan text during "
              + "each plan poll interval",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 0.0,

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  PLANPOLL_SQL_SERVER_TOP_LIMIT,

  /**
   * ORACLE-only counterpart of PLANPOLL_SQL_SERVER_TOP_LIMIT with the same default and floor.
   */
  @AdvancedOption(
      description =
          "The maximum number of SQL plans for which we will potentially get "
              + "plan text during each plan poll interval",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 0.0,

      databaseType = DatabaseType.ORACLE,

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  PLANPOLL_TOP_LIMIT,

  /**
   * BOOLEAN default "true" in both scopes, no databaseType.
   */
  @AdvancedOption(
      description =
          "Enable collection of historical execution/explain/query plans",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  PLAN_COLLECTION_ENABLED,

  /**
   * POSTGRESQL-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "If True, aggregating of stats poll and text poll rows happen as part of the query on the monitored instance.",
      takesEffect = "On monitor restart",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_AGGREGATE_SQLTEXT_ON_INSTANCE,

  /**
   * POSTGRESQL-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "If True, DPA collects wait time for internal PostgreSQL processes, such as autovacuum.",
      takesEffect = "On monitor restart",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_POLL_INTERNAL_WAIT,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Enables DPA to log the effectiveness of matching SQL statements " +
      "for PostgreSQL instances. DPA must be able to match the SQL statements in order " +
      "to get the full SQL text and statistics.",
      takesEffect = "On monitor restart",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      visibility = ParameterVisibility.SUPPORT,
      defaultValue = "true")
  POSTGRESQL_SQL_MATCHER_LOGGING,
  /**
   * Read-only PRIVATE BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "The last known state of the PostgreSQL track_activities parameter. " +
          "Refreshed on monitor start and every 5 minutes afterwards.",
      takesEffect = "Immediately",
      readOnly = true,

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_TRACK_ACTIVITIES_ENABLED,

  /**
   * Read-only PRIVATE INTEGER default 1024.
   */
  @AdvancedOption(
      description = "The last known value of the PostgreSQL track_activity_query_size parameter. " +
          "Refreshed on monitor start and every 5 minutes afterwards.",
      takesEffect = "Immediately",
      readOnly = true,

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1024",
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_TRACK_ACTIVITY_QUERY_SIZE,

  /**
   * Read-only PRIVATE BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "The last known state of the PostgreSQL pg_stat_statements extension configuration. " +
          "Refreshed on monitor start and every 5 minutes afterwards.",
      takesEffect = "Immediately",
      readOnly = true,

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_STAT_STATEMENTS_ENABLED,

  /**
   * dataType STRING is set here; with no default and no emptyValueAllowed, getDefaultValue can
   * return null, and getDefaultValueObject then calls createValue(STRING, null).
   */
  @AdvancedOption(
      description = "The list of extensions enabled for the PostgreSQL server",
      readOnly = true,

      dataType = ParameterDataType.STRING,
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_EXTENSION_LIST,

  /**
   * Read-only PRIVATE BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Whether this PostgreSQL server supports oracle syntax.",
      readOnly = true,
      defaultValue = "false",

      dataType = ParameterDataType.BOOLEAN,
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_ORACLE_SYNTAX_ENABLED,

  /**
   * Read-only PRIVATE BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Runs deduplication of hashes in CON_SQL_MAP after " +
      "activity query size change",
      takesEffect = "Immediately",
      readOnly = true,

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.PRIVATE,
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.POSTGRESQL)
  POSTGRESQL_SHOULD_RUN_POST_CHANGE_DEDUPLICATION,

  /**
   * Percentage 0.0 to 100.0, default 20.
   */
  @AdvancedOption(
      description =
          "When a wait type is responsible for more than this percentage of the "
              + "total wait time for a SQL statement, the wait type is considered a predominant wait "
              + "type for that statement.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "20",
      minValue = 0.0,
      maxValue = 100.0)
  PREDOMINANT_WAIT_THRESHOLD,

  /**
   * DATABASE-only INTEGER default 100.
   */
  @AdvancedOption(
      description = "Maximum number of days of problem analyses to keep " + "retain in the Repository",
      takesEffect = "Immediately",
      scope = ParameterScope.DATABASE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "100")
  PROBLEM_ANALYSIS_DAYS_TO_KEEP,

  /**
   * Scope lists DATABASE before REPOSITORY; anyMatch ignores order, so the constant is in both
   * sets and isDefaultingToRepositoryValue is still true.
   */
  @AdvancedOption(
      description = "Enables daily problem analysis for all databases",
      takesEffect = "Immediately",
      scope = {ParameterScope.DATABASE, ParameterScope.REPOSITORY},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  PROBLEM_ANALYSIS_ENABLED,

  /**
   * Read-only, empty allowed, logUpdates false.
   */
  @AdvancedOption(
      description = "Identifies the product mode that DPA is running in.",
      scope = ParameterScope.REPOSITORY,
      logUpdates = false,
      emptyValueAllowed = true,
      visibility = ParameterVisibility.SUPPORT,
      readOnly = true)
  PRODUCT_DEPLOYMENT_TYPE,

  /**
   * Percentage 0.0 to 100.0, default 5.
   */
  @AdvancedOption(
      description =
          "When either total blocking or blocked wait time is higher than this "
              + "percentage of the total wait time for a query, the Blocking section on the Query "
              + "Detail page is automatically expanded.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 0.0,
      maxValue = 100.0)
  QPA_BLOCKING_EXPAND_THRESHOLD,

  /**
   * BOOLEAN default "true" in both scopes.
   */
  @AdvancedOption(
      description =
          "If True, the Blocking section on the Query Detail page shows detailed "
              + "data when the interval is 1 hour or less. Detailed data shows the wait time impact "
              + "of all blocking queries.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  QPA_BLOCKING_USE_DETAIL_DATA,

  /**
   * Range 1.0 to 5000.0 rows, default 500.
   */
  @AdvancedOption(
      description = "Maximum number of rows to return in the Database Query Tool. "
              + " Maximum=5000",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "500",
      minValue = 1.0,
      maxValue = 5000.0)
  QUERY_TOOL_MAX_ROWS,

  /**
   * BOOLEAN default "false" for ORACLE, SQLSERVER and AZURESQLMI.
   */
  @AdvancedOption(
      description = "Determines if SQL Server, Oracle and Azure SQL MI quick poll "
          + "collects detailed thread information",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  QUICKPOLL_COLLECT_THREAD_INFO,

  /**
   * INTEGER default 1 for the three SQL Server-family types.
   */
  @AdvancedOption(
      description = "Weighting factor for CXPACKET wait events in SQL Server, Azure SQL DB and Azure SQL MI",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1",
      takesEffect = "On monitor restart",

      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  QUICKPOLL_CXPACKET_WAIT_TIME,

  /**
   * DATABASE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Should QP use enhanced zero SQL hash algorithm",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  QUICKPOLL_ENHANCED_ZERO_SQLHASH_ALGORITHM,

  /**
   * Empty allowed with no default; a missing default becomes "".
   */
  @AdvancedOption(
      description = "Custom quick poll FROM clause for testing",
      emptyValueAllowed = true,
      takesEffect = "On monitor restart",

      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  QUICKPOLL_FAKE_FROM_CLAUSE,

  /**
   * Seven types without ORACLE or DB2; ORACLE_QUERY_LOCK_INFO covers ORACLE separately.
   */
  @AdvancedOption(
      description = "Should QP query lock info",

      defaultValue = "true",
      dataType = ParameterDataType.BOOLEAN,
      takesEffect = "On monitor restart",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.SYBASE, DatabaseType.MYSQL,
          DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL},

      scope = ParameterScope.DATABASE)
  QUICKPOLL_QUERY_LOCK_INFO,

  /**
   * Floor 1.0, default 40 seconds.
   */
  @AdvancedOption(
      description = "Quickpoll JDBC query timeout in seconds",
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "40",
      minValue = 1.0)
  QUICKPOLL_QUERY_TIMEOUT_SECS,

  /**
   * BOOLEAN default "false" in both scopes.
   */
  @AdvancedOption(
      description = "Include filter to only include ONLINE databases during "
              + "quick poll (SQL Server & Azure only)",
      takesEffect = "On monitor restart",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  QUICKPOLL_USE_ONLINE_FILTER,

  /**
   * Empty allowed with no default, like QUICKPOLL_FAKE_FROM_CLAUSE.
   */
  @AdvancedOption(
      description = "Custom quick poll where clause for filtering and testing",
      emptyValueAllowed = true,
      takesEffect = "On monitor restart",

      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  QUICKPOLL_WHERE_CLAUSE,

  /**
   * INTEGER default 1 for SQLSERVER and AZURESQLMI.
   */
  @AdvancedOption(
      description = "Weighting factor for ecid = 0 wait events in SQL Server and Azure SQL MI",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1",
      takesEffect = "On monitor restart",

      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  QUICKPOLL_ZERO_ECID_WAIT_TIME,

  /**
   * Codes are centiseconds: "100", the default, is one second and displays as "1 poll per second";
   * "20" is 0.2 s, "5 polls per second"; "6000" is 60 s, "1 poll per minute"; "12000" is 120 s,
   * "30 polls per hour". condTableColumn "QP" makes isCondTableParameter true.
   */
  @AdvancedOption(
      description = "The Quick Poll Interval in centiseconds",
      takesEffect = "Within 10 minutes",
      customValues = {
          "20", "33", "50", "100", "200", "300", "600", "1200", "2000", "3000",
          "6000", "12000"},
      customDisplayValues = {
          "5 polls per second", "3 polls per second", "2 polls per second",
          "1 poll per second", "30 polls per minute", "20 polls per minute",
          "10 polls per minute", "5 polls per minute", "3 polls per minute",
          "2 polls per minute", "1 poll per minute", "30 polls per hour"},
      defaultValue = "100",
      dataType = ParameterDataType.INTEGER,
      condTableColumn = "QP",
      scope = ParameterScope.DATABASE)
  QUICK_POLL_INTERVAL,

  /**
   * Range 1.0 to 60.0 minutes, default 5.
   */
  @AdvancedOption(
      description =
          "For Real Time Recent SQL chart, the number of minutes from the "
              + "current time that the chart will show.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 1.0,
      maxValue = 60.0,
      scope = ParameterScope.DATABASE)
  REAL_TIME_RECENT_SQL_DURATION_IN_MINUTES,

  /**
   * Range 1.0 to 100.0 days, default 7.
   */
  @AdvancedOption(
      description =
          "The number of days to use when calculating the wait time for the "
              + "SQL or Plan report search.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "7",
      minValue = 1.0,
      maxValue = 100.0)
  REPORT_SEARCH_WAIT_TIME_DAYS,

  /**
   * Empty allowed with no default, so getDefaultValue gives "" when no text survives.
   */
  @AdvancedOption(
      description = "Log SQL Wait information for specified SQL_HASH, entry is deleted after it is logged.",
      takesEffect = "Immediately",
      emptyValueAllowed = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  LOG_SQLWAIT_INFO_FOR_SQLHASH,

  /**
   * Empty allowed; the trailing comma in the databaseType array is legal and adds no element.
   */
  @AdvancedOption(
      description = "Log SQL Stats information for the specified comma-separated list of SQL_HASH "
          + "values on SQL Server, Azure SQL DB, and Azure SQL MI monitored instances.",
      takesEffect = "Immediately",
      emptyValueAllowed = true,

      databaseType = {
        DatabaseType.SQLSERVER,
        DatabaseType.AZURESQLDB,
        DatabaseType.AZURESQLMI,
      },

      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  LOG_SQLSTATS_INFO_FOR_SQLHASH,

  /**
   * No default and no dataType, so getDefaultValue can return null and getDataType reports the
   * annotation's own default.
   */
  @AdvancedOption(
      description = "Repository database creation status",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  REPO_CREATION_STATUS,

  /**
   * Same shape as REPO_CREATION_STATUS.
   */
  @AdvancedOption(
      description = "Repository database GUID",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  REPO_GUID,

  /**
   * Same shape as REPO_CREATION_STATUS, plus a takesEffect value.
   */
  @AdvancedOption(
      description = "Repository database edition",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  REPO_EDITION,

  /**
   * Same shape as REPO_CREATION_STATUS.
   */
  @AdvancedOption(
      description = "The size of repository when it was last calculated during the daily refresh",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  REPO_SIZE,

  /**
   * Range 1.0 to 20.0, default 14.
   */
  @AdvancedOption(
      description = "The maximum number of resource charts that can be displayed below a wait time chart",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "14",
      minValue = 1.0,
      maxValue = 20.0)
  RESOURCE_CHART_MAXIMUM,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Set to false to disable strict password rules for custom users",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      visibility = ParameterVisibility.SUPPORT)
  RESTRICT_CUSTOMUSER_PASSWORD,

  /**
   * BOOLEAN default "false"; getTakesEffect returns "Within one minute".
   */
  @AdvancedOption(
      description =
          "If true, only Administrators are allowed access to the real time "
              + "sessions page.",
      takesEffect = "Within one minute",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  RESTRICT_RTSESSIONS_TO_ADMINONLY,

  /**
   * REPOSITORY-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "If true, cleaner will retain vsphere history (vm metrics and vm detail) for "
              + "free-backed DPA",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  RETAIN_HISTORY_FOR_VM_FREE,

  /**
   * Range 0.0 to 60.0 minutes; the default 0 selects the computed sub-interval, per the
   * description.
   */
  @AdvancedOption(
      description = "The sub-interval used to summarize root blocking rows, "
          + "if set to 0 then the sub-interval will be based on the number of "
          + "blocking rows for the time period.",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT,
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "0",
      minValue = 0.0,
      maxValue = 60.0)
  ROOT_BLOCKER_SUMMARIZATION_SUBINTERVAL_IN_MINUTES,

  /**
   * Floor 1.0, default 800.
   */
  @AdvancedOption(
      description = "The number of CONSW rows inserted into in a single batch",
      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "800",
      minValue = 1.0,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  RTSP_BATCH_SIZE,

  /**
   * Range 0.0 to 240.0 seconds, default 60.
   */
  @AdvancedOption(
      description = "The maximum number of seconds allowed for the generation of a sampled plan "
              + "before the query will timeout",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "60",
      minValue = 0.0,
      maxValue = 240.0)
  SAMPLED_PLAN_QUERY_TIMEOUT,

  /**
   * Read-only PRIVATE, empty allowed, logUpdates false.
   */
  @AdvancedOption(
      description = "Time that report schedules were last processed.",
      readOnly = true,
      emptyValueAllowed = true,
      logUpdates = false,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  SCHEDULES_LAST_PROCESSED,

  /**
   * Same attributes as SCHEDULES_LAST_PROCESSED.
   */
  @AdvancedOption(
      description = "DPA URL that last processed report schedules.",
      readOnly = true,
      emptyValueAllowed = true,
      logUpdates = false,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  SCHEDULES_URL,

  /**
   * SQLSERVER and AZURESQLMI only; the trailing comma in the array adds no element.
   */
  @AdvancedOption(
      description = "Execute SQL Server and Azure SQL MI select user exclusions query " +
              "using WITH(NOLOCK) option",
      takesEffect = "Immediately",
      databaseType = {
        DatabaseType.SQLSERVER,
        DatabaseType.AZURESQLMI,
      },
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.DATABASE)
  SQLSERVER_SELECT_USER_EXCLUSIONS_WITH_NOLOCK,

  /**
   * BOOLEAN default "false" for SQLSERVER and AZURESQLMI.
   */
  @AdvancedOption(
      description = "Indicates if SQL Server and Azure SQL MI monitors should use "
          + "the legacy DPA (Ignite 6.x) SQL hash algorithm.",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLSERVER_USE_LEGACY_SQL_HASH_ALGORITHM,

  /**
   * dataType STRING is set explicitly; the default PH_SS_SE_QPH is index 0 of three codes.
   */
  @AdvancedOption(
      description = "Specifies algorithm for generating a plan hash (PH=plan_handle,"
              + " SS=statement_start, SE=statement_end, QPH=query_plan_hash). QPH is "
          + "only valid for 2008 and above.",

      defaultValue = "PH_SS_SE_QPH",

      customValues = {"PH_SS_SE_QPH", "PH_SS_SE", "QPH"},
      customDisplayValues = {"PH_SS_SE_QPH", "PH_SS_SE", "QPH"},

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.STRING,
      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE)
  SQLSERVER_PLAN_HASH_ALGORITHM,

  /**
   * BOOLEAN default "false" in both scopes.
   */
  @AdvancedOption(
      description = "Determines whether the newer version of the stats poll will "
          + "be used. Applicable to SQL Server, Azure SQL Managed Instance and Azure SQL Database.",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  SQLSERVER_STATS_POLL_V2,

  /**
   * Floor 1.0, default 2000, seven types.
   */
  @AdvancedOption(
      description = "The number of SQL stats rows inserted in a single batch",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "2000",
      minValue = 1.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLSTATS_BATCH_SIZE,

  /**
   * REPOSITORY-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Use DELETE instead of TRUNCATE when clearing out SQL stats temp tables.",
      takesEffect = "On server restart",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_DELETE_FROM_TEMP_TABLES,

  /**
   * LONG default 1200000 with floor 20000.0.
   */
  @AdvancedOption(
      description = "The query execution count threshold for SQL Stats diff for hashes that "
          + "didn't previously exist",

      dataType = ParameterDataType.LONG,
      defaultValue = "1200000",
      minValue = 20000.0,
      takesEffect = "On monitor restart",

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_EXEC_THRESHOLD,

  /**
   * Eight types, SYBASE absent; empty allowed.
   */
  @AdvancedOption(
      description = "Custom sql stats FROM clause for testing",
      visibility = ParameterVisibility.SUPPORT,
      emptyValueAllowed = true,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL},

      takesEffect = "On monitor restart",
      scope = ParameterScope.DATABASE)
  SQLSTATS_FAKE_FROM_CLAUSE,

  /**
   * Range 0.0 to 540.0 seconds, nine minutes, default 360.
   */
  @AdvancedOption(
      description = "The maximum amount of time (in seconds) allowed to run SQL stats poll fetch",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "360",
      minValue = 0.0,
      maxValue = 540.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      takesEffect = "On monitor restart",
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_FETCH_TIME_LIMIT_SECS,

  /**
   * BOOLEAN default "false", seven types.
   */
  @AdvancedOption(
      description = "Flag to continue counting SQL Stats rows after timeout. Used to get an accurate"
          + " count of how many SQL Stats Rows were not processed after a timeout.",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "Immediately",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_FETCH_TIMEOUT_COUNT_ROWS,

  /**
   * Nine types including SYBASE and POSTGRESQL, default "false".
   */
  @AdvancedOption(
      description = "Determines if limited stats are collected from the monitored database based on "
          + "wait time",

      scope = ParameterScope.DATABASE,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.SYBASE, DatabaseType.MYSQL, DatabaseType.MARIADB,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL},

      takesEffect = "On monitor restart",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_LIMITED,

  /**
   * Range 1000.0 to 100000.0 rows, default 10000.
   */
  @AdvancedOption(
      description = "The number of stats rows collected from the monitored database when limited stats "
          + "is enabled",

      scope = ParameterScope.DATABASE,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.SYBASE, DatabaseType.MYSQL, DatabaseType.MARIADB,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL},

      takesEffect = "On monitor restart",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10000",
      minValue = 1000.0,
      maxValue = 100000.0,
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_LIMITED_ROWS,

  /**
   * Default 30000 ms is 30 seconds; floor 0.0.
   */
  @AdvancedOption(
      description = "The minimum amount of time (in ms) required between SQL stats polls",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "30000",
      minValue = 0.0,
      takesEffect = "Immediately",

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.DB2,
          DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_MINIMUM_TIME_INTERVAL,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Oracle repository only - use 'REUSE STORAGE' with TRUNCATE when clearing out SQL "
          + "stats temp tables",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "On server restart",
      visibility = ParameterVisibility.SUPPORT)
  SQLSTATS_TRUNCATE_SUFFIX,

  /**
   * Range 0.0 to 540.0 seconds; defaults across this diagnostic group are TOTAL 300, QUERY,
   * INSERT, PWAIT and DIFF 120, and PREPARE 60.
   */
  @AdvancedOption(
      description = "The number of seconds used to flag a SQLSTATS TOTAL as high",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "300",
      minValue = 0.0,
      maxValue = 540.0)
  SQLSTATS_DIAGNOSTIC_TOTAL_THRESHOLD,

  /**
   * Default 120 within 0.0 to 540.0.
   */
  @AdvancedOption(
      description = "The number of seconds used to flag a SQLSTATS QUERY as high",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "120",
      minValue = 0.0,
      maxValue = 540.0)
  SQLSTATS_DIAGNOSTIC_QUERY_THRESHOLD,

  /**
   * Default 120 within 0.0 to 540.0.
   */
  @AdvancedOption(
      description = "The number of seconds used to flag a SQLSTATS INSERT as high",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "120",
      minValue = 0.0,
      maxValue = 540.0)
  SQLSTATS_DIAGNOSTIC_INSERT_THRESHOLD,

  /**
   * Default 60, the lowest in the diagnostic group.
   */
  @AdvancedOption(
      description = "The number of seconds used to flag a SQLSTATS PREPARE as high",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "60",
      minValue = 0.0,
      maxValue = 540.0)
  SQLSTATS_DIAGNOSTIC_PREPARE_THRESHOLD,

  /**
   * Default 120 within 0.0 to 540.0.
   */
  @AdvancedOption(
      description = "The number of seconds used to flag a SQLSTATS PWAIT as high",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "120",
      minValue = 0.0,
      maxValue = 540.0)
  SQLSTATS_DIAGNOSTIC_PWAIT_THRESHOLD,

  /**
   * Default 120 within 0.0 to 540.0.
   */
  @AdvancedOption(
      description = "The number of seconds used to flag a SQLSTATS DIFF as high",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      takesEffect = "Immediately",
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "120",
      minValue = 0.0,
      maxValue = 540.0)
  SQLSTATS_DIAGNOSTIC_DIFF_THRESHOLD,

  /**
   * Floor 1.0, default 100, six types.
   */
  @AdvancedOption(
      description = "The number of SQL text rows inserted in a single batch for SQL Server, Oracle, "
              + "MySQL, MariaDB, Azure SQL DB and Azure SQL MI",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 1.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER, DatabaseType.MYSQL,
          DatabaseType.MARIADB, DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_BATCH_SIZE,

  /**
   * Floor 1.0, default 10, four types.
   */
  @AdvancedOption(
      description = "The number of SQL hashes fetched from the monitored database in a single request"
              + " for SQL Server, Oracle, Azure SQL DB and Azure SQL MI",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "10",
      minValue = 1.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_FETCH_SIZE,

  /**
   * Range 1.0 to 49999.0, default 19999, POSTGRESQL only.
   */
  @AdvancedOption(
      description = "Max length of SQL text stored in the repository for PostgreSQL database.",
      takesEffect = "On monitor restart",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "19999",
      minValue = 1.0,
      maxValue = 49999.0,

      databaseType = DatabaseType.POSTGRESQL,
      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  SQLTEXT_MAX_TEXT_LENGTH,

  /**
   * BOOLEAN default "false", SQL Server family only.
   */
  @AdvancedOption(
      description = "Retrieve SQL Text during QP time",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_REAL_TIME_ENABLED,

  /**
   * POSTGRESQL-only, empty allowed, both scopes.
   */
  @AdvancedOption(
      description = "Custom PostgreSQL text poll from clause for testing "
              + "(requires restart)",
      takesEffect = "On monitor restart",

      databaseType = DatabaseType.POSTGRESQL,
      emptyValueAllowed = true,
      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  SQLTEXT_POSTGRESQL_FAKE_FROM_CLAUSE,

  /**
   * Empty allowed, SQL Server family only.
   */
  @AdvancedOption(
      description = "Custom SQL Server, Azure SQL DB or Azure SQL MI text poll query "
          + "for testing (requires restart)",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      emptyValueAllowed = true,
      takesEffect = "On monitor restart",
      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_SQLSERVER_FAKE_QUERY,

  /**
   * Range 1.0 to 49999.0, default 19999.
   */
  @AdvancedOption(
      description = "Max length of SQL text fetched from SQL Server 2005+, Azure SQL DB or Azure SQL "
          + "MI (max = 49999).",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      dataType = ParameterDataType.INTEGER,
      defaultValue = "19999",
      minValue = 1.0,
      maxValue = 49999.0,
      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_SQLSERVER_MAX_TEXT_LENGTH,

  /**
   * Default 7999 equals getMaxValue, so it is the ceiling too.
   */
  @AdvancedOption(
      description = "Max length of SQL text fetched from SQL Server 2000 (max = 7999).",

      databaseType = DatabaseType.SQLSERVER,

      dataType = ParameterDataType.INTEGER,
      defaultValue = "7999",
      minValue = 1.0,
      maxValue = 7999.0,
      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_SQLSERVER_MAX_TEXT_LENGTH_LEGACY,

  /**
   * BOOLEAN default "true" for SQLSERVER and AZURESQLMI.
   */
  @AdvancedOption(
      description = "Get SQL Server query text using sys.dm_exec_sql_text for all databases "
              + "(SQL Server 2005 and above)",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "On monitor restart",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},

      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  SQLTEXT_SQLSERVER_USE_DMV,

  /**
   * Default "AUTO" with no customValues list, so getCustomValues returns null whenever the
   * annotation's array is empty.
   */
  @AdvancedOption(
      description = "Whether we should use a static query for getting SQL text from "
              + "SQL Server, Azure SQL DB or Azure SQL MI",
      takesEffect = "Immediately",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLDB,
          DatabaseType.AZURESQLMI},

      defaultValue = "AUTO",
      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_STATIC_QUERY,

  /**
   * Floor 0.0, default 100, five types.
   */
  @AdvancedOption(
      description = "The maximum number of SQL hashes for which we will potentially get text during "
              + "each text poll interval",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "100",
      minValue = 0.0,

      databaseType = {DatabaseType.ORACLE, DatabaseType.SQLSERVER,
          DatabaseType.AZURESQLDB, DatabaseType.AZURESQLMI, DatabaseType.POSTGRESQL},

      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  SQLTEXT_TOP_LIMIT,

  /**
   * Range 0.0 to 5.0, default 1.
   */
  @AdvancedOption(
      description = "Specifies how many SQL examples to keep for each sqlhash",
      takesEffect = "On monitor restart",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "1",
      minValue = 0.0,
      maxValue = 5.0,

      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB, DatabaseType.POSTGRESQL},

      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  SQL_EXAMPLE_COUNT,

  /**
   * Five choices in seconds; the default "180" is index 2 and displays as "Every 3 minutes".
   */
  @AdvancedOption(
      description = "Sets the interval in seconds at which the SQL Example poll "
              + "collects and persists information for all databases",
      takesEffect = "Immediately",

      dataType = ParameterDataType.INTEGER,
      defaultValue = "180",
      customValues = {"60", "120", "180", "300", "600"},
      customDisplayValues = {
        "Every 1 minute", "Every 2 minutes", "Every 3 minutes",
        "Every 5 minutes", "Every 10 minutes"
      },

      databaseType = {DatabaseType.MYSQL, DatabaseType.MARIADB,
          DatabaseType.POSTGRESQL},

      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  SQL_EXAMPLE_POLL_INTERVAL,

  /**
   * Floor 0.0, default 90.
   */
  @AdvancedOption(
      description =
          "Maximum number of days of SQL fingeprinter errors to retain in the "
              + "Repository",
      takesEffect = "Start of next hour",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      minValue = 0.0,
      visibility = ParameterVisibility.SUPPORT)
  SQL_FINGERPRINTER_ERRORLOG_DAYS_TO_KEEP,

  /**
   * Floor 0.0, default 10000.
   */
  @AdvancedOption(
      description = "Maximum number of records in the SQL fingerprinter errors table",
      takesEffect = "Start of next hour",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10000",
      minValue = 0.0,
      visibility = ParameterVisibility.SUPPORT)
  SQL_FINGERPRINTER_ERRORLOG_MAX,

  /**
   * BOOLEAN default "true" in both scopes.
   */
  @AdvancedOption(
      description = "If True, users can search for SQL statements. If False, search is disabled and "
              + "the related indexes are removed.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  FIND_SQL_ENABLED,

  /**
   * Floor 1.0, default 10000.
   */
  @AdvancedOption(
      description = "The number of documents to delete in a single query from the index "
              + "holding SQL texts for the Find SQL feature.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10000",
      minValue = 1.0)
  FIND_SQL_CLEAN_TEXT_INDEX_BATCH_SIZE,

  /**
   * INTEGER default 5 with no bounds, REPOSITORY-only.
   */
  @AdvancedOption(
      description = "The maximum recommended size, in GB, of the Find SQL index in the default "
              + "location. When the Find SQL index reaches this size, a warning message is "
          + "displayed. The default value is 5 GB.",

      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5")
  FIND_SQL_INDEX_SIZE_LIMIT,

  /**
   * Range 1.0 to 90.0, default 30.
   */
  @AdvancedOption(
      description = "The number of monitoring days included in Find SQL after the feature is enabled.",
      takesEffect = "Start of next hour",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0,
      maxValue = 90.0)
  FIND_SQL_BACKFILL_DAYS,

  /**
   * Floor 1.0, default 30 seconds.
   */
  @AdvancedOption(
      description = "The number of seconds before a Find SQL search times out.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      minValue = 1.0)
  FIND_SQL_SEARCH_TIMEOUT,

  /**
   * Floor 1.0, default 500.
   */
  @AdvancedOption(
      description =
          "The number of top SQL statements (ranked by wait time) for which "
              + "dimension data is summarized.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "500",
      minValue = 1.0)
  TREND_DIMENSION_SQL_LIMIT,

  /**
   * Floor 1.0, default 4000, SQLSERVER and AZURESQLMI.
   */
  @AdvancedOption(
      description = "Batch size for cleaning detail (CONV_DETAIL) data",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "4000",
      minValue = 1.0,

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},

      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  SQL_SERVER_CLEAN_BATCH_AMOUNT,

  /**
   * SQLSERVER-only BOOLEAN default "false", REPOSITORY scope.
   */
  @AdvancedOption(
      description = "Enable Computer Account authentication for SQL Server registration "
              + "and monitoring. DPA must be running on Windows. See "
              + "https://www.telletix.com/documentation/kbloader.aspx?kb=6571 for more info.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      databaseType = DatabaseType.SQLSERVER,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false")
  SQL_SERVER_COMP_ACC_AUTH_ENABLED,

  /**
   * BOOLEAN default "false" in both scopes.
   */
  @AdvancedOption(
      description = "DPA will use the newer quick poll query which doesn't use a deprecated "
          + "sysprocesses view. Applicable to SQL Server, Azure SQL Managed Instance and Azure "
          + "SQL Database.",

      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI,
          DatabaseType.AZURESQLDB},

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  SQL_SERVER_USE_NEW_QUICKPOLL_QUERY,

  /**
   * dataType STRING with default "ALL".
   */
  @AdvancedOption(
      description = "Identify the subset of databases in a SQL Server whose backups should be "
          + "monitored. "
          + "Keywords are ALL, INCLUDE, or EXCLUDE. INCLUDE and EXCLUDE are followed by a "
          + "comma-separated"
          + " list of DB names to include in/exclude from tracking (e.g. 'INCLUDE: (DB1, DB2)').",
      dataType = ParameterDataType.STRING,
      databaseType = {DatabaseType.SQLSERVER, DatabaseType.AZURESQLMI},
      defaultValue = "ALL",
      scope = ParameterScope.DATABASE,
      takesEffect = "Immediately")
  TRACK_BACKUPS_FOR_DBS,

  /**
   * SQLSERVER-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Enable collection of the SQL Server WMI metrics. WMI metrics may negatively "
              + "affect your "
          + "monitored instance see https://www.telletix.com/documentation/kbloader.aspx?kb=5910 "
          + "for more information.",

      databaseType = DatabaseType.SQLSERVER,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      takesEffect = "On monitor restart",

      visibility = ParameterVisibility.SUPPORT,
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE})
  SQL_SERVER_WMI_METRICS_ENABLED,

  /**
   * Range 1.0 to 30.0, default 5.
   */
  @AdvancedOption(
      description =
          "The number of days more than CLEAN_DAYS_OF_DETAIL to keep in the "
              + "CON_STATS_DAY_SUM_x table",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 1.0,
      maxValue = 30.0,
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      visibility = ParameterVisibility.SUPPORT)
  STATS_DAY_SUM_EXTRA_DAYS,

  /**
   * PRIVATE with default "true" and no dataType, so getDataType reports the annotation's own
   * default.
   */
  @AdvancedOption(
      description = "If True, SWIP will use production server, otherwise sandbox "
              + "will be used.",
      takesEffect = "On server restart",
      defaultValue = "true",
      logUpdates = false,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  SWIP_SERVER_PRODUCTION,

  /**
   * Scope is written as a one-element array, so its length is 1 and isDefaultingToRepositoryValue
   * returns false.
   */
  @AdvancedOption(
      description = "Determines if DPA sends product usage data to the TelleTix Improvement "
              + "Program (SWIP) and to the Pendo server.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  PRODUCT_BEHAVIOR_OPT_IN,

  /**
   * PRIVATE REPOSITORY entry with no default; getDefaultValue can return null.
   */
  @AdvancedOption(
      description =
          "E-mail that user enters during repository creation process. SWIP "
              + "uses this e-mail in combination with SWIP_USER_UUID to identify the user "
              + "to SW Improvement Program server",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  SWIP_USER_EMAIL,

  /**
   * Same shape as SWIP_USER_EMAIL.
   */
  @AdvancedOption(
      description =
          "UUID that gets generated when repository creation process "
              + "finishes. SWIP uses this UUID in combination with SWIP_USER_EMAIL to "
              + "identify the user to SW Improvement Program server",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  SWIP_USER_UUID,

  /**
   * Same shape as SWIP_USER_EMAIL.
   */
  @AdvancedOption(
      description = "Value which will indicate whether the AWS account ID mail is sent or not",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.PRIVATE)
  AWS_ACCOUNTID_MAIL_SENT,

  /**
   * SYBASE-only BOOLEAN default "true", the opposite of CLEAN_CONSS_ORPHANS_ENABLED's "false".
   */
  @AdvancedOption(
      description = "If true, orphaned CONSS records will be cleaned",
      takesEffect = "Immediately",
      scope = ParameterScope.DATABASE,
      databaseType = DatabaseType.SYBASE,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  SYBASE_CLEAN_CONSS_ORPHANS_ENABLED,

  /**
   * SYBASE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "If true, sybase stats will be collected. See "
              + "https://www.telletix.com/documentation/kbloader.aspx?kb=5903 for more information.",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_ENABLE_SQLSTATS,

  /**
   * Same attributes as SYBASE_ENABLE_SQLSTATS.
   */
  @AdvancedOption(
      description = "If true, sybase stats tuning assistant will run. See "
              + "https://www.telletix.com/documentation/kbloader.aspx?kb=5903 for more information.",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_ENABLE_SQLSTATS_TUNER,

  /**
   * SYBASE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Includes database id in SQL hash algorithm for Sybase stored procedures",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_INCLUDE_DBID_IN_HASH,

  /**
   * SYBASE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Includes | delimiter in SQL hash algorithm for Sybase stored procedures",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_INCLUDE_PIPE_IN_HASH,

  /**
   * SYBASE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Include SQL Text when there is procedure information",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_INCLUDE_SQLTEXT_WITH_PROCEDURE,

  /**
   * Ten choices in seconds; the default "30" is index 4.
   */
  @AdvancedOption(
      description = "The Sybase stats collection interval (in seconds)",
      takesEffect = "Within 10 minutes",
      customValues = {"5", "10", "15", "20", "30", "60", "120", "150", "300", "600"},
      customDisplayValues = {"5", "10", "15", "20", "30", "60", "120", "150", "300", "600"},
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      databaseType = DatabaseType.SYBASE,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_INTERIM_SQLSTATS_INTERVAL,

  /**
   * Read-only SYBASE BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Whether or not the monSysStatement table exists",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT,
      readOnly = true)
  SYBASE_MON_SYS_EXISTS,

  /**
   * Same attributes as SYBASE_MON_SYS_EXISTS.
   */
  @AdvancedOption(
      description = "Whether or not the monSysStatement table contains the rowsAffected column",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT,
      readOnly = true)
  SYBASE_ROWS_AFFECTED,

  /**
   * INTEGER default "-1" with no bounds.
   */
  @AdvancedOption(
      description = "The number of consecutive times that Publish Job is allowed to skip collecting " +
          "stats before it will automatically turn off sql stats",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "-1",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_SQLSTATS_SHUTDOWN_THRESHOLD,

  /**
   * Codes "on", "off" and "lockedOn" display verbatim; the default "on" is index 0.
   */
  @AdvancedOption(
      description =
          "If 'on' or 'lockedOn', quick poll will use 'object_name' function "
              + "to retrieve names longer than 30 characters.",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      defaultValue = "on",
      customValues = {"on", "off", "lockedOn"},
      customDisplayValues = {"on", "off", "lockedOn"},
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_SUPPORT_LONG_PROC_NAME,

  /**
   * SYBASE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Use mdaconfig function (if supported) to freeze monitoring "
          + "data in Sybase quick poll",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_USE_MDA_CONFIG_FREEZE,

  /**
   * SYBASE-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Use monProcess.LineNumber instead of monProcessProcedures.LineNumber",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_USE_MON_PROCESS_LINE_NUMBER,

  /**
   * SYBASE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "If false, monProcessProcedures table will not be queried as part " +
              "of monitoring (which prevents procedure information from being collected)",
      takesEffect = "On monitor restart",
      databaseType = DatabaseType.SYBASE,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.SUPPORT)
  SYBASE_USE_MON_PROCESS_PROCEDURES,

  /**
   * Range 1.0 to 9999.0 days, default 30.
   */
  @AdvancedOption(
      description =
          "The number of days left on a temp or evaluation license before being "
              + "notified that it is expiring.",
      takesEffect = "Immediately",
      minValue = 1.0,
      maxValue = 9999.0,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "30",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  TEMP_EVAL_EXPIRING_THRESHOLD,

  /**
   * REPOSITORY-only BOOLEAN default "true"; the two-sentence takesEffect is returned whole.
   */
  @AdvancedOption(
          description =
                  "Set to false to disable rolling up detailed data each ten minutes and to purge "
                          + "all 10-minute summary data on the next cleanup.",
          takesEffect = "For roll-ups the effect is immediate. "
                  + "Data gets purged next time the database cleaner is executed.",
          scope = ParameterScope.REPOSITORY,
          dataType = ParameterDataType.BOOLEAN,
          defaultValue = "true",
          visibility = ParameterVisibility.SUPPORT)
  TEN_MINUTE_CONSW_SUMMARY_ENABLED,

  /**
   * Read-only, empty allowed; a missing default becomes "".
   */
  @AdvancedOption(
      description = "The time zone of the DPA server.",
      scope = ParameterScope.REPOSITORY,
      emptyValueAllowed = true,
      readOnly = true,
      takesEffect = "On server restart",
      visibility = ParameterVisibility.SUPPORT)
  TIMEZONE_ID,

  /**
   * Floor 1.0, default 800.
   */
  @AdvancedOption(
      description = "The number of CON_TIME rows inserted in a single batch",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "800",
      minValue = 1.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  TIMING_BATCH_SIZE,

  /**
   * Range 7.0 to 30.0 days, default 14.
   */
  @AdvancedOption(
      description = "Number of days to show in top instance chart on dashboard",
      takesEffect = "On server restart",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "14",
      minValue = 7.0,
      maxValue = 30.0,
      visibility = ParameterVisibility.SUPPORT)
  TOP_INSTANCE_CHART_DAYS,

  /**
   * Range 2.0 to 25.0, default 5.
   */
  @AdvancedOption(
      description = "Number of instances to show in top instance chart on dashboard",
      takesEffect = "Immediately after clearing chart cache",
      scope = ParameterScope.REPOSITORY,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 2.0,
      maxValue = 25.0,
      visibility = ParameterVisibility.SUPPORT)
  TOP_INSTANCE_CHART_INSTANCES,

  /**
   * ORACLE-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description = "Should Oracle QP translate CPU events",

      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      takesEffect = "On monitor restart",

      databaseType = DatabaseType.ORACLE,
      visibility = ParameterVisibility.SUPPORT,
      scope = ParameterScope.DATABASE)
  TRANSLATECPU,

  /**
   * Default is one comma-separated string built from several literals; getDefaultValue returns it
   * unsplit.
   */
  @AdvancedOption(
      description = "Oracle event names to be translated to CPU",
      takesEffect = "On monitor restart",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      defaultValue = "db file sequential read, SQL*Net message to client, "
              + "SQL*Net message to dblink, SQL*Net more data from client, "
              + "SQL*Net more data to client, direct path read, direct path read "
              + "temp, direct path write, direct path write temp, utl_file I/O, "
              + "asynch descriptor resize")
  TRANSLATECPU_EVENTS,

  /**
   * Range 1.0 to 23.0 hours, default 4.
   */
  @AdvancedOption(
      description =
          "Hourly interval that daily trend data will run (interval starts at "
              + "midnight).",
      takesEffect = "Start of next ten minute",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "4",
      minValue = 1.0,
      maxValue = 23.0)
  TREND_DAILY_INTERVAL,

  /**
   * Floor 1.0, default 90.
   */
  @AdvancedOption(
      description = "Number of days of hourly trend data to keep before rolling into daily trend data",
      takesEffect = "Start of next hour",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      minValue = 1.0,
      scope = ParameterScope.DATABASE)
  TREND_HOURLY_DAYS,

  /**
   * Floor 1.0, default 500.
   */
  @AdvancedOption(
      description = "The top number (based on wait time) of items (such as SQLs) to be trended in "
              + "each 10 minutes/hour/day",
      takesEffect = "Start of next hour",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "500",
      minValue = 1.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  TREND_MINRANK,

  /**
   * Floor 1.0, default 10.
   */
  @AdvancedOption(
      description =
          "The top number (based on wait time) of plans to be trended in each 10 "
              + "minutes/hour/day for a specific query",
      takesEffect = "Start of next hour",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "10",
      minValue = 1.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  TREND_PLANS_PER_QUERY,

  /**
   * Floor 1.0, default 250.
   */
  @AdvancedOption(
      description =
          "The top number (based on wait time) of plans to be trended in each 10 minutes/hour/day",
      takesEffect = "Start of next hour",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "250",
      minValue = 1.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  TREND_PLAN_MINRANK,

  /**
   * Empty description, read-only PRIVATE DATE, no default; getDefaultValue can return null.
   */
  @AdvancedOption(
      description = "",
      dataType = ParameterDataType.DATE,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  TREND_REPAIR_END_DATE,

  /**
   * Same attributes as TREND_REPAIR_END_DATE.
   */
  @AdvancedOption(
      description = "",
      dataType = ParameterDataType.DATE,
      readOnly = true,
      scope = ParameterScope.DATABASE,
      visibility = ParameterVisibility.PRIVATE)
  TREND_REPAIR_START_DATE,

  /**
   * maxValue -1.0 keeps values negative; the default -144 hours is six days.
   */
  @AdvancedOption(
      description = "Number of hours of history used to determine most significant SQLs",
      takesEffect = "Start of next hour",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "-144",
      maxValue = -1.0)
  TREND_STATS_LONG_INTERVAL,

  /**
   * Default -24 hours, one day, also capped at -1.0.
   */
  @AdvancedOption(
      description = "Number of hours of history used to determine most significant SQLs",
      takesEffect = "Start of next hour",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.INTEGER,
      defaultValue = "-24",
      maxValue = -1.0)
  TREND_STATS_MID_INTERVAL,

  /**
   * Default 5120 KB is 5 MB; the ceiling 10240.0 KB is 10 MB.
   */
  @AdvancedOption(
      description = "Maximum file size (KB) for an upload to DPA.",
      takesEffect = "Immediately",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType =  ParameterDataType.INTEGER,
      defaultValue =  "5120",
      minValue = 0.0,
      maxValue = 10240.0)
  UPLOADED_FILE_SIZE_LIMIT,

  /**
   * REPOSITORY-only BOOLEAN default "false".
   */
  @AdvancedOption(
      description = "Indicates if monitors should use the legacy CPU event name.",
      takesEffect = "On monitor restart",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT,
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false")
  USE_LEGACY_CPU_EVENT_NAME,

  /**
   * BOOLEAN default "true" in both scopes.
   */
  @AdvancedOption(
      description =
          "Enables automatic linking between DB Instances and Virtual Machines.",
      takesEffect = "Immediately",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true")
  VM_AUTO_LINK,

  /**
   * Floor 10.0 seconds, default 60.
   */
  @AdvancedOption(
      description =
          "The frequency (in seconds) that links between DB Instances and "
              + "Virtual Machines are updated.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "60",
      minValue = 10.0,
      scope = ParameterScope.REPOSITORY)
  VM_AUTO_LINK_FREQUENCY,

  /**
   * VSPHERESERVER scope only, so the constant is in the vsphere set alone. Plain bounds 0.0 to
   * 23.0 replace the customValues list used by CLEAN_END_HOUR.
   */
  @AdvancedOption(
      description = "The time the cleaner should stop as hour number (0-23). "
              + "A value of 3 indicates stop should occur at 3:59AM.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "3",
      minValue = 0.0,
      maxValue = 23.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_CLEAN_END_HOUR,

  /**
   * Range 1.0 to 7.0 days, default 1.
   */
  @AdvancedOption(
      description = "Number of days allowed between cleaning.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1",
      minValue = 1.0,
      maxValue = 7.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_CLEAN_INTERVAL,

  /**
   * Range 0.0 to 23.0, default 0.
   */
  @AdvancedOption(
      description = "The time the cleaner can start as hour number (0-23). "
              + "A value of 0 indicates cleaner will start at 12AM.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "0",
      minValue = 0.0,
      maxValue = 23.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_CLEAN_START_HOUR,

  /**
   * Read-only, logUpdates false, default "0".
   */
  @AdvancedOption(
      description =
          "The timestamp (in Java time) that the last event check was "
              + "performed on the vSphere server.",
      scope = ParameterScope.VSPHERESERVER,
      readOnly = true,
      logUpdates = false,
      visibility = ParameterVisibility.SUPPORT,
      defaultValue = "0")
  VSPHERE_EVENTS_CHECKED_DATE,

  /**
   * Range 1.0 to 1440.0 minutes, up to one day; default 5.
   */
  @AdvancedOption(
      description =
          "The frequency (in minutes) at which a vSphere server is checked "
              + "for events.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "5",
      minValue = 1.0,
      maxValue = 1440.0,
      scope = ParameterScope.VSPHERESERVER,
      visibility = ParameterVisibility.SUPPORT)
  VSPHERE_EVENTS_CHECK_FREQUENCY,

  /**
   * REPOSITORY scope, so it is in the repository set and not the vsphere set.
   */
  @AdvancedOption(
      description = "Number of distinct days of vSphere event data (CONV_EVENT) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "270",
      minValue = 1.0,
      maxValue = 365.0,
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  VSPHERE_EVENTS_CLEAN_DAYS,

  /**
   * REPOSITORY-scoped read-only LONG default "0".
   */
  @AdvancedOption(
      description =
          "The date (in Java time) that any registered vSphere server's "
              + "inventory was updated in the Repository.",
      scope = ParameterScope.REPOSITORY,
      readOnly = true,
      dataType = ParameterDataType.LONG,
      visibility = ParameterVisibility.SUPPORT,
      defaultValue = "0")
  VSPHERE_INVENTORY_CHANGED_DATE,

  /**
   * VSPHERESERVER read-only LONG default "0", logUpdates false.
   */
  @AdvancedOption(
      description =
          "The timestamp (in Java time) that the last inventory check "
              + "was performed on the vSphere server.",
      scope = ParameterScope.VSPHERESERVER,
      readOnly = true,
      dataType = ParameterDataType.LONG,
      logUpdates = false,
      visibility = ParameterVisibility.SUPPORT,
      defaultValue = "0")
  VSPHERE_INVENTORY_CHECKED_DATE,

  /**
   * Range 5.0 to 1440.0 minutes, default 60.
   */
  @AdvancedOption(
      description =
          "The frequency (in minutes) at which a vSphere server's inventory "
              + "is checked for updates.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "60",
      minValue = 5.0,
      maxValue = 1440.0,
      scope = ParameterScope.VSPHERESERVER,
      visibility = ParameterVisibility.SUPPORT)
  VSPHERE_INVENTORY_CHECK_FREQUENCY,

  /**
   * BOOLEAN default "false", VSPHERESERVER scope.
   */
  @AdvancedOption(
      description =
          "Set to true when the server's inventory has been logged. Set "
              + "to false to re-log inventory.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "false",
      scope = ParameterScope.VSPHERESERVER,
      visibility = ParameterVisibility.SUPPORT)
  VSPHERE_INVENTORY_LOGGED,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
      description =
          "Set to false to stop logging the inventories of newly registered "
              + "vSphere servers.",
      takesEffect = "Immediately",
      dataType = ParameterDataType.BOOLEAN,
      defaultValue = "true",
      scope = ParameterScope.REPOSITORY,
      visibility = ParameterVisibility.SUPPORT)
  VSPHERE_INVENTORY_LOGGING_ENABLED,

  /**
   * Same attributes as VSPHERE_INVENTORY_CHECKED_DATE.
   */
  @AdvancedOption(
      description =
          "The timestamp (in Java time) that the last IP Addresses check "
              + "was performed on the vSphere server.",
      scope = ParameterScope.VSPHERESERVER,
      readOnly = true,
      dataType = ParameterDataType.LONG,
      logUpdates = false,
      visibility = ParameterVisibility.SUPPORT,
      defaultValue = "0")
  VSPHERE_IPADDRESS_CHECKED_DATE,

  /**
   * Default 1855, maximum 4100.0, matching METRICS_CLEAN_DAYS_OF_DAILY.
   */
  @AdvancedOption(
      description = "Number of distinct days of vSphere metrics daily data (CONV_METRIC_DAY) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "1855",
      minValue = 1.0,
      maxValue = 4100.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_METRICS_CLEAN_DAYS_OF_DAILY,

  /**
   * Range 1.0 to 1100.0, default 35.
   */
  @AdvancedOption(
      description = "Number of distinct days of vSphere metrics detail data (CONV_METRIC_DETAIL) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "35",
      minValue = 1.0,
      maxValue = 1100.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_METRICS_CLEAN_DAYS_OF_DETAIL,

  /**
   * Same range and default as VSPHERE_METRICS_CLEAN_DAYS_OF_DETAIL.
   */
  @AdvancedOption(
      description =
          "Number of distinct days of vSphere metrics disk detail data "
              + "(CONV_METRIC_DETAIL) to keep. If this is set higher than "
              + "VSPHERE_METRICS_CLEAN_DAYS_OF_DETAIL, then that will be used "
              + "instead.",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "35",
      minValue = 1.0,
      maxValue = 1100.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_METRICS_CLEAN_DAYS_OF_DETAIL_DISK,

  /**
   * Range 1.0 to 2100.0, default 90.
   */
  @AdvancedOption(
      description = "Number of distinct days of vSphere metrics hourly data (CONV_METRIC_HOUR) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "90",
      minValue = 1.0,
      maxValue = 2100.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_METRICS_CLEAN_DAYS_OF_HOURLY,

  /**
   * Range 1.0 to 1100.0, default 35.
   */
  @AdvancedOption(
      description = "Number of distinct days of vSphere metrics ten minute data (CONV_METRIC_TEN_MINUTE) to keep",
      dataType = ParameterDataType.INTEGER,
      defaultValue = "35",
      minValue = 1.0,
      maxValue = 1100.0,
      scope = ParameterScope.VSPHERESERVER)
  VSPHERE_METRICS_CLEAN_DAYS_OF_TEN_MINUTE,

  /**
   * Scope pairs REPOSITORY with VSPHERESERVER: length 2 with REPOSITORY, so
   * isDefaultingToRepositoryValue is true without DATABASE; the constant is in the repository and
   * vsphere sets only.
   */
  @AdvancedOption(
      description =
          "The frequency (in minutes) at which metrics are collected for a vSphere "
              + "entity. This value can be overridden for individual vSphere servers.",
      takesEffect = "On server restart",
      dataType =  ParameterDataType.INTEGER,
      defaultValue =  "2",
      minValue = 1.0,
      maxValue = 15.0,
      scope =  {ParameterScope.REPOSITORY, ParameterScope.VSPHERESERVER})
  VSPHERE_METRIC_COLLECTION_FREQUENCY,

  /**
   * Mirrors MONITOR_CONNECT_AGGRESSIVENESS_FACTOR's numbers in VSPHERESERVER scope.
   */
  @AdvancedOption(
          description = "Increase or decrease the aggressiveness of retry attempts when connecting to "
                  + "the vsphere monitor",
          takesEffect = "Immediately",
          dataType = ParameterDataType.DOUBLE,
          defaultValue = "1.0",
          minValue = 0.1,
          maxValue = 10.0,
          scope = ParameterScope.VSPHERESERVER,
          visibility = ParameterVisibility.SUPPORT)
  VSPHERE_MONITOR_CONNECT_AGGRESSIVENESS_FACTOR,

  /**
   * Mirrors MONITOR_CONNECT_RETRIES_CUTOFF's numbers in VSPHERESERVER scope.
   */
  @AdvancedOption(
          description = "Number of consecutive failed connection attempts before we automatically stop "
                  + "the monitor",
          takesEffect = "Immediately",
          dataType = ParameterDataType.INTEGER,
          defaultValue = "60",
          minValue = 10.0,
          maxValue = 1000000.0,
          scope = ParameterScope.VSPHERESERVER,
          visibility = ParameterVisibility.SUPPORT)
  VSPHERE_MONITOR_CONNECT_RETRIES_CUTOFF,

  /**
   * Mirrors MONITOR_CONNECT_UPTIME_THRESHOLD's numbers in VSPHERESERVER scope.
   */
  @AdvancedOption(
          description = "Minimum number of seconds after which the monitor is considered successfully "
                  + "started",
          takesEffect = "Immediately",
          dataType = ParameterDataType.INTEGER,
          defaultValue = "360",
          minValue = 0.0,
          maxValue = 7200.0,
          scope = ParameterScope.VSPHERESERVER,
          visibility = ParameterVisibility.SUPPORT)
  VSPHERE_MONITOR_CONNECT_UPTIME_THRESHOLD,

  /**
   * Mirrors DUPLICATE_ERROR_LOG_THRESHOLD: 3600000 ms, one hour.
   */
  @AdvancedOption(
          description = "Duplicate monitoring exceptions will be logged only once in this "
                  + "time period (in milliseconds)",
          takesEffect = "Immediately",
          dataType = ParameterDataType.INTEGER,
          defaultValue = "3600000",
          minValue = 1000.0,
          scope = ParameterScope.VSPHERESERVER,
          visibility = ParameterVisibility.SUPPORT)
  VSPHERE_MONITOR_DUPLICATE_ERROR_LOG_THRESHOLD,

  @AdvancedOption(
          description = "A multiple of the historic average wait time at which the wait time meter "
                  + "displays the critical state. Must be greater than or equal to the warning threshold.",
          takesEffect = "Immediately",
          dataType = ParameterDataType.DOUBLE,
          defaultValue = "1.6",
          minValue = 1.0,
          maxValue = 5.0,
          scope = ParameterScope.REPOSITORY)
  @Deprecated(since = "12.1")
  WAIT_TIME_METER_THRESHOLD_CRITICAL,

  @AdvancedOption(
          description = "A multiple of the historic average wait time at which the wait time meter "
                  + "displays the warning state. Must be less than or equal to the critical threshold.",
          takesEffect = "Immediately",
          dataType = ParameterDataType.DOUBLE,
          defaultValue = "1.3",
          minValue = 1.0,
          maxValue = 5.0,
          scope = ParameterScope.REPOSITORY)
  @Deprecated(since = "12.1")
  WAIT_TIME_METER_THRESHOLD_WARNING,

  /**
   * REPOSITORY-only BOOLEAN default "true".
   */
  @AdvancedOption(
          description = "Sets whether the Wait Time Meter uses ten minute data (if available) "
                  + "and updates every ten minutes. If set to false, or ten minute data is disabled, "
                  + "it will default to running once an hour.",
          takesEffect = "Immediately",
          dataType = ParameterDataType.BOOLEAN,
          defaultValue = "true",
          scope = ParameterScope.REPOSITORY)
  WAIT_TIME_METER_USE_TEN_MINUTE_DATA,

  /**
   * Range 0.0 to 65535.0, the full 16-bit port range; default 3307.
   */
  @AdvancedOption(
        description = "Port cannot be used for register Google Cloud Platform (GCP) database instances. "
                    + "It is reserved for the Google Cloud Platform SQL Auth proxy server.",
        dataType = ParameterDataType.INTEGER,
        defaultValue = "3307",
        minValue = 0.0,
        maxValue = 65535.0,
        takesEffect = "Immediately",
        scope = ParameterScope.REPOSITORY,
        visibility = ParameterVisibility.SUPPORT
  )
  GCP_CLOUD_SQL_PROXY_PORT,

  /**
   * Floor 15.0 seconds, default 300, five minutes.
   */
  @AdvancedOption(
          description = "The frequency (in seconds) that the DPA Central user requests if submitted "
                  + "are sent to remote DPA svr repos",
          takesEffect = "Immediately",
          dataType = ParameterDataType.INTEGER,
          defaultValue = "300",
          minValue = 15.0,
          scope = ParameterScope.REPOSITORY,
          visibility = ParameterVisibility.PRIVATE)
  CENTRAL_NEW_REQUEST_FREQUENCY,

  /**
   * Floor 30.0 minutes, default 60.
   */
  @AdvancedOption(
          description =
                  "How often the DPA Central cache is refreshed (in minutes). Cached data can be displayed "
                  + "quickly when a user first logs on. Periodic updates ensure the data is relatively current.",
          takesEffect = "Immediately",
          dataType = ParameterDataType.INTEGER,
          defaultValue = "60",
          minValue = 30.0,
          scope = ParameterScope.REPOSITORY)
  CENTRAL_CACHE_REFRESH_FREQUENCY,

  /**
   * STRING with empty values allowed in both scopes.
   */
  @AdvancedOption(
          description =
                  "If you don't want to collect plans from all PostgreSQL DB instances, enter a "
                  + "comma-separated list of DB instances to include or to exclude. Then set "
                  + "POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER to specify if these DB instances should "
                  + "be included or excluded. The variable can be set at the Global and Monitored DB "
                  + "level. If it is set at both levels, both values are considered. "
                  + "See https://documentation.telletix.com/en/success_center/dpa/content/dpa-postgres-tuning.htm for more information.",
          scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
          databaseType = DatabaseType.POSTGRESQL,
          dataType = ParameterDataType.STRING,
          emptyValueAllowed = true,
          takesEffect = "Immediately")
  POSTGRESQL_PLAN_COLLECTION_DB_NAMES,

  /**
   * The code NOT_SET displays as "NOT SET" with a space; the default is index 0.
   */
  @AdvancedOption(
      description =
              "By default, this value is 'NOT SET' and plans are collected from all PostgreSQL DB "
              + "instances. If you don't want to collect plans from all DB instances, first specify "
              + "the list of DB instances you want to include or exclude in the "
              + "POSTGRESQL_PLAN_COLLECTION_DB_NAMES option. Then set this option to 'INCLUDE' or "
              + "'EXCLUDE'. The variable can be set at both the Global and Monitored DB levels. For details, "
              + "see https://documentation.telletix.com/en/success_center/dpa/content/dpa-postgres-tuning.htm.",
      scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
      databaseType = DatabaseType.POSTGRESQL,
      defaultValue = "NOT_SET",
      customValues = {"NOT_SET", "INCLUDE", "EXCLUDE"},
      customDisplayValues = {"NOT SET", "INCLUDE", "EXCLUDE"},
      takesEffect = "Immediately")
  POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER,

  /**
   * MYSQL-only, excluding MARIADB, STRING with empty values allowed.
   */
  @AdvancedOption(
          description =
                  "If you don't want to collect plans from all MySql DB instances, enter a comma-separated list of "
                          + "DB instances to include or to exclude. Then set MYSQL_PLANS_COLLECTION_FILTER_TYPE to specify "
                          + "if these DB instances should be included or excluded. The variable can be set at the Global "
                          + "and Monitored DB level. If it is set at both levels, both values are considered.",
          scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
          databaseType = DatabaseType.MYSQL,
          dataType = ParameterDataType.STRING,
          emptyValueAllowed = true,
          takesEffect = "Immediately")
  MYSQL_PLANS_LIST_DATABASES,

  /**
   * Same codes and display strings as POSTGRESQL_PLAN_COLLECTION_DB_NAMES_FILTER, MYSQL only.
   */
  @AdvancedOption(
          description =
                  "By default, this value is 'NOT SET' and plans are collected from all MySql DB instances. If you don't "
                          + "want to collect plans from all DB instances, first specify the list of DB instances you want to "
                          + "include or exclude in the MYSQL_PLANS_LIST_DATABASES option. Then set this option to 'INCLUDE' or "
                          + "'EXCLUDE'. The variable can be set at both the Global and Monitored DB levels.",
          scope = {ParameterScope.REPOSITORY, ParameterScope.DATABASE},
          databaseType = DatabaseType.MYSQL,
          defaultValue = "NOT_SET",
          customValues = {"NOT_SET", "INCLUDE", "EXCLUDE"},
          customDisplayValues = {"NOT SET", "INCLUDE", "EXCLUDE"},
          takesEffect = "Immediately")
  MYSQL_PLANS_COLLECTION_FILTER_TYPE,

  /**
   * The last constant; its semicolon ends the constant list so the fields and methods that follow
   * belong to the enum body. SQLSERVER only.
   */
  @AdvancedOption(
          description = "Indicates whether the database is registered using gMSA authentication or not.",
          scope = ParameterScope.DATABASE,
          databaseType = DatabaseType.SQLSERVER,
          dataType = ParameterDataType.BOOLEAN,
          visibility =  ParameterVisibility.PRIVATE,
          defaultValue = "false",
          takesEffect = "Immediately")
  GMSA_AUTHENTICATION;


	/**
	 * Assigned once in the static block and never reassigned; holds constants whose scope includes
	 * REPOSITORY, in name order.
	 */
	private static final Set<Parameter> repositoryParameters;
	/**
	 * Holds constants whose scope includes DATABASE, built the same way as repositoryParameters.
	 */
	private static final Set<Parameter> databaseParameters;
	/**
	 * Holds constants whose scope includes VSPHERESERVER, built the same way.
	 */
	private static final Set<Parameter> vsphereParameters;

	static {
		// String natural order compares character codes, and '_' sorts after the capital letters,
		// so CLEAN_CONPT_BATCH_SIZE precedes CLEAN_CON_SQL_MAP_COMMIT_SIZE because 'P' < '_'.
		// Constant names are unique, so the TreeSet drops none.
		Comparator<Parameter> comparator = Comparator.comparing(Parameter::getName);

		// Runs after all constants exist, because enum constants are initialized before later
		// static code; values() is therefore complete. A constant with two scopes is collected
		// into two sets.
		repositoryParameters = Collections.unmodifiableSortedSet(Arrays.stream(values())
				.filter(Parameter::isRepositoryParameter)
				.collect(Collectors.toCollection(() -> new TreeSet<>(comparator))));

		// Same pipeline filtered by isDatabaseParameter.
		databaseParameters = Collections.unmodifiableSortedSet(Arrays.stream(values())
				.filter(Parameter::isDatabaseParameter)
				.collect(Collectors.toCollection(() -> new TreeSet<>(comparator))));

		// Same pipeline filtered by isVsphereParameter.
		vsphereParameters = Collections.unmodifiableSortedSet(Arrays.stream(values())
				.filter(Parameter::isVsphereParameter)
				.collect(Collectors.toCollection(() -> new TreeSet<>(comparator))));
	}

	/**
	 * Returns the shared read-only set; iteration follows name order, so BEST_PRACTICES_ entries
	 * come before INDEX_ANALYSIS_ entries though declared after them.
	 */
	public static Set<Parameter> getRepositoryParameters() {
		return repositoryParameters;
	}

	/**
	 * Includes two-scope constants such as AG_DETECTION_ENABLED, which also appear in the
	 * repository set.
	 */
	public static Set<Parameter> getDatabaseParameters() {
		return databaseParameters;
	}

	/**
	 * Includes VSPHERE_METRIC_COLLECTION_FREQUENCY, which also appears in the repository set.
	 */
	public static Set<Parameter> getVsphereParameters() {
		return vsphereParameters;
	}

	/**
	 * name() is the exact identifier, which getAnnotation also uses as the field name and the
	 * static block as the sort key.
	 */
	public String getName() {
		return name();
	}

	/**
	 * Goes through getStringValue, so an empty description such as DATABASE_VERSION_DISPLAY's
	 * yields null if StringUtils.isNotEmpty rejects it.
	 */
	public String getDescription() {
		return getStringValue(AdvancedOption::description);
	}

	/**
	 * PUBLIC is returned only when no annotation is found; otherwise the annotation's value is
	 * used as is.
	 */
	public ParameterVisibility getVisibility() {
		return getAnnotation().map(AdvancedOption::visibility).orElse(ParameterVisibility.PUBLIC);
	}

	@VisibleForTesting
	ParameterScope[] getScope() {
		// Returns null when no annotation is found; isDefaultingToRepositoryValue checks for null
		// before use.
		return getAnnotation().map(AdvancedOption::scope).orElse(null);
	}

	public boolean isRepositoryParameter() {
		// anyMatch ignores order, so PROBLEM_ANALYSIS_ENABLED, which lists DATABASE first, still
		// returns true.
		return Arrays.stream(getScope()).anyMatch(scope -> scope == ParameterScope.REPOSITORY);
	}

	public boolean isDatabaseParameter() {
		// For example AG_CLUSTER_NAME returns true and ALERTING_ENABLED false.
		return Arrays.stream(getScope()).anyMatch(scope -> scope == ParameterScope.DATABASE);
	}

	public boolean isVsphereParameter() {
		// True for VSPHERESERVER-scoped constants such as VSPHERE_CLEAN_END_HOUR.
		return Arrays.stream(getScope()).anyMatch(scope -> scope == ParameterScope.VSPHERESERVER);
	}

	public ParameterDataType getDataType() {
		// STRING is the fallback when no annotation is found.
		return getAnnotation().map(AdvancedOption::dataType).orElse(ParameterDataType.STRING);
	}

	public boolean isReadOnly() {
		// False is the fallback when no annotation is found.
		return getAnnotation().map(AdvancedOption::readOnly).orElse(Boolean.FALSE);
	}

	/**
	 * For AG_CONNECTION this returns "N"; for AG_CLUSTER_NAME, with no default text and
	 * emptyValueAllowed true, it returns ""; otherwise a missing default stays null.
	 */
	public String getDefaultValue() {
		String stringValue = getStringValue(AdvancedOption::defaultValue);
		// The null check comes first, so an explicit default wins even when empty values are
		// allowed.
		if (stringValue == null && isEmptyValueAllowed()) {
			return "";
		}
		return stringValue;
	}

	/**
	 * Turns the default text into a typed value using getDataType.
	 */
	public ParameterValue getDefaultValueObject() {
		String defaultValue = getDefaultValue();
		ParameterDataType dataType = getDataType();

		// Reached only when getDefaultValue is null, which excludes empty-allowed constants
		// because they get "" instead.
		if (defaultValue == null) {
			switch (dataType) {
			case BOOLEAN:
				// A BOOLEAN with no default text yields true rather than false.
				return ParameterValue.TRUE_VALUE;
			case INTEGER:
			case LONG:
			case DOUBLE:
				// Numeric types build from "0"; for example AUTOEMAIL_REPORTGROUP_ID lands here
				// when its default is null.
				return ParameterValue.createValue(dataType, "0");
			default:
				// DATE and STRING types pass null through, as with TREND_REPAIR_END_DATE.
				return ParameterValue.createValue(dataType, null);
			}
		}
		// For example ANOMALY_DETECTION_THRESHOLD_WARNING calls createValue(DOUBLE, "2.0").
		return ParameterValue.createValue(dataType, defaultValue);
	}

	public boolean isEmptyValueAllowed() {
		// False is the fallback when no annotation is found.
		return getAnnotation().map(AdvancedOption::emptyValueAllowed).orElse(Boolean.FALSE);
	}

	public Double getMinValue() {
		// Reads the annotation's minValue; the fallback applies only when no annotation is found.
		return getAnnotation().map(AdvancedOption::minValue).orElse(Double.MIN_VALUE);
	}

	public Double getMaxValue() {
		// Double.MAX_VALUE is the fallback when no annotation is found.
		return getAnnotation().map(AdvancedOption::maxValue).orElse(Double.MAX_VALUE);
	}

	public String[] getCustomValues() {
		// An empty array is turned into null; CLEAN_INTERVAL_DAYS returns its seven codes.
		return getAnnotation().map(AdvancedOption::customValues).filter(ss -> ss.length > 0).orElse(null);
	}

	public String[] getCustomDisplayValues() {
		// Parallel to getCustomValues by index; for CLEAN_START_HOUR, index 22 is "22" paired with
		// "10:00 PM".
		return getAnnotation().map(AdvancedOption::customDisplayValues).filter(ss -> ss.length > 0).orElse(null);
	}

	public String getTakesEffect() {
		// Returns null when the takesEffect text is rejected by StringUtils.isNotEmpty.
		return getStringValue(AdvancedOption::takesEffect);
	}

	public boolean isCondTableParameter() {
		// True for ALERTFLAG ("ALERTFLAG") and QUICK_POLL_INTERVAL ("QP").
		return StringUtils.isNotEmpty(getCondTableColumn());
	}

	public String getCondTableColumn() {
		// Returns null when no column is given.
		return getStringValue(AdvancedOption::condTableColumn);
	}

	public boolean isUpdateLoggingEnabled() {
		// True is the fallback; entries with logUpdates false, such as AG_POLL_DATE, return false.
		return getAnnotation().map(AdvancedOption::logUpdates).orElse(Boolean.TRUE);
	}

	public boolean isDeletingRecordOnDefaultValue() {
		// IDC_STATUS returns false; the fallback is true.
		return getAnnotation().map(AdvancedOption::deleteIfDefault).orElse(Boolean.TRUE);
	}

	public boolean isTransient() {
		// PI_HEARTBEAT returns true; the fallback is false.
		return getAnnotation().map(AdvancedOption::isTransient).orElse(Boolean.FALSE);
	}

	public boolean isDatabaseTypeSupported(DatabaseType type) {
		// An empty or missing list becomes an empty list, which accepts every type.
		// AG_CLUSTER_NAME accepts SQLSERVER and rejects ORACLE. A null type is accepted only when
		// the list is empty, since contains(null) is false otherwise.
		List<DatabaseType> list = getAnnotation().map(AdvancedOption::databaseType)
				.filter(types -> types.length > 0)
				.map(Arrays::asList)
				.orElse(Collections.emptyList());
		return list.isEmpty() || list.contains(type);
	}

	public boolean isDefaultingToRepositoryValue() {
		// AG_DETECTION_ENABLED returns true; ALERTFLAG, with DATABASE only, and ALERTING_ENABLED,
		// with REPOSITORY only and length 1, both return false.
		ParameterScope[] scope = getScope();
		return scope != null && scope.length > 1 && Arrays.stream(scope).anyMatch(scope1 -> scope1 == ParameterScope.REPOSITORY);
	}

	@VisibleForTesting
	Optional<AdvancedOption> getAnnotation() {
		try {
			// Each enum constant is a public static field named by name(), so getField finds it; a
			// missing annotation maps to Optional.empty().
			return Optional.ofNullable(Parameter.class.getField(name()).getAnnotation(AdvancedOption.class));
		} catch (NoSuchFieldException e) {
			// A missing field yields empty, so every getter falls back to its default.
			return Optional.empty();
		}
	}

	private String getStringValue(Function<AdvancedOption, String> function) {
		// Maps the attribute, drops values rejected by StringUtils.isNotEmpty, and returns null
		// for them.
		return getAnnotation().map(function).filter(StringUtils::isNotEmpty).orElse(null);
	}
}
