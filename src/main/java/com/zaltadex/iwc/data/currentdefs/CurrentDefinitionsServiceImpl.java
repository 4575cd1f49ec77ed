package com.zaltadex.iwc.data.currentdefs;

import com.zaltadex.idc.database.DatabaseMonitor;
import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaContextParameter;
import com.zaltadex.ignite.common.exceptions.ParameterType;
import com.zaltadex.ignite.common.jdbc.exceptions.DataSourceCreationException;
import com.zaltadex.ignite.common.parameters.IgniteParameterService;
import com.zaltadex.ignite.common.parameters.Parameter;
import com.zaltadex.iwc.core.AbstractDatabaseRealTimeService;
import com.zaltadex.iwc.data.currentdefs.dao.CurrentDefinitionsDao;
import com.zaltadex.iwc.data.currentdefs.domain.BestPractices;
import com.zaltadex.iwc.data.currentdefs.domain.IndexColumn;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentationResponse;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumn;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumnKeyInfo;
import com.zaltadex.iwc.data.currentdefs.domain.TableIndex;
import com.zaltadex.iwc.data.currentdefs.domain.TableStatistics;
import com.zaltadex.iwc.data.currentdefs.exceptions.TableVariableException;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.database.exceptions.DatabaseMonitorNotRunningDpaException;
import com.zaltadex.iwc.database.monitoring.MonitorStatus;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.beanutils.BeanUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.Cacheable;

/**
 * Implementation of the CurrentDefinitionsService.
 */
public class CurrentDefinitionsServiceImpl extends AbstractDatabaseRealTimeService implements
    CurrentDefinitionsService {

  /**
   * Context key used when reporting that monitoring is not running for a database.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(CurrentDefinitionsServiceImpl.class);

  /**
   * Context parameter key for the database id.
   */
  private static final String DATABASE_ID = "dbId";

  private static final String PGSTATTUPLE_EXT = "pgstattuple";

  /**
   * Returned in place of a fragmentation query so callers can tell that pgstattuple is not
   * enabled.
   */
  private static final String PGSTATTUPLE_DISABLED = "PGSTATTUPLE_EXT_DISABLED";

  private final CurrentDefinitionsDao currentDefinitionsDao;
  private final IgniteParameterService igniteParameterService;
  /**
   * Static, so data sources are shared by every instance and kept until the process ends; keyed
   * first by monitored database id, then by logical database name.
   */
  private static Map<Integer, Map<String, DataSource>> monDatabaseDataSourcesMap = Collections
      .synchronizedMap(new HashMap<>());

  /**
   * Constructor.
   *
   * @param currentDefinitionsDao current definition dao
   */
  @Autowired
  public CurrentDefinitionsServiceImpl(
      @Qualifier("currentDefinitionsDao") final CurrentDefinitionsDao currentDefinitionsDao,
      final IgniteParameterService igniteParameterService) {
    this.currentDefinitionsDao = currentDefinitionsDao;
    this.igniteParameterService = igniteParameterService;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Cacheable(cacheNames = "currentDefinitions", key = "{#root.method.name, #p0.getId(), #p2}")
  public List<TableColumn> getTableColumns(final MonitoredDatabase monitoredDatabase, final String sessionId,
      final ObjectName fqTableName) {

    LOGGER.trace("getTableColumns(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])", monitoredDatabase,
        sessionId, fqTableName);

    // make sure table exists and monitoring is running
    testTablePreconditions(monitoredDatabase, sessionId, fqTableName);

    // Uses a separate data source when the table belongs to another PostgreSQL logical database;
    // otherwise the base one.
    DataSource monitoredDbDataSource =
        getDatabaseDataSource(sessionId, monitoredDatabase, fqTableName.getDatabaseName().orElse(null));
    return currentDefinitionsDao.getTableColumns(monitoredDbDataSource, monitoredDatabase, fqTableName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Cacheable(cacheNames = "currentDefinitions", key = "{#root.method.name, #p0.getId(), #p2}")
  public Map<String, TableColumnKeyInfo> getTableColumnKeyInfoMap(final MonitoredDatabase monitoredDatabase,
      final String sessionId, final ObjectName fqTableName) {

    LOGGER.trace("getTableColumnKeyInfoMap(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])",
        monitoredDatabase, sessionId, fqTableName);

    // make sure table exists and monitoring is running
    testTablePreconditions(monitoredDatabase, sessionId, fqTableName);

    DataSource monitoredDbDataSource =
        getDatabaseDataSource(sessionId, monitoredDatabase, fqTableName.getDatabaseName().orElse(null));
    return currentDefinitionsDao.getTableColumnKeyInfoMap(monitoredDbDataSource, monitoredDatabase, fqTableName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Cacheable(cacheNames = "currentDefinitions", key = "{#root.method.name, #p0.getId(), #p2}")
  public List<TableIndex> getTableIndexes(MonitoredDatabase monitoredDatabase, String sessionId,
      ObjectName fqTableName) {

    LOGGER.trace("getTableIndexes(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])", monitoredDatabase,
        sessionId, fqTableName);

    // make sure table exists and monitoring is running
    testTablePreconditions(monitoredDatabase, sessionId, fqTableName);

    DataSource monitoredDbDataSource =
        getDatabaseDataSource(sessionId, monitoredDatabase, fqTableName.getDatabaseName().orElse(null));
    List<TableIndex> tableIndexes =
        currentDefinitionsDao.getTableIndexes(monitoredDbDataSource, monitoredDatabase, fqTableName);

    // Marks wide indexes on the returned list before it is cached, so the flag is part of the
    // cached result and later reads through getBestPractices see it.
    evaluateWideIndexes(monitoredDatabase.getId(), tableIndexes);

    return tableIndexes;
  }

  /**
   * Only PostgreSQL, MySQL and SQL Server-based types with an enabled query go on to query
   * fragmentation; all others get an empty list.
   */
  @Override
  @Cacheable(cacheNames = "currentDefinitions", key = "{#root.method.name, #p0.getId(), #p2}")
  public IndexFragmentationResponse getFragmentation(final MonitoredDatabase monitoredDatabase,
      final String sessionId, ObjectName fqTableName) {

    LOGGER.trace("getFragmentation(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])", monitoredDatabase,
        sessionId,
        fqTableName);

    DatabaseType databaseType = monitoredDatabase.getDatabaseType();
    // PostgreSQL never reads the parameter, so its query stays an empty string.
    String fragmentationQuery = "";
    if (databaseType != DatabaseType.POSTGRESQL) {
      fragmentationQuery = getStringDbParam(monitoredDatabase.getId(),
          Parameter.INDEX_ANALYSIS_FRAGMENTATION_QUERY);
    }

    // Fragmentation query is not needed for PostgreSQL. Other databases, apart from MySQL, return without fragmentation
    // info when the query is disabled or the database is not SQL Server based.
    if (databaseType != DatabaseType.POSTGRESQL && databaseType != DatabaseType.MYSQL
        && ("DISABLED".equals(fragmentationQuery) || !databaseType.isMicrosoftDatabase())) {
      return new IndexFragmentationResponse(Collections.emptyList(), fragmentationQuery);
    }

    DataSource monitoredDbDataSource =
        getDatabaseDataSource(sessionId, monitoredDatabase, fqTableName.getDatabaseName().orElse(null));

    // The extension check runs before the table preconditions, so a missing extension is reported
    // even when monitoring is stopped.
    if (databaseType == DatabaseType.POSTGRESQL && !currentDefinitionsDao
        .checkPGExtensionEnabled(monitoredDbDataSource, monitoredDatabase, PGSTATTUPLE_EXT)) {
      // in case PostgreSQL and pgstattuple extension not enabled, we return not analyzed response
      return new IndexFragmentationResponse(Collections.emptyList(), PGSTATTUPLE_DISABLED);
    }

    // make sure table exists and monitoring is running
    testTablePreconditions(monitoredDatabase, sessionId, fqTableName);

    // The configured query goes to the DAO and is returned alongside the results.
    return new IndexFragmentationResponse(currentDefinitionsDao
        .getFragmentation(monitoredDbDataSource, monitoredDatabase, fqTableName, fragmentationQuery),
        fragmentationQuery);
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  @Cacheable(cacheNames = "currentDefinitions", key = "{#root.method.name, #p0.getId(), #p2}")
  public TableStatistics getTableStatistics(MonitoredDatabase monitoredDatabase, String sessionId,
      ObjectName fqTableName) {

    LOGGER.trace("getTableStatistics(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])",
        monitoredDatabase, sessionId, fqTableName);

    // make sure table exists and monitoring is running
    testTablePreconditions(monitoredDatabase, sessionId, fqTableName);

    DataSource monitoredDbDataSource =
        getDatabaseDataSource(sessionId, monitoredDatabase, fqTableName.getDatabaseName().orElse(null));
    return currentDefinitionsDao.getTableStatistics(monitoredDbDataSource, monitoredDatabase, fqTableName);
  }

  /**
   * {@inheritDoc}
   */
  @Nullable
  @Override
  @Cacheable(cacheNames = "currentDefinitions", key = "{#root.method.name, #p0.getId(), #p2}")
  public BestPractices getBestPractices(MonitoredDatabase monitoredDatabase, String sessionId, ObjectName fqTableName) {

    LOGGER.trace("getBestPractices(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])",
        monitoredDatabase, sessionId, fqTableName);

    // These calls go through this instance, not a Spring proxy, so their own caches are bypassed;
    // only this method's result is cached.
    Map<String, TableColumnKeyInfo> tableColumnKeyInfoMap =
        getTableColumnKeyInfoMap(monitoredDatabase, sessionId, fqTableName);

    // Disabled indexes are left out of every rule; a null disabled flag counts as enabled.
    List<TableIndex> tableIndexes = getTableIndexes(monitoredDatabase, sessionId, fqTableName).stream()
        .filter(e -> (e.isDisabled() == null || !e.isDisabled())).collect(Collectors.toList());

    return evaluateBestPractices(monitoredDatabase.getId(), tableColumnKeyInfoMap, tableIndexes);
  }

  @Override
  @Cacheable(cacheNames = "currentDefinitions", key = "{#root.method.name, #p0.getId(), #p2}")
  public boolean checkTableExist(final MonitoredDatabase monitoredDatabase, final String sessionId, ObjectName fqTableName) {
    LOGGER.trace("checkTableExist(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])", monitoredDatabase,
            sessionId, fqTableName);

      DataSource monitoredDbDataSource =
              getDatabaseDataSource(sessionId, monitoredDatabase, fqTableName.getDatabaseName().orElse(null));

      return currentDefinitionsDao.checkTableExists(monitoredDbDataSource, monitoredDatabase, fqTableName);
  }

  /**
   * Checks that monitoring is running for the target database and that the table is not a table variable, throwing
   * exceptions otherwise. A missing table is only reported with a DEBUG log message.
   *
   * @param monitoredDatabase domain object reference
   * @param sessionId user's session ID
   * @param objectName fq table name
   * @throws DatabaseMonitorNotRunningDpaException in case not running monitoring for target database
   * @throws TableVariableException                in case MS SQL and table starting with "@" character
   */
  private void testTablePreconditions(final MonitoredDatabase monitoredDatabase, String sessionId,
      final ObjectName objectName) {

    LOGGER.trace("testTablePreconditions(monitoredDatabase = [{}], sessionId = [{}], fqTableName = [{}])",
        monitoredDatabase, sessionId, objectName);

    // monitoring must be running
    if (monitoredDatabase.getMonitorStatus() != MonitorStatus.RUNNING) {
      // Logged without a stack trace and at most once per 600000 ms, which is ten minutes.
      throw new DatabaseMonitorNotRunningDpaException().setLogStackTrace(false).setLogInterval(600000L)
          .addContextInfo(new DpaContextParameter(DATABASE_ID, ParameterType.NUMBER, monitoredDatabase.getId()));
    }

    final DatabaseType databaseType = monitoredDatabase.getDatabaseType();

    // table cannot be variable
    if ((databaseType == DatabaseType.SQLSERVER || databaseType == DatabaseType.AZURESQLMI) && objectName.isTable()
        && objectName.getTableName().startsWith("@")) {
      throw new TableVariableException();
    }

    // A missing table does not stop the caller; it is only logged.
    if (!checkTableExist(monitoredDatabase, sessionId, objectName)) {
      LOGGER.debug("Table does not exist: (dbId = [{}], fqTableName = [{}])", monitoredDatabase.getId(), objectName);
    }
  }

  /**
   * Evaluates the best practices rules for the table.
   *
   * @param databaseId database identifier
   * @param tableColumnKeyInfoMap   table column key info map (key is column name)
   * @param tableIndexes indexes
   * @return best practices evaluation including enable and results
   */
  private BestPractices evaluateBestPractices(Integer databaseId,
      Map<String, TableColumnKeyInfo> tableColumnKeyInfoMap, List<TableIndex> tableIndexes) {

    // primary key
    Boolean pkPresent = hasPrimaryKeyDefined(databaseId, tableColumnKeyInfoMap);

    // index present on table
    Boolean ipPresent = hasIndexesDefined(databaseId, tableIndexes);

    // fk indexing
    Boolean fkIndexedPresent = hasAllFkIndexed(databaseId, tableIndexes, tableColumnKeyInfoMap);

    // overlapping indexes
    Boolean ovInPresent = hasNoOverlappingIndexes(databaseId, tableIndexes);

    // wide indexes
    Boolean wideInPresent = hasNoWideIndex(databaseId, tableIndexes);

    // Each element is null when its rule is disabled, true when the table passes and false when it
    // fails.
    return new BestPractices(pkPresent, ipPresent, fkIndexedPresent, ovInPresent, wideInPresent);
  }

  /**
   * Checks if a table has a primary key.
   *
   * @param databaseId databaseId
   * @param tableColumnKeyInfoMap columnNameTypeMap
   * @return boolean, or null if the rule is disabled.
   */
  private Boolean hasPrimaryKeyDefined(Integer databaseId,
      Map<String, TableColumnKeyInfo> tableColumnKeyInfoMap) {

    if (!getBoolDbParam(databaseId, Parameter.BEST_PRACTICES_PK_ON_TABLE)) {
      return null;
    }
    // in case there is any PK in table then rule is resolved to true
    return tableColumnKeyInfoMap.values().stream().filter(Objects::nonNull)
        .anyMatch(TableColumnKeyInfo::isPrimaryKey);
  }

  /**
   * Checks if a table has an index.
   *
   * @param databaseId databaseId
   * @param tableIndexes  tableIndexes
   * @return boolean, or null if the rule is disabled
   */
  private Boolean hasIndexesDefined(Integer databaseId, List<TableIndex> tableIndexes) {

    if (!getBoolDbParam(databaseId, Parameter.BEST_PRACTICES_INDEX_ON_TABLE)) {
      return null;
    }
    return !tableIndexes.isEmpty();
  }

  /**
   * Checks if all foreign keys of a table are indexed.
   *
   * @param databaseId        databaseId
   * @param tableIndexes        tableIndexes
   * @param tableColumnKeyInfoMap tableColumnKeyInfoMap
   * @return boolean, or null if the rule is disabled
   */
  private Boolean hasAllFkIndexed(Integer databaseId, List<TableIndex> tableIndexes,
      Map<String, TableColumnKeyInfo> tableColumnKeyInfoMap) {

    if (!getBoolDbParam(databaseId, Parameter.BEST_PRACTICES_INDEXED_FK)) {
      return null;
    }

    // columns that appear in index
    Set<String> indexColumns = tableIndexes.stream().map(TableIndex::getColumns).flatMap(Collection::stream)
        .map(IndexColumn::getName).collect(Collectors.toSet());

    // when every FK have a matching column name in index then all FK are indexed
    return tableColumnKeyInfoMap.entrySet().stream()
        .filter(e -> e.getValue() != null && e.getValue().isForeignKey()).map(Map.Entry::getKey)
        .allMatch(indexColumns::contains);
  }

  /**
   * Checks if indexes on a table are not overlapping.
   *
   * @param databaseId     databaseId
   * @param tableIndexes             tableIndexes
   * @return boolean, or null if the rule is disabled
   */
  private Boolean hasNoOverlappingIndexes(Integer databaseId, List<TableIndex> tableIndexes) {

    if (!getBoolDbParam(databaseId, Parameter.BEST_PRACTICES_OVERLAPPING_INDEXES)) {
      return null;
    }

    // With a threshold of 0 or less, any pair of indexes fails the rule, even when
    // countOverlappingColumns returns 0.
    int minOverlappingColumns =
        getIntDbParam(databaseId, Parameter.BEST_PRACTICES_NUMBER_OF_OVERLAPPING_COLUMNS);


    if (tableIndexes.size() > 1) {

      for (int i1 = 0; i1 < tableIndexes.size() - 1; i1++) {
        // Each unordered pair is checked once; returns on the first pair whose overlap reaches the
        // threshold.
        for (int i2 = i1 + 1; i2 < tableIndexes.size(); i2++) {
          int overlap = BestPracticesUtils
              .countOverlappingColumns(tableIndexes.get(i1), tableIndexes.get(i2));
          if (overlap >= minOverlappingColumns) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Marks wide indexes based on parameters for database.
   *
   * @param databaseId   database identifier
   * @param tableIndexes indexes
   */
  private void evaluateWideIndexes(Integer databaseId, List<TableIndex> tableIndexes) {

    int minNumberOfColumns = getIntDbParam(databaseId,
        Parameter.BEST_PRACTICES_NUMBER_OF_COLUMNS_IN_WIDE_INDEX);
    int maxIndexSize = getIntDbParam(databaseId, Parameter.BEST_PRACTICES_WIDE_INDEX_SIZE);

    for (TableIndex tableIndex : tableIndexes) {
      final List<IndexColumn> columns = BestPracticesUtils.getLeadingEdgeColumns(tableIndex);
      // Either limit alone marks an index as wide. Example: with a 3-column minimum and 900-byte
      // limit, two columns of 500 bytes each are wide by size.
      boolean wideIndex = (columns.size() >= minNumberOfColumns)
          || (columns.stream().mapToInt(IndexColumn::getStorageBytes).sum() >= maxIndexSize);
      tableIndex.setWideIndex(wideIndex);
    }
  }

  /**
   * Checks if a table does not have wide indexes.
   *
   * @param databaseId     databaseId
   * @param tableIndexes             tableIndexes to be validated
   * @return boolean, or null if the rule is disabled
   */
  private Boolean hasNoWideIndex(Integer databaseId, List<TableIndex> tableIndexes) {

    if (!getBoolDbParam(databaseId, Parameter.BEST_PRACTICES_WIDE_INDEXES)) {
      return null;
    }

    // Relies on evaluateWideIndexes having run on these indexes; an unset flag counts as not wide.
    return tableIndexes.stream().noneMatch(TableIndex::isWideIndex);
  }

  /**
   * Get database parameter of type integer.
   *
   * @param databaseId database identifier
   * @param parameter  parameter identification
   * @return return parameter of type Integer
   */
  private int getIntDbParam(Integer databaseId, Parameter parameter) {
    return igniteParameterService.getDatabaseParameterValue(databaseId, parameter).getInteger();
  }

  /**
   * Get database parameter of type boolean.
   *
   * @param databaseId database identifier
   * @param parameter  parameter identification
   * @return return parameter of type Boolean
   */
  private boolean getBoolDbParam(Integer databaseId, Parameter parameter) {
    return igniteParameterService.getDatabaseParameterValue(databaseId, parameter).getBoolean();
  }

  /**
   * Get database parameter of type string.
   *
   * @param databaseId database identifier
   * @param parameter  parameter identification
   * @return return parameter of type string
   */
  private String getStringDbParam(Integer databaseId, Parameter parameter) {
    return igniteParameterService.getDatabaseParameterValue(databaseId, parameter).getString();
  }

  /**
   * Get DataSource for child database if child DB has a separate non-default logical database and caches it for reuse.
   * For other cases, including for child DB with its default DB, DS for base DB will be returned.
   *
   * @param sessionId        session ID.
   * @param monitoredDatabase source Database of specified table.
   * @param databaseName     child database.
   * @return DataSource object, either cached for the child database, newly created, or of the base DB.
   */
  private DataSource getDatabaseDataSource(String sessionId, MonitoredDatabase monitoredDatabase,
      String databaseName) {
    // Only PostgreSQL needs a per-database data source; a blank name or the default database,
    // compared ignoring case, reuses the base one.
    if (databaseName != null && !databaseName.isBlank() && monitoredDatabase.getDatabaseType() == DatabaseType.POSTGRESQL
        && !databaseName.equalsIgnoreCase(monitoredDatabase.getDefaultDatabase())) {
      try {
        // The outer map is synchronized and the inner HashMap is accessed only while holding its
        // lock, so one data source is created per name; putIfAbsent keeps it.
        Map<String, DataSource> databaseDataSourcesMap = monDatabaseDataSourcesMap
            .computeIfAbsent(monitoredDatabase.getId(), v -> new HashMap<>());
        synchronized (databaseDataSourcesMap) {
        if (!databaseDataSourcesMap.containsKey(databaseName)) {
          DatabaseMonitor monitor = getDatabaseManager()
              .getDatabaseMonitorByID(monitoredDatabase.getId());
          MonitoredDatabaseProperties src = monitor.getMonitoredDatabaseProperties();
          MonitoredDatabaseProperties monitoredDatabaseProperties = new MonitoredDatabaseProperties();
          // Properties are copied into a new object so the monitor's own settings keep their
          // original database name.
          BeanUtils.copyProperties(monitoredDatabaseProperties, src);
          monitoredDatabaseProperties.setDatabaseName(databaseName);
          // The database name is set on both the properties and their connection properties.
          monitoredDatabaseProperties.getConnectionProperties().setDatabaseName(databaseName);
          DataSource dataSource =
              monitor.getMonitoredDatabaseDataSourceFactory()
                  .createDataSource(monitoredDatabaseProperties);
          databaseDataSourcesMap.putIfAbsent(databaseName, dataSource);
          LOGGER.info("Child database datasource added in list for database {}.", databaseName);
        }
        return databaseDataSourcesMap.get(databaseName);
        }
      } catch (DataSourceCreationException e) {
        // After any failure the method falls back to the base data source, so queries run against
        // the default database instead.
        LOGGER.error("Exception occurred while creating child database datasource for database [{}].",
            databaseName, e);
      } catch (Exception e) {
        LOGGER.error("Exception occurred while getting child database datasource for database [{}].",
            databaseName, e);
      }
    }
    return getMonitoredDbDataSource(sessionId, monitoredDatabase);
  }
}
