/*
 * Runs one configured alert against one monitored database and turns what the alert finds into
 * rated AlertResult objects. execute() checks the alert's blackout period and the monitor status,
 * then licensing, and then calls the subclass's runAlert(), which reports findings through
 * addResultValue. After runAlert(), evaluateAlertResults rates each stored value against the
 * alert's levels and fills resultList. Each instance holds its own lifecycle state, results and
 * error flags, and it can execute only once, because execute() proceeds only from
 * EXECUTION_PENDING. setDatabaseAlert must be called before execution. The inner AlertTaskDao runs
 * the JDBC queries that subclasses use against the monitored database.
 */
package com.zaltadex.iwc.alerts.tasks;

import com.zaltadex.idc.jdbc.DatabaseUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.connection.ConnectionProperties;
import com.zaltadex.ignite.common.jdbc.connection.JdbcConnectionUtils;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.ignite.common.jdbc.exceptions.MonitoredDatabaseConnectionException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.utils.ListUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.ignite.vsphere.service.VSphereInventoryService;
import com.zaltadex.iwc.alarms.AlarmLevel;
import com.zaltadex.iwc.alerts.AlertLevel;
import com.zaltadex.iwc.alerts.AlertResult;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.AlertStatus;
import com.zaltadex.iwc.alerts.DatabaseAlert;
import com.zaltadex.iwc.alerts.dao.AlertStateDao;
import com.zaltadex.iwc.alerts.exceptions.AlertExecutionException;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultException;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultTypeException;
import com.zaltadex.iwc.alerts.exceptions.InvalidAlertResultValueException;
import com.zaltadex.iwc.alerts.notification.AlertSupport;
import com.zaltadex.iwc.alerts.services.AlertBlackoutService;
import com.zaltadex.iwc.alerts.tasks.results.AlarmLevelAlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.AlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.BooleanAlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;
import com.zaltadex.iwc.alerts.tasks.results.StatusAlertResultValue;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.UnlicensedDatabaseException;
import com.zaltadex.iwc.database.metrics.service.DatabaseMetricDataProviderService;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.zaltadex.iwc.vsphere.metrics.service.VSphereMetricDataProviderService;
import com.telletix.dpa.credentials.domain.RepoCredentialsSupplier;
import com.telletix.dpa.credentials.service.CredentialsService;
import com.telletix.dpa.link.RawDpaLink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Base class for implementing {@code AlertTask}s.
 * 
 */
public abstract class AbstractAlertTask implements AlertSupport, AlertTask {

  /**
   * Default text returned by getNoResultsReturnedMessage; subclasses may override that method to
   * return their own text.
   */
  private static final String DEFAULT_NO_RESULTS_RETURNED_MESSAGE = "No results were returned from alert";

  /**
   * Built from getClass(), so log output is attributed to the concrete subclass rather than to
   * this base class.
   */
  protected final Logger logger = LoggerFactory.getLogger(getClass());

  private DataSource repositoryDataSource;

  /**
   * Created lazily by getDatabaseDataSource. execute() destroys it and resets it to null in its
   * finally block, so the next access reconnects.
   */
  private MonitoredDatabaseSingleConnectionDataSource databaseDataSource;

  private IgniteParameterService parameterService;

  /**
   * Only alertIsNotInBlackoutPeriod reads this field, so it must be set before isAllowedToRun or
   * execute runs.
   */
  private AlertBlackoutService alertScheduleService;

  private AlertStateDao alertStateDao;

  /**
   * Read inside the credential suppliers that createDatabaseDataSource passes to
   * JdbcConnectionUtils, keyed by the alert's database id.
   */
  private CredentialsService credentialsService;

  protected RepoCredentialsSupplier repoCredentialsSupplier;

  private DatabaseMetricDataProviderService databaseMetricDataProvider;

  private VSphereMetricDataProviderService vsphereMetricDataProvider;

  private VSphereInventoryService vsphereInventoryService;

  /**
   * Set only through setDatabaseAlert, which assigns database from it at the same time, so the two
   * fields always describe the same database.
   */
  private DatabaseAlert databaseAlert;

  private MonitoredDatabase database;

  /**
   * Lifecycle: PENDING, then EXECUTING, then FINISHED or ABORTED. execute() refuses to start from
   * any state except PENDING.
   */
  private AlertTaskState alertState = AlertTaskState.EXECUTION_PENDING;

  /**
   * Maps each result name to its value, and single-result tasks store under the null key.
   * Insertion order is kept, so resultList follows the order in which runAlert added results.
   * Re-adding a name replaces the value but keeps its original position.
   */
  private final Map<String, AlertResultValue> resultValueMap = new LinkedHashMap<>();

  /**
   * Filled only by evaluateAlertResults. Both error handlers clear it through clearAllResults.
   */
  private final List<AlertResult> resultList = new ArrayList<>();

  /** Maintain execution parameters in {@code LinkedHashMap} so we can store them in the same order they were added */
  private Map<String, String> executionParameters;

  /** Maintain links in {@code LinkedHashMap} so we can add them in the same order in notifications */
  private Map<String, String> notificationLinks;

  /**
   * Returned live by getDpaRawLinks; entries are appended by addDpaRawLink.
   */
  private final List<RawDpaLink> rawDpaLinks = new ArrayList<>();

  /**
   * Set by abortRun. The default processAlert() returns its negation, so an abort skips result
   * evaluation.
   */
  private boolean alertRunAborted = false;

  /**
   * Set when the database is unlicensed or runAlert throws anything other than a connection
   * exception; read through isBroken().
   */
  private boolean alertBroke = false;

  private Throwable alertError;

  /**
   * A connection failure sets only this flag, not alertBroke, so isBroken() stays false in that
   * case.
   */
  private boolean databaseConnectionFailed = false;

  private MonitoredDatabaseConnectionException databaseConnectionError;

  /**
   * Filled by buildFilterLists with upper-cased names. At most one of the inclusion and exclusion
   * lists is non-null, because EXCLUDE is read only when INCLUDE is empty.
   */
  private List<String> inclusionList = null;

  private List<String> exclusionList = null;

  /**
   * Lazily computed status for a true boolean result, cached for the life of this task by
   * getBooleanAlertStatus.
   */
  private AlertStatus booleanAlertStatus = null;

  /**
   * Records System.currentTimeMillis() when execution passes the run and licensing checks. It
   * stays 0 if the run was refused or the database was unlicensed.
   */
  private long runTimeStamp = 0;

  /**
   * Set by executeAsTest and never reset. execute() uses it to skip isAllowedToRun.
   */
  private boolean testRun = false;

  @Override
  public boolean containsMultipleResults() {
    // Default is a single-result task. Overriding this changes which addResultValue overload is
    // legal and enables includeAllResultsInNotification.
    return false;
  }

  /**
   * Return {@code true} if the {@code AlertTask} supports filtering alert results based on result names. If
   * {@code supportsFiltering()} is {@code false} then no filtering is performed. If {@code supportsFiltering()} is
   * {@code true} then {@code isFilteringInternal()} must return {@code false} for results to be filtered here.
   * 
   * @see #isFilteringInternal()
   * @return Returns {@code true} if the {@code AlertTask} supports filtering; otherwise, returns {@code false}
   */
  protected boolean supportsFiltering() {
    return false;
  }

  /**
   * {@code AlertTask}s that perform filtering internally should return {@code true}.
   * 
   * @return Returns {@code true} if the alert performs filtering internally; otherwise, returns {@code false}
   */
  protected boolean isFilteringInternal() {
    return false;
  }

  /**
   * The blackout check comes first and always wins. Only outside a blackout does the
   * REQUIRED_MONITOR_STATUS parameter decide between the override rule and the default rule.
   */
  @Override
  public final boolean isAllowedToRun() {
    if (alertIsNotInBlackoutPeriod()) {
      if (isRunBehaviorOverriden()) {
        return getAllowedToRunOverride();
      } else {
        return isAllowedToRunDefault();
      }
    }
    return false;
  }

  private boolean getAllowedToRunOverride() {
    // An empty value still counts as an override, because the key exists, but it then falls back
    // to the default rule.
    String requiredStatus = getAlertParameterMap().get("REQUIRED_MONITOR_STATUS");
    if (StringUtils.isEmpty(requiredStatus)) {
      return isAllowedToRunDefault();
    }

    // The parameter holds one or more monitor status codes separated by '|'
    try {
      // Compares the monitor status's integer code as text against each '|'-separated entry,
      // exactly and without trimming. With "1|3" and a status code of 3 the result is true; with
      // "1| 3" the second entry " 3" does not match.
      String monStatus = String.valueOf(getDatabase().getMonitorStatus().toInt());
      String[] myStatusStrings = requiredStatus.split("\\|");
      for (int i = 0; i < myStatusStrings.length; i++) {
        if (monStatus.equals(myStatusStrings[i])) {
          return true;
        }
      }
      return false;

    } catch (Exception e) {
      // Any exception while reading the status or matching is logged here, and control drops
      // through to the default rule below.
      logger.warn("Invalid Entry for Alert Run Behavior Parameter in CON_ALERT_PRM [PRMTYPE=REQUIRED_MONITOR_STATUS]: {}(error={})",
          requiredStatus, e);
    }
    return isAllowedToRunDefault();
  }

  private boolean isRunBehaviorOverriden() {
    // Checks only that the key is present, not its value, so an empty parameter still routes to
    // getAllowedToRunOverride.
    return getAlertParameterMap().containsKey("REQUIRED_MONITOR_STATUS");
  }

  protected boolean isAllowedToRunDefault() {
    // By default a task runs only if the monitor reports RUNNING and the database monitor is not
    // in its own blackout period.
    return getDatabase().getMonitorStatus() == MonitorStatus.RUNNING && !getDatabase().getMonitorInBlackoutPeriod();
  }

  @Override
  public final void run() {
    // Exceptions are logged and swallowed, so a caller using this as a Runnable never sees them.
    // IllegalStateException from a second execution is swallowed too.
    try {
      execute();
    } catch (Exception e) {
      logger.error("Error executing {}", this, e);
    }
  }

  /*
   * Runs the alert without checking whether it is allowed to run.
   */
  @Override
  public final void executeAsTest() {
    // The flag must be set before execute() so that the isAllowedToRun gate is bypassed; blackout
    // and monitor status are ignored.
    testRun = true;
    execute();
  }

  protected final boolean isTestRun() {
    return testRun;
  }

  /**
   * Subclasses can override this method to indicate if the alert should process alert results returned from its
   * execution. If the method returns false, the alert will ignore any values added to the
   * {@link AbstractAlertTask#addResultValue} methods and the last ran timestamp on the database alert will be reverted
   * to the value immediately prior to executing the {@link AbstractAlertTask#execute} method.
   * 
   * @return Returns {@code true} to indicate Alert results should be processed and used to create Alert Notifications;
   * {@code false} to indicate otherwise.
   */
  @Override
  public boolean processAlert() {
    // Subclasses that override this should keep honouring alertRunAborted, since execute() relies
    // on it to restore lastRun after abortRun.
    return !alertRunAborted;
  }

  @Override
  public final void execute() {

    // Both preconditions throw before any state changes, so a failed call leaves the task still
    // PENDING.
    if (databaseAlert == null) {
      throw new IllegalStateException("No DatabaseAlert provided");
    }

    if (alertState != AlertTaskState.EXECUTION_PENDING) {
      throw new IllegalStateException("AlertTask already running or is finished");
    }

    // A refused run ends as EXECUTION_ABORTED with no results, no timestamp and no data source
    // opened, and lastRun is not touched.
    if (!testRun && (!isAllowedToRun())) {
      abortRun(null);
      return;
    }

    alertState = AlertTaskState.EXECUTING;

    // An unlicensed database is marked broken without calling runAlert or changing lastRun. The
    // state then moves to EXECUTION_FINISHED below.
    if (!getDatabase().getLicenseStatus().isLicensedForPerformance()) {
      alertBroke = true;
      alertError = new UnlicensedDatabaseException(getDatabase(), getDatabase().getLicenseStatus());
    } else {
      // The previous lastRun is kept so it can be restored if processAlert() declines the results.
      // On the error paths the new timestamp stays in place.
      long lastRunTmp = databaseAlert.getLastRun();
      runTimeStamp = System.currentTimeMillis();
      databaseAlert.setLastRun(runTimeStamp);
      // The MDC is cleared before the database name is put in, so log lines during runAlert carry
      // this database. The finally block clears it again so the name does not leak to later work
      // on the same thread.
      MDC.clear();
      MDC.put("name", getDatabase().getName());
      try {
        logger.debug("Executing alert [{}] for database [{}]", getAlertName(), getDatabaseName());
        // The filter lists must exist before runAlert, because addResultValue consults them while
        // results are being added.
        buildFilterLists();
        runAlert();

        // Checked after runAlert, so an abortRun call made inside runAlert skips evaluation and
        // restores lastRun.
        if (processAlert()) {
          if (logger.isDebugEnabled()) {
            logger.debug("Finished executing alert [{}] for database [{}] - Evaluating results.", getAlertName(),
                getDatabase().getName());
          }
          evaluateAlertResults();
        } else {
          databaseAlert.setLastRun(lastRunTmp);
        }
      } catch (MonitoredDatabaseConnectionException e) {
        logger.warn("Error connecting to database [{}] while executing alert [{}]: {}",
            getDatabase().getName(),
            getAlertName(),
            e);
        handleDatabaseConnectionError(e);
      } catch (Throwable e) {
        // AlertExecutionException is logged by message only; any other Throwable is logged with
        // its stack trace.
        if (e instanceof AlertExecutionException) {
          logger.warn("Error executing alert [{}] for database [{}]: {}", getAlertName(), getDatabaseName(),
              e.getMessage());
        } else {
          logger.warn("Error executing alert [{}] for database [{}]", getAlertName(), getDatabaseName(), e);
        }
        handleAlertTaskError(e);
      } finally {
        MDC.clear();
        // Runs on every outcome of the licensed path. It closes only the shared data source; those
        // returned by createDatabaseDataSource(String) belong to the caller.
        closeDatabaseDataSource();
      }
    }
    // An abort during runAlert keeps EXECUTION_ABORTED. Every other completion, including
    // unlicensed and failed runs, ends as EXECUTION_FINISHED.
    if (alertState != AlertTaskState.EXECUTION_ABORTED) {
      alertState = AlertTaskState.EXECUTION_FINISHED;
    }
  }

  /**
   * Execute the alert. Any calls to
   * {@link #addResultValue(com.zaltadex.iwc.alerts.tasks.results.AlertResultValue)} or
   * {@link #addResultValue(String, AlertResultValue)} should occur during the execution of this method.
   * 
   * @throws Exception if there was an error running the alert
   */
  protected abstract void runAlert() throws Exception;

  /**
   * Called by the implementing <code>AlertTask</code> to stop an in progress execution
   * @param reason optional message used for debug logging
   */
  protected final void abortRun(String reason) {
    // Changes only flags. runAlert must still return by itself after calling this, and any results
    // already added are then ignored.
    alertState = AlertTaskState.EXECUTION_ABORTED;
    alertRunAborted = true;
    if (logger.isDebugEnabled() && StringUtils.hasText(reason)) {
      logger.debug("{} was aborted [reason={}]", toString(), reason);
    }
  }

  private void handleDatabaseConnectionError(MonitoredDatabaseConnectionException e) {
    databaseConnectionFailed = true;
    databaseConnectionError = e;
    clearAllResults();
  }

  private void handleAlertTaskError(Throwable e) {
    // Remove the DataAccessException from the stacktrace
    alertBroke = true;
    // Stores the error after passing it through ExceptionUtils.removeDataAccessException;
    // getAlertError() returns this stored value.
    alertError = ExceptionUtils.removeDataAccessException(e);
    clearAllResults();
  }

  private void clearAllResults() {
    // Clears both collections so that a failed run reports no partial results.
    resultValueMap.clear();
    resultList.clear();
  }

  @Override
  public final long getTimeOfExecution() {
    // Returns 0 until execute() passes the licensing check and records the start time.
    return runTimeStamp;
  }

  /**
   * Set the {@code DataSource} for the IWC repository
   * 
   * @param repositoryDataSource
   */
  public final void setRepositoryDataSource(DataSource repositoryDataSource) {
    // Stored as given; this class has no code of its own that reads it, so getRepositoryDataSource
    // returns it unchanged.
    this.repositoryDataSource = repositoryDataSource;
  }

  public DataSource getRepositoryDataSource() {
    return repositoryDataSource;
  }

  public final void setParameterService(IgniteParameterService parameterService) {
    this.parameterService = parameterService;
  }

  protected final IgniteParameterService getParameterService() {
    return parameterService;
  }

  public void setDatabaseMetricDataProvider(DatabaseMetricDataProviderService databaseMetricDataProvider) {
    this.databaseMetricDataProvider = databaseMetricDataProvider;
  }

  protected DatabaseMetricDataProviderService getDatabaseMetricDataProvider() {
    return databaseMetricDataProvider;
  }

  public void setVsphereMetricDataProvider(VSphereMetricDataProviderService vsphereMetricDataProvider) {
    this.vsphereMetricDataProvider = vsphereMetricDataProvider;
  }

  protected VSphereMetricDataProviderService getVsphereMetricDataProvider() {
    return vsphereMetricDataProvider;
  }

  public void setVsphereInventoryService(VSphereInventoryService vsphereInventoryService) {
    this.vsphereInventoryService = vsphereInventoryService;
  }

  protected VSphereInventoryService getVsphereInventoryService() {
    return vsphereInventoryService;
  }

  public void setAlertScheduleService(AlertBlackoutService alertScheduleService) {
    this.alertScheduleService = alertScheduleService;
  }

  public void setAlertStateDao(AlertStateDao alertStateDao) {
    this.alertStateDao = alertStateDao;
  }

  protected final AlertStateDao getAlertStateDao() {
    return alertStateDao;
  }

  public void setCredentialsService(CredentialsService credentialsService) {
    this.credentialsService = credentialsService;
  }

  public void setRepoCredentialsSupplier(RepoCredentialsSupplier repoCredentialsSupplier) {
    this.repoCredentialsSupplier = repoCredentialsSupplier;
  }

  /**
   * {@code AlertTask} implementations should override this method to return true if they require access to metric data
   * sources.
   * 
   * @return true if the alert requires access to metric data sources, false otherwise
   */
  public boolean requiresMetricDataAccess() {
    return false;
  }

  /**
   * Create a {@code DataSource} for the database being monitored
   */
  public final void createDatabaseDataSource() {
    // Requires setDatabaseAlert to have run first, since it reads database and databaseAlert. Any
    // previously held shared data source is replaced without being destroyed.
    ConnectionProperties connectionProperties = database.getConnectionProperties();
    databaseDataSource = JdbcConnectionUtils.getMonitoredDatabaseDataSource(database, connectionProperties,
        () -> credentialsService.getCredentials(databaseAlert.getDatabaseId().intValue()));
  }

  /**
   * Create a {@code DataSource} for a specific database in an instance being monitoring (i.e. in the case of SQL Server
   * or Sybase)
   */
  public final MonitoredDatabaseSingleConnectionDataSource createDatabaseDataSource(String dbname) {
    // Targets one named database in the instance. The returned data source is not tracked by this
    // task, so the caller must destroy it, for example via closeDatabaseDataSourceMap.
    ConnectionProperties connectionProperties = database.getConnectionProperties();
    connectionProperties.setDatabaseName(dbname);
    return JdbcConnectionUtils.getMonitoredDatabaseDataSource(database, connectionProperties,
        () -> credentialsService.getCredentials(databaseAlert.getDatabaseId().intValue()));
  }

  public final void closeDatabaseDataSource() {
    // Does nothing when no data source is held, so repeated calls and calls before any connection
    // are harmless.
    if (databaseDataSource == null) {
      return;
    }
    try {
      databaseDataSource.destroy();
    } catch (Exception e) {
      logger.warn("Error closing datasource for database [{}]: {}", getDatabase().getName(), e);
    } finally {
      // Reset even when destroy() throws, so the next getDatabaseDataSource call builds a fresh
      // one.
      databaseDataSource = null;
    }
  }

  public final void closeDatabaseDataSourceMap(Map<String, MonitoredDatabaseSingleConnectionDataSource> ds_cache) {
    // Each value is destroyed and null values are skipped. The map itself is not modified, so it
    // still holds the destroyed data sources afterwards.
    for (Map.Entry<String, MonitoredDatabaseSingleConnectionDataSource> entry : ds_cache.entrySet()) {
      MonitoredDatabaseSingleConnectionDataSource tmpDS = null;
      tmpDS = entry.getValue();
      if (tmpDS == null) {
        continue;
      }
      try {
        tmpDS.destroy();
      } catch (Exception e) {
        logger.warn("Error closing datasource for database [{}]: {}", tmpDS.getUrl(), e);
      } finally {
        // Only clears the local variable; the map entry is unchanged.
        tmpDS = null;
      }
    }
  }

  /**
   * Return the {@code DataSource} to the database being monitored. If a DataSource does not exist this method will
   * attempt to create a new connection.
   * 
   * @return The <code>DataSource</code> to the database being monitored
   */
  public final MonitoredDatabaseSingleConnectionDataSource getDatabaseDataSource() {
    if (databaseDataSource == null) {
      // Created on first use, and later calls return the same instance until
      // closeDatabaseDataSource releases it.
      createDatabaseDataSource();
    }
    return databaseDataSource;
  }

  public final Map<String, MonitoredDatabaseSingleConnectionDataSource> getDatabaseDataSourceMap(
      List<String> dbname_list) {
    // A HashMap, so iteration order does not follow dbname_list. Names whose creation throws are
    // omitted, so the map can be smaller than the list.
    Map<String, MonitoredDatabaseSingleConnectionDataSource> ds_cache = new HashMap<>();
    for (String dbname : dbname_list) {
      try {
        ds_cache.put(dbname, createDatabaseDataSource(dbname));
      } catch (Exception e) {
        // Databases whose data source cannot be created are left out of the map
      }
    }
    return ds_cache;
  }

  @Override
  public String getNoResultsReturnedMessage() {
    // Overridable default text used when an alert produces no results.
    return DEFAULT_NO_RESULTS_RETURNED_MESSAGE;
  }

  @Override
  public AlertStatus getStatusForNoResultsReturned() {
    // Default status reported when no results are returned.
    return AlertStatus.NORMAL;
  }

  /**
   * Sets the DatabaseAlert to use for generating {@code AlertResult}s.
   * 
   * @param databaseAlert
   */
  public final void setDatabaseAlert(DatabaseAlert databaseAlert) {
    // Validation happens before any field is assigned, so a rejected alert leaves the task
    // unchanged.
    if (databaseAlert == null) {
      throw new IllegalArgumentException("DatabaseAlert is required");
    }

    if (databaseAlert.getDatabase() == null) {
      throw new IllegalArgumentException("DatabaseAlert must contain a MonitoredDatabase");
    }

    // Prevent usage of alerts that are not capable of being run on a particular database type
    if (!supportsDatabaseType(databaseAlert.getDatabase().getDatabaseType())) {
      throw new IllegalArgumentException(
          "This alert is not supported for [" + databaseAlert.getDatabase().getDatabaseType() + "] databases");
    }

    // database is taken from the alert rather than passed separately, so it always matches
    // databaseAlert.
    database = databaseAlert.getDatabase();

    this.databaseAlert = databaseAlert;
  }

  public final DatabaseType getRepositoryDatabaseType() {
    return getDatabase().getRepository().getDatabaseType();
  }

  public final DatabaseType getDatabaseType() {
    return getDatabase().getDatabaseType();
  }

  public Map<String, String> getAlertParameterMap() {
    // Returns the alert's own parameter map; INCLUDE, EXCLUDE, REQUIRED_MONITOR_STATUS and
    // NOTIFY_ALL_RESULTS are read from it.
    return databaseAlert.getAlertParameters();
  }

  protected void addExecutionParameter(String name, String value) {
    // The map is created on the first add. Adding an existing name overwrites its value but keeps
    // its original position.
    if (executionParameters == null) {
      executionParameters = new LinkedHashMap<>();
    }
    executionParameters.put(name, value);
  }

  @Override
  public Map<String, String> getExecutionParameters() {
    // Returns the live map once anything has been added, otherwise an immutable empty map.
    return executionParameters != null ? executionParameters : Collections.emptyMap();
  }

  protected void addNotificationLink(String name, String value) {
    // Created lazily; insertion order is kept so notifications list links in the order they were
    // added.
    if (notificationLinks == null) {
      notificationLinks = new LinkedHashMap<>();
    }
    notificationLinks.put(name, value);
  }

  protected void addDpaRawLink(@NotNull RawDpaLink rawDpaLink) {
    rawDpaLinks.add(rawDpaLink);
  }

  @Override
  public Map<String, String> getNotificationLinks() {
    return notificationLinks != null ? notificationLinks : Collections.emptyMap();
  }

  @Override
  public @NotNull List<RawDpaLink> getDpaRawLinks() {
    // Returns the live list, not a copy, so changes made through it affect this task's links.
    return rawDpaLinks;
  }

  @Override
  public final DatabaseAlert getDatabaseAlert() {
    return databaseAlert;
  }

  public final String getAlertId() {
    return databaseAlert.getAlertId();
  }

  public final String getAlertName() {
    return (databaseAlert.getAlertName());
  }

  public final int getAlertFrequency() {
    return (getDatabaseAlert().getAlertFrequency());
  }

  public final long getAlertFrequencyInMillis() {
    // Frequency is held in minutes, so 15 becomes 900000 ms. The long literal makes the
    // multiplication run in long arithmetic.
    return getAlertFrequency() * 60000L;
  }

  /**
   * @return The alert frequency formatted to indicate the job frequency.
   */
  public final String getAlertFrequencyFormatted() {
    String formattedAlertFrequency = null;
    int alertFreq = getAlertFrequency();
    // Picks the largest unit that divides exactly: 2880 gives "2 days", 1440 gives "1 day", 120
    // gives "2 hours", and 90 gives "90 minutes" because 90 is not a multiple of 60.
    if (alertFreq % 1440 == 0) {
      int daysFreq = alertFreq / 1440;
      formattedAlertFrequency = daysFreq + " day" + (daysFreq > 1 ? "s" : "");
    } else if (alertFreq % 60 == 0) {
      int hoursFreq = alertFreq / 60;
      formattedAlertFrequency = hoursFreq + " hour" + (hoursFreq > 1 ? "s" : "");
    } else {
      formattedAlertFrequency = alertFreq + " minute" + (alertFreq > 1 ? "s" : "");
    }
    return formattedAlertFrequency;
  }

  @Override
  public final MonitoredDatabase getDatabase() {
    return database;
  }

  public final String getDatabaseName() {
    return database.getName();
  }

  public final String getUserName() {
    // Opens the shared data source if none is held, so calling this can trigger a connection.
    return getDatabaseDataSource().getUsername();
  }

  /**
   * Return {@code true} if this {@code AlertTask} supports the given database type
   * 
   * @param databaseType <code>DatabaseType</code> of the database to test for support
   * @return {@code true} if this {@code AlertTask} supports the given database type
   */
  @Override
  public boolean supportsDatabaseType(DatabaseType databaseType) {
    // Default accepts every type; setDatabaseAlert calls this to reject unsupported databases.
    return true;
  }

  @Override
  public final boolean getDatabaseConnectionFailed() {
    return databaseConnectionFailed;
  }

  @Override
  public final MonitoredDatabaseConnectionException getDatabaseConnectionError() {
    return databaseConnectionError;
  }

  @Override
  public final boolean isBroken() {
    return alertBroke;
  }

  @Override
  public final Throwable getAlertError() {
    return alertError;
  }

  private void buildFilterLists() {
    // Builds lists only for tasks that support filtering. INCLUDE takes precedence, and EXCLUDE is
    // read only when INCLUDE is empty. Values are upper-cased and split on commas, so matching
    // against them is case-insensitive.
    if (supportsFiltering()) {
      Map<String, String> parameters = databaseAlert.getAlertParameters();
      String includeList = parameters.get("INCLUDE");
      if (!StringUtils.isEmpty(includeList)) {
        includeList = includeList.toUpperCase();
        inclusionList = ListUtils.stringToList(includeList, ",", true);
      } else {
        String excludeList = parameters.get("EXCLUDE");
        if (!StringUtils.isEmpty(excludeList)) {
          excludeList = excludeList.toUpperCase();
          exclusionList = ListUtils.stringToList(excludeList, ",", true);
        }
      }
    }
  }

  @Override
  public final List<AlertResult> getResults() {
    // Read-only view of the live list, so it reflects results added later by evaluateAlertResults.
    return Collections.unmodifiableList(resultList);
  }

  private void validateAlertResultType(AlertResultValue resultValue) {
    // A null value or a value whose type differs from the alert's configured result type is
    // rejected with an exception.
    if (resultValue == null) {
      throw new InvalidAlertResultValueException(databaseAlert.getResultType(), null);
    }
    if (resultValue.getResultType() != databaseAlert.getResultType()) {
      throw new InvalidAlertResultTypeException(databaseAlert.getResultType(), resultValue.getResultType());
    }
  }

  /**
   * Adds a result for an {@code AlertTask} that returns only a single result value. If this method is called and the
   * {@code AlertTask} has multiple results then an exception is thrown.
   * 
   * @param resultValue {@code AlertResultValue} to add to this alert
   */
  protected final void addResultValue(AlertResultValue resultValue) {
    // Only single-result tasks may use this overload. The value is stored under the null key, so a
    // second call replaces the first.
    if (containsMultipleResults()) {
      throw new InvalidAlertResultException(getAlertName());
    }
    validateAlertResultType(resultValue);
    resultValueMap.put(null, resultValue);
  }

  /**
   * Add a result for an {@code AlertTask} called multiple times (i.e. one result for each table, database, tablespace,
   * etc.). If this method is called and the {@code AlertTask} has only a single result then an exception is thrown.
   * 
   * @param resultName A result name that uniquely identifies this result from the other results of this alert. (i.e.
   *          "accounts_tbl", "SALES", "USERS", etc.)
   * @param resultValue {@code AlertResultValue} to add to this alert
   */
  protected final void addResultValue(String resultName, AlertResultValue resultValue) {
    // For a single-result task, a name is allowed only if it is empty. For a multi-result task, an
    // empty name is silently dropped, and the type is checked before filtering, so a wrong type
    // throws even for a name the filter would skip.
    if (!containsMultipleResults()) {
      if (!StringUtils.isEmpty(resultName)) {
        throw new InvalidAlertResultException(resultName);
      }
      addResultValue(resultValue);
    } else {
      if (StringUtils.isEmpty(resultName)) {
        return;
      }
      validateAlertResultType(resultValue);
      // Filtering applies here only when the task supports it and does not filter on its own. With
      // INCLUDE "SALES", the name "sales" is upper-cased to "SALES" and kept, while "USERS" is
      // dropped.
      if (supportsFiltering() && !isFilteringInternal()) {
        if (inclusionList != null) {
          if (!inclusionList.contains(resultName.toUpperCase())) {
            return;
          }
        } else if (exclusionList != null) {
          if (exclusionList.contains(resultName.toUpperCase())) {
            return;
          }
        }
      }
      resultValueMap.put(resultName, resultValue);
    }
  }

  protected List<String> getInclusionList() {
    return inclusionList;
  }

  protected List<String> getExclusionList() {
    return exclusionList;
  }

  @Override
  public abstract AlertResultType getResultType();

  @Override
  public final AlertTaskState getState() {
    return alertState;
  }

  private void evaluateAlertResults() {

    // Nothing is evaluated for a broken task, and an empty map leaves resultList empty as well.
    if (isBroken()) {
      return;
    }

    if (resultValueMap.isEmpty()) {
      return;
    }

    // Creates one AlertResult per stored value in insertion order; the name is null for
    // single-result tasks.
    for (Map.Entry<String, AlertResultValue> entry : resultValueMap.entrySet()) {
      AlertResultValue alertResultValue = entry.getValue();
      AlertStatus status = getStatusForResult(alertResultValue);
      AlertResult result = new AlertResult(entry.getKey(), alertResultValue.getValueAsString(),
          alertResultValue.getDescription(), status);
      resultList.add(result);
    }
  }

  private AlertStatus getBooleanAlertStatus() {

    if (booleanAlertStatus == null) {

      // Uses the status of the first level whose value is exactly the string "TRUE"
      // (case-sensitive). If no level matches, it falls back to HIGH.
      AlertLevel[] levels = databaseAlert.getAlertLevels();
      for (int i = 0; i < levels.length; i++) {
        AlertLevel level = levels[i];

        if ("TRUE".equals(level.getLevelValue())) {
          booleanAlertStatus = level.getStatus();
          break;
        }
      }

      if (booleanAlertStatus == null) {
        booleanAlertStatus = AlertStatus.HIGH;
      }
    }

    return booleanAlertStatus;
  }

  private AlertStatus getStatusForResult(AlertResultValue result) {

    // The switch uses this task's getResultType(). Each cast below relies on the stored values
    // having that type, which validateAlertResultType checks against the alert's configured type.
    AlertResultType type = getResultType();
    switch (type) {

    case STATUS:
      StatusAlertResultValue statusResultValue = (StatusAlertResultValue) result;
      return statusResultValue.getValue();
    case ALARMLEVEL:
      AlarmLevelAlertResultValue alarmLevelResultValue = (AlarmLevelAlertResultValue) result;
      AlarmLevel alarmlevel = alarmLevelResultValue.getValue();
      // CRITICAL maps to HIGH, WARNING to MEDIUM and UNKNOWN to UNKNOWN; any other level maps to
      // NORMAL.
      if (alarmlevel == AlarmLevel.CRITICAL) {
        return AlertStatus.HIGH;
      } else if (alarmlevel == AlarmLevel.WARNING) {
        return AlertStatus.MEDIUM;
      } else if (alarmlevel == AlarmLevel.UNKNOWN) {
        return AlertStatus.UNKNOWN;
      } else {
        return AlertStatus.NORMAL;
      }
    case BOOLEAN:
      BooleanAlertResultValue booleanResultValue = (BooleanAlertResultValue) result;
      boolean booleanValue = booleanResultValue.getValue();
      if (booleanValue) {
        return getBooleanAlertStatus();
      } else {
        return AlertStatus.NORMAL;
      }
    case NUMBER:
      AlertStatus status = null;
      NumericAlertResultValue numberResultValue = (NumericAlertResultValue) result;
      double value = numberResultValue.getValue();
      Map<AlertStatus, AlertLevel> levels = databaseAlert.getAlertLevelMap();
      // Levels are tried from HIGH down to INFO, and the first match wins. Each level covers the
      // half-open range from min inclusive to max exclusive, and a level with neither bound is
      // skipped. With HIGH min 90 and MEDIUM min 75 and max 90, a value of 80 is MEDIUM, 90 is
      // HIGH, and 50 is NORMAL.
      AlertStatus[] statuses = new AlertStatus[] { AlertStatus.HIGH, AlertStatus.MEDIUM, AlertStatus.LOW,
          AlertStatus.INFO };
      for (int i = 0; i < statuses.length && status == null; i++) {
        AlertLevel level = levels.get(statuses[i]);
        if (level != null) {
          Double min = level.getLevelMin();
          Double max = level.getLevelMax();
          if (min != null || max != null) {
            boolean inRange = false;
            if (min == null) {
              // Only max has been specified
              inRange = value < max;
            } else if (max == null) {
              // Only min has been specified
              inRange = value >= min;
            } else {
              // Both min and max have been specified
              inRange = (value >= min) && (value < max);
            }
            if (inRange) {
              status = statuses[i];
            }
          }
        }
      }
      return status != null ? status : AlertStatus.NORMAL;
    default:
      // Reached only for a result type that none of the cases above handles.
      throw new IllegalArgumentException();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean includeAllResultsInNotification() {
    // Only multi-result tasks can include all results, and only when NOTIFY_ALL_RESULTS is exactly
    // "YES".
    if (containsMultipleResults()) {
      String includeAllAlertsParam = getAlertParameterMap().get("NOTIFY_ALL_RESULTS");
      return "YES".equals(includeAllAlertsParam);
    }
    return false;
  }

  @Override
  public String toString() {
    // Reads databaseAlert and database, so it requires setDatabaseAlert to have been called.
    return "AlertTask [alert=" + databaseAlert.getAlertName() + ", database=" + database.getName() + "]";
  }

  // -----------------------------------------------------------------------
  // AlertTask DAO - used to get database metric data
  // -----------------------------------------------------------------------

  /**
   * Create a {@code AlertTaskDao} object for convenience.
   * 
   * @param dataSource
   * @return
   */
  protected final AlertTaskDao getAlertDao(DataSource dataSource) {
    // Returns a new DAO on every call; the DAO does not close the data source it is given.
    return new AlertTaskDao(dataSource);
  }

  /**
   * Unlike getDatabaseDataSourceMap, a failure for one name propagates out of this method. The
   * created data sources are not closed by execute().
   */
  protected final Map<String, AlertTaskDao> getAlertDao(List<String> dbNameList) {
    Map<String, AlertTaskDao> dao_map = new HashMap<>();
    for (String dbname : dbNameList) {
      dao_map.put(dbname, new AlertTaskDao(createDatabaseDataSource(dbname)));
    }
    return dao_map;
  }

  protected boolean alertIsNotInBlackoutPeriod() {
    // Decided by the alert blackout service for this specific alert.
    return !alertScheduleService.isAlertInBlackoutPeriod(databaseAlert);
  }

  /**
   * A non-static inner class, so its queries read the outer task's database, its database type and
   * its names for logging.
   */
  public class AlertTaskDao extends JdbcDaoSupport {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Name of the stored procedure that executeProcedure calls.
     */
    final String procedureName = "dpa_dbtable_growth";

    final String dbIdInParam = "db_id";

    final String alertNameInParam = "valert_name";

    /**
     * Key under which the call's output map holds the third result set; executeProcedure reads
     * only this entry.
     */
    final String resultToConsider = "#result-set-3";

    final String dbNameOutParam = "db_name";

    final String pctGrowthOutParam = "pct_growth";

    protected AlertTaskDao(DataSource dataSource) {
      setDataSource(dataSource);
    }

    /**
     * Flattens numColumns columns of each row into one list, row by row, so 2 rows of 3 columns
     * give 6 values. A SQL NULL is read as 0.0, as JDBC getDouble specifies.
     */
    public List<Double> runValuesSql(String sql, final int numColumns) {

      final List<Double> values = new ArrayList<Double>();

      RowCallbackHandler extractor = new RowCallbackHandler() {
        @Override
        public void processRow(ResultSet rs) throws SQLException {
          for (int i = 1; i <= numColumns; i++) {
            values.add(rs.getDouble(i));
          }
        }
      };

      // With the Microsoft driver, the SQL is run through DatabaseUtils' prepared-statement
      // callback instead of a plain query; the same row handler collects the values either way.
      boolean useMicrosoftJdbc = JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(database.getJdbcDriverClassName());

      if (!useMicrosoftJdbc) {
        getJdbcTemplate().query(sql, extractor);
      } else {
        getJdbcTemplate().execute(sql, DatabaseUtils.getPreparedStatementCallback(extractor));
      }

      return values;
    }

    public Map<String, String> runNameValueSql(String sql) {

      // Column 1 becomes the key and column 2 the value. A repeated key keeps its first position
      // and takes the latest value.
      final Map<String, String> map = new LinkedHashMap<>();

      RowCallbackHandler extractor = new RowCallbackHandler() {
        @Override
        public void processRow(ResultSet rs) throws SQLException {
          map.put(rs.getString(1), rs.getString(2));
        }
      };

      boolean useMicrosoftJdbc = JdbcConnectionUtils.isMonDbUsingMicrosoftDriver(database.getJdbcDriverClassName());

      if (!useMicrosoftJdbc) {
        getJdbcTemplate().query(sql, extractor);
      } else {
        getJdbcTemplate().execute(sql, DatabaseUtils.getPreparedStatementCallback(extractor));
      }

      return map;
    }

    public Map<String, String> runNameValueSql(String sql, Object[] params, int[] paramTypes) {

      final Map<String, String> map = new LinkedHashMap<>();

      RowCallbackHandler extractor = new RowCallbackHandler() {
        @Override
        public void processRow(ResultSet rs) throws SQLException {
          map.put(rs.getString(1), rs.getString(2));
        }
      };

      // Bound parameters with explicit SQL types; unlike the other overload, this path does not
      // switch on the driver.
      getJdbcTemplate().query(sql, params, paramTypes, extractor);

      return map;
    }

    public String runValueSql(String sql) {
      try {
        // Spring throws EmptyResultDataAccessException for zero rows and
        // IncorrectResultSizeDataAccessException for more than one; both reach the caller
        // unchanged.
        return getJdbcTemplate().queryForObject(sql, String.class);
      } catch (EmptyResultDataAccessException e) {
        throw e;
      } catch (IncorrectResultSizeDataAccessException e) {
        throw e;
      }
    }

    public boolean setCurrentDatabase(String name) {

      DatabaseType dbType = getDatabaseType();
      String sql;
      // SQL Server and Azure SQL managed instance wrap the name in brackets, Sybase uses it bare,
      // and every other type throws.
      if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) {
        sql = "use [" + name + "]";
      } else if (dbType == DatabaseType.SYBASE) {
        sql = "use " + name;
      } else {
        throw new UnsupportedOperationException("Operation only supported when database type is SQL Server or Sybase");
      }

      try {
        getJdbcTemplate().update(sql);
      } catch (Exception e) {
        // A failed switch is logged through the outer task's logger and reported as false instead
        // of being thrown.
        AbstractAlertTask.this.logger.warn("Error setting current database to [{}] in instance [{}] for alert [{}]: {}",
            name, getDatabaseName(), getAlertName(), e);
        return false;
      }

      return true;
    }

    public String[] getDatabaseNames(boolean accessibleOnly) {

      DatabaseType dbType = getDatabaseType();
      String baseSql = "select name from sysdatabases";
      String sql;

      // Accessible-only filtering differs by type: HAS_DBACCESS on SQL Server and Azure SQL
      // managed instance, and a status2 bit test on Sybase.
      if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI || dbType == DatabaseType.SYBASE) {
        if (accessibleOnly) {
          if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI) {
            sql = baseSql + " with (NOLOCK) where HAS_DBACCESS(name)=1 order by name";
          } else {
            sql = baseSql + " where (status2&16)=0 order by name";
          }
        } else {
          sql = baseSql + " order by name";
        }
      } else if (dbType == DatabaseType.AZURESQLDB) {
        // Azure SQL Database reports only the current database, whatever the accessibleOnly
        // setting.
        String azureDbName = runValueSql("select DB_NAME()");
        return new String[] { azureDbName };
      } else {
        throw new UnsupportedOperationException("Operation only supported when database is of type SQL Server or Sybase");
      }

      try {
        List<String> results = getJdbcTemplate().query(sql, new RowMapper<String>() {
          @Override
          public String mapRow(ResultSet rs, int rowNum) throws SQLException {
            return rs.getString(1);
          }
        });
        return results.toArray(new String[results.size()]);
      } catch (DataAccessException e) {
        // If the filtered query fails, it is retried once without the filter, so callers may
        // receive inaccessible names. An unfiltered failure is rethrown.
        if (accessibleOnly) {
          sql = baseSql + " order by name";
          List<String> names = getJdbcTemplate().query(sql, new RowMapper<String>() {
            @Override
            public String mapRow(ResultSet rs, int rowNum) throws SQLException {
              return rs.getString(1);
            }
          });
          return names.toArray(new String[names.size()]);
        } else {
          throw e;
        }
      }
    }

    public long getSingleLongFromNameValueSql(String sql) {
      // Uses only the value of the first row. NumberUtils.toLong returns 0 for null or unparsable
      // text, and an empty result also returns 0, after a warning.
      Map<String, String> map = runNameValueSql(sql);
      if (map.isEmpty()) {
        logger.warn("SQL '{}' did not return at least one name-value pair: {}", sql, map);
        return 0;
      } else {
        return NumberUtils.toLong(map.values().iterator().next());
      }
    }

    /**
     * Run a parameterized query.
     */
    public Map<String, String> runParameterizedQueryMap(String sql, Map<String, Object> parameters) {

      final Map<String, String> map = new LinkedHashMap<>();

      RowCallbackHandler rowCallback = new RowCallbackHandler() {

        @Override
        public void processRow(ResultSet rs) throws SQLException {
          map.put(rs.getString(1), rs.getString(2));
        }
      };

      // Wraps the DAO's JdbcTemplate so that named parameters in the SQL are bound from the
      // parameters map.
      NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
      jdbcTemplate.query(sql, parameters, rowCallback);
      return map;
    }

    public List<String> runParametrizedQueryList(String sql, Map<String, Object> parameters) {

      // Collects column 1 of every row in row order; duplicates are kept.
      final List<String> list = new ArrayList<>();

      RowCallbackHandler rowCallback = new RowCallbackHandler() {
        @Override
        public void processRow(ResultSet rs) throws SQLException {
          list.add(rs.getString(1));
        }
      };

      NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
      jdbcTemplate.query(sql, parameters, rowCallback);
      return list;
    }

    public Map<String, String> runParameterizedQuery(String sql, Map<String, Object> parameters) {
      // Same key and value mapping as runNameValueSql: column 1 is the key and column 2 the value,
      // with named parameters.
      final Map<String, String> resultMap = new LinkedHashMap<String, String>();

      RowCallbackHandler rowCallback = new RowCallbackHandler() {
        @Override
        public void processRow(ResultSet rs) throws SQLException {
          resultMap.put(rs.getString(1), rs.getString(2));
        }
      };

      NamedParameterJdbcTemplate jdbcTemplate = new NamedParameterJdbcTemplate(getJdbcTemplate());
      jdbcTemplate.query(sql, parameters, rowCallback);
      return resultMap;
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> executeProcedure(String dateStr, String alertName, Integer dbId) {

      Map<String, String> results = new LinkedHashMap<String, String>();

      // Calls the procedure named above; SimpleJdbcCall sets up its parameters when the call first
      // runs.
      SimpleJdbcCall executeProcCall = new SimpleJdbcCall(this.getJdbcTemplate()).withProcedureName(procedureName);

      // Runs dateStr as a SQL statement on the same template before the procedure call.
      this.getJdbcTemplate().execute(dateStr);

      SqlParameterSource in = new MapSqlParameterSource().addValue(dbIdInParam, dbId).addValue(alertNameInParam,
          alertName);

      // Passes the database id and alert name as the procedure's inputs; the output map holds the
      // returned result sets, keyed by name.
      Map<String, Object> out = executeProcCall.execute(in);

      for (Map.Entry<String, Object> entry2 : out.entrySet()) {
        if (entry2.getKey() == null) {
          continue;
        }

        // Only the entry keyed "#result-set-3" is read, and each of its rows is taken as a map
        // from column name to value.
        if (entry2.getKey().equals(resultToConsider)) {
          ArrayList<Map<String, Object>> resultMap = (ArrayList<Map<String, Object>>) entry2.getValue();
          for (Map<String, Object> tmpMap : resultMap) {
            String dbName = "";
            String pctGrowth = "";
            for (Map.Entry<String, Object> entry3 : tmpMap.entrySet()) {
              // db_name and pct_growth are matched by exact column key, and the results map is
              // keyed by database name with the growth value as text.
              if (entry3.getKey().equals(dbNameOutParam)) {
                dbName = entry3.getValue().toString();
              }
              if (entry3.getKey().equals(pctGrowthOutParam)) {
                pctGrowth = entry3.getValue().toString();
              }
              results.put(dbName, pctGrowth);
            }
          }
        }
      }
      return results;
    }
  }
}
