/*
 * Collects size, last-use and churn statistics for tables and indexes from a monitored SQL Server
 * instance by querying its catalog views and dynamic management views. Each public method groups
 * its input by database name and builds one parameterized query per database from OR-joined
 * predicates. Unless the target is Azure SQL Database, each query is passed to buildInCatalogSql
 * with the destination database name. Every query goes through the shared executeObjectDataQuery,
 * where ignoreException decides which SQL errors turn into an empty result and which are rethrown.
 * setMonitoredDatabaseProperties must run before the query methods: it supplies the database type
 * used by all four and the version that getTableChurn reads.
 */
package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.MonitoredDatabaseProperties;
import com.zaltadex.idc.database.indexanalysis.IndexAnalysisUtils;
import com.zaltadex.idc.database.indexanalysis.domain.ChurnData;
import com.zaltadex.idc.database.indexanalysis.domain.IndexLastUsed;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;
import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.util.ExceptionUtils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.SQLUtils;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.data.dao.SqlServerMonDbDaoSupport;
import com.zaltadex.iwc.data.indexanalysis.domain.TableObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

/**
 * Extends JdbcDaoSupport, so getJdbcTemplate and getDataSource come from whatever DataSource or
 * JdbcTemplate is configured on this bean, and all queries and the query timeout share that one
 * template.
 */
public class SQLServerIndexAnalysisDaoImpl extends JdbcDaoSupport implements SQLServerIndexAnalysisDao {
    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerIndexAnalysisDaoImpl.class);

    /**
     * Copied from the monitored properties by the setter; it stays null until then, and null
     * compares unequal to AZURESQLDB, so every method then takes the cross-database path.
     */
    private DatabaseType databaseType;
    /**
     * Read only in getTableChurn for the major version number, so calling that method before the
     * setter fails with a NullPointerException.
     */
    private MonitoredDatabaseProperties monitoredDatabaseProperties;

    /**
     * Dereferences its argument immediately, so a null argument throws; the database type is
     * cached here rather than read on each query.
     */
    public void setMonitoredDatabaseProperties(MonitoredDatabaseProperties monitoredDatabaseProperties) {
        this.monitoredDatabaseProperties = monitoredDatabaseProperties;
        this.databaseType = monitoredDatabaseProperties.getDatabaseType();
    }
    
    /*
     * Returns table data for the given ObjectName collection
     * that contain a database name.
     * 
     * Each database name is first compared to the database the datasource is first connected to.
     * (for AzureSqlDb only that database is queried)
     * 
     * Then we check if they match and if destination database name is not empty.
     * 
     * Finally we generate a query to return table data from the specific database
     * and execute the query.
     */
    @Override
    public List<ObjectData> getTableSizes(Collection<ObjectName> tableNames) {
        // Only entries whose database name is present are grouped below; entries without one are
        // silently left out of the result.
        LOGGER.trace("getTableSizes(tableNames = [{}])", tableNames);
        
        // Map all table names from the same database
        Map<String, List<ObjectName>> tableNamesByDbName =  tableNames
                                                                    .stream()
                                                                    .filter(objectName -> objectName.getDatabaseName().isPresent())
                                                                    .collect(Collectors.groupingBy(objectName -> objectName.getDatabaseName().get()));
        
        // The connection's current catalog is read once per call and compared case-insensitively
        // with each group's database name.
        String originalDatabaseName = SqlServerMonDbDaoSupport.getCatalog(getJdbcTemplate().getDataSource());
        // On Azure SQL Database only the connected database is queried, and the statement is also
        // not passed to buildInCatalogSql.
        boolean skipCrossDbQueries = DatabaseType.AZURESQLDB == databaseType;
        List<ObjectData> tableSizeResults = new ArrayList<>();
        for (Map.Entry<String, List<ObjectName>> entry : tableNamesByDbName.entrySet()) {
            String destinationDatabaseName = entry.getKey();
            LOGGER.trace("currentDatabase: {}, originalDatabase: {}", destinationDatabaseName, originalDatabaseName);
            // Example: with originalDatabase "Sales" on Azure, the groups "sales" and "HR" give
            // one query for "sales" (equalsIgnoreCase matches) while "HR" is skipped; on other
            // types both are queried.
            if (skipCrossDbQueries && !destinationDatabaseName.equalsIgnoreCase(originalDatabaseName)) {
                LOGGER.trace("Ignoring database currentDatabase != originalDatabase");
                continue;
            }
                                                               
            // A present but empty database name still forms its own group, so it is dropped here
            // instead of being used as a catalog.
            if (StringUtils.isEmpty(destinationDatabaseName)) {
                LOGGER.trace("Ignoring table info query because database is empty {}", entry.getValue());
                continue;
            }

            // Qualified table names, bound as query parameters
            List<String> params = entry.getValue()
                                .stream()
                                .filter(ObjectName::isTable)
                                .map(oName -> (StringUtils.isNotEmpty(oName.getSchemaName().orElse("")) ? oName.getSchemaName().get() + "." : "")
                                                + oName.getTableName())
                                .collect(Collectors.toList());
                                        
            // data_pages counts 8 KB pages, so 125 pages give SIZE_IN_KB 1000; index_id < 2 keeps
            // only the heap (0) or clustered index (1) so each table's data is counted once. There
            // is one OBJECT_ID(?) predicate per qualified name, in the same order as params.
            String sql =  " SELECT OBJECT_SCHEMA_NAME(p.OBJECT_ID) as OWNER, "
                            + " OBJECT_NAME(p.OBJECT_ID) AS TABLE_NAME, "
                            + " SUM(data_pages * 8) SIZE_IN_KB, "
                            + " p.rows ROW_COUNT "
                            + " FROM sys.allocation_units a "
                            + " JOIN sys.partitions p on a.container_id = p.partition_id "
                            + " WHERE ("
                            + params
                                .stream()
                                .map(name -> "(p.object_id = OBJECT_ID(?))")
                                .collect(Collectors.joining(" or ")) 
                            + ") AND p.index_id < 2 "
                            + " GROUP BY p.object_id, p.rows";
           
            // Other database types hand the statement to buildInCatalogSql with the destination
            // name, so the catalog views are read in the grouped database rather than the
            // connected one.
            if (!skipCrossDbQueries) {
                sql = SqlServerMonDbDaoSupport.buildInCatalogSql(sql, destinationDatabaseName, getDataSource(), this.databaseType);
            }
                       
            // The guard avoids rendering the SQL with its bound values unless trace logging is on.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.SQLSERVER));
            }

            // true marks the rows for ObjectRowMapper as table rows; an error accepted by
            // ignoreException yields an empty list for this database and the loop continues with
            // the next one.
            List<ObjectData> results = executeObjectDataQuery(sql, params.toArray(), destinationDatabaseName, true, "getTableSizes");
            
            // CollectionUtils.isNotEmpty also returns false on null, so nothing is added when the
            // query returned no rows.
            if (CollectionUtils.isNotEmpty(results)) {
                tableSizeResults.addAll(results);   
            }
        }

        return tableSizeResults;
    }

    /*
     * Returns index data for the given ObjectName collection
     * that contain a database name.
     * 
     * Each database name is first compared to the database the datasource is first connected to.
     * (for AzureSqlDb only that database is queried)
     * 
     * Then we check if they match and if destination database name is not empty.
     * 
     * Finally we generate a query to return index data from the specific database
     * and execute the query.
     */
    @Override
    public List<ObjectData> getIndexSizes(Collection<ObjectName> indexNames) {
        // Unlike getTableSizes, grouping also requires a present index name, so entries without
        // one never reach the query loop.
        LOGGER.trace("getIndexSizes(indexNames = [{}])", indexNames);
        
        // Map all index names from the same database
        Map<String, List<ObjectName>> indexNamesByDbName =  indexNames
                                                                    .stream()
                                                                    .filter(objectName -> objectName.getDatabaseName().isPresent())
                                                                    .filter(objectName -> objectName.getIndexName().isPresent())                                                                  
                                                                    .collect(Collectors.groupingBy(objectName -> objectName.getDatabaseName().get()));
        
        // Same catalog comparison and Azure rule as in getTableSizes.
        String originalDatabaseName = SqlServerMonDbDaoSupport.getCatalog(getJdbcTemplate().getDataSource());
        boolean skipCrossDbQueries = DatabaseType.AZURESQLDB == databaseType;
        List<ObjectData> indexSizeResults = new ArrayList<>();
        for (Map.Entry<String, List<ObjectName>> entry : indexNamesByDbName.entrySet()) {
            String destinationDatabaseName = entry.getKey();
            LOGGER.trace("currentDatabase: {}, originalDatabase: {}", destinationDatabaseName, originalDatabaseName);
            if (skipCrossDbQueries && !destinationDatabaseName.equalsIgnoreCase(originalDatabaseName)) {
                LOGGER.trace("Ignoring database currentDatabase != originalDatabase");
                continue;
            }
                
            // An empty database name is skipped with a warning; the logged name is the empty key
            // itself.
            if (StringUtils.isEmpty(destinationDatabaseName)) {                   
                LOGGER.warn("Ignoring index info query for database {} because there were no indexes found.", destinationDatabaseName);
                continue;
            }
            
            // Two values are added per index, in placeholder order: the index name, then the table
            // name qualified with the schema when one is present. Example: IX_a on dbo.Orders adds
            // "(i.name = ? and i.object_id = OBJECT_ID(?)) " with params ["IX_a", "dbo.Orders"].
            List<Object> params = new ArrayList<>();                            
            StringBuilder builder = new StringBuilder();
            for (ObjectName oName : entry.getValue()) {
                // isIndex is checked again here, so an entry grouped for having an index name but
                // not marked as an index adds no predicate.
                if (oName.isIndex() && oName.getIndexName().isPresent()) {
                    // Only the first predicate lacks the "or " prefix, because the builder is
                    // still empty at that point.
                    builder.append(builder.length() == 0 ? "" : "or ").append("(i.name = ? and i.object_id = OBJECT_ID(?)) ");
                    params.add(oName.getIndexName().get());
                    String schemaName = oName.getSchemaName().orElse("");
                    params.add(StringUtils.isNotEmpty(schemaName) ? schemaName + "." + oName.getTableName() : oName.getTableName());
                }
            }

            // used_pages is also in 8 KB pages; the SUM runs over every partition and allocation
            // unit of one index, giving one row per requested index.
            String sql = "SELECT OBJECT_SCHEMA_NAME(i.OBJECT_ID) as OWNER, "
                            + " OBJECT_NAME(i.OBJECT_ID) AS TABLE_NAME, "
                            + " i.name as INDEX_NAME, "
                            + " 8 * SUM(a.used_pages) AS SIZE_IN_KB "
                            + " FROM sys.indexes AS i "
                            + " JOIN sys.partitions AS p ON p.OBJECT_ID = i.OBJECT_ID AND p.index_id = i.index_id "
                            + " JOIN sys.allocation_units AS a ON a.container_id = p.partition_id "
                            + " WHERE " + builder
                            + " GROUP BY i.OBJECT_ID, i.index_id, i.name";

            if (!skipCrossDbQueries) {
                sql = SqlServerMonDbDaoSupport.buildInCatalogSql(sql, destinationDatabaseName, getDataSource(), this.databaseType);
            }
                       
            if (LOGGER.isTraceEnabled()) {
                // The statement is logged with an empty value array, so the placeholders are shown
                // without the index and table names.
                LOGGER.trace(SQLUtils.getSqlString(sql, new Object[] {}, DatabaseType.SQLSERVER));
            }

            // Get the results if any of the indicated indexes
            List<ObjectData> results = executeObjectDataQuery(sql, params.toArray(), destinationDatabaseName, false, "getIndexSizes");
            
            // Results from each database are appended in the order the grouped map yields its
            // entries.
            if (CollectionUtils.isNotEmpty(results)) {
                indexSizeResults.addAll(results);   
            }
        }

        return indexSizeResults;
    }

    /*
     * Returns index last used data for the given IndexLastUsed collection
     * that contain a database name.
     * 
     * Each database name is first compared to the database the datasource is first connected to.
     * (for AzureSqlDb only that database is queried)
     * 
     * Then we check if they match and if destination database name is not empty.
     * 
     * Finally we generate a query to return index last used data from the specific database
     * and execute the query.
     */
    @Override
    public List<IndexLastUsed> getIndexLastUsed(Collection<IndexLastUsed> indexLastUsedList) {
        // Grouping here uses getDatabaseName directly and drops entries where it is null.
        LOGGER.trace("getIndexLastUsed(indexLastUsedList = [{}])", indexLastUsedList);
                            
        // Map all index last used results from the same database
        Map<String, List<IndexLastUsed>> indexLastUsedListByDbName =  indexLastUsedList
                                                                            .stream()
                                                                            .filter(obj -> obj.getDatabaseName() != null)
                                                                            .collect(Collectors.groupingBy(obj -> obj.getDatabaseName()));
       
        // Same catalog comparison and Azure rule as the size queries.
        String originalDatabaseName = SqlServerMonDbDaoSupport.getCatalog(getJdbcTemplate().getDataSource());
        boolean skipCrossDbQueries = DatabaseType.AZURESQLDB == databaseType;  
                
        List<IndexLastUsed>  indexLastUsedResults = new ArrayList<>();
        
        for (Map.Entry<String, List<IndexLastUsed>> entry : indexLastUsedListByDbName.entrySet()) {
            String destinationDatabaseName = entry.getKey();
            LOGGER.trace("currentDatabase: {}, originalDatabase: {}", destinationDatabaseName, originalDatabaseName);
            if (skipCrossDbQueries && !destinationDatabaseName.equalsIgnoreCase(originalDatabaseName)) {
                LOGGER.trace("Ignoring database currentDatabase != originalDatabase");
                continue;
            }
                     
            // Holds this database's entries; they are used to build the predicates and to log the
            // warning when none are valid.
            List<IndexLastUsed> indexLastUsedListForDb = entry.getValue();
            
            // An empty database name is logged at warn level and skipped.
            if (StringUtils.isEmpty(destinationDatabaseName)) {
                LOGGER.warn("Ignoring index last used query for database {} because there was no data found.", destinationDatabaseName);
                continue;
            }
              
            StringBuilder builder = new StringBuilder();
            List<Object> params = new ArrayList<>();
            for (IndexLastUsed obj : indexLastUsedListForDb) {
                // Entries with a zero or negative object or index id add no predicate, so heap
                // entries with index id 0 are never queried.
                if (obj.getIndexId() <= 0 || obj.getObjectId() <= 0) {
                    continue;
                }
                // Each valid entry binds its object id and then its index id, matching the order
                // of the two placeholders.
                builder.append(builder.length() == 0 ? "" : "or ").append("(s.object_id = ? and s.index_id = ?) ");
                params.add(obj.getObjectId());
                params.add(obj.getIndexId());
            }
            
            // When every entry was skipped above, no query is sent rather than one with an empty
            // predicate.
            if (params.isEmpty()) {
                LOGGER.warn("Ignoring index last used query because there were no valid indexes: {}", indexLastUsedListForDb);
                continue;
            }
            
            // The innermost select turns each missing seek, scan or lookup time into the server
            // start time, joined on 1 = 1 so every usage row gets that start time. The middle
            // select keeps the latest of the three. Example: seek 10:00 and the others null with
            // start 08:00 gives 10:00 and USED_SINCE_STARTUP 'y'; all three null gives the start
            // time and 'n'. DB_ID() limits rows to the database the statement runs in.
            String sql =  "select OBJECT_ID, INDEX_ID, "
                            + " datediff(MILLISECOND, index_last_used, GETDATE()) as MILLIS_SINCE_LAST_USED, "
                            + " case when sqlserver_start_time = index_last_used then 'n' "
                            + " else 'y' "
                            + " end as USED_SINCE_STARTUP "
                            + " from (select sqlserver_start_time, "
                            + " object_id, index_id, "
                            + " case when last_seek >= last_scan AND last_seek >= last_lookup then last_seek "
                            + " when last_scan >= last_seek AND last_scan >= last_lookup then last_scan "
                            + " else last_lookup "
                            + " end as index_last_used "
                            + " from (select sqlserver_start_time, object_id, index_id, "
                            + " coalesce(s.last_user_seek, sqlserver_start_time) as last_seek, " 
                            + " coalesce(s.last_user_scan, sqlserver_start_time) as last_scan, "
                            + " coalesce(s.last_user_lookup, sqlserver_start_time) as last_lookup "
                            + " from sys.dm_db_index_usage_stats s "
                            + " INNER JOIN sys.dm_os_sys_info AS OSI ON 1 = 1 "
                            + " where s.database_id = DB_ID() and (" + builder.toString().trim() + ")"
                            + " ) x "
                            + " ) y";

            // Same cross-database wrapping as the size queries; DB_ID() then refers to the
            // destination database.
            if (!skipCrossDbQueries) {
                sql = SqlServerMonDbDaoSupport.buildInCatalogSql(sql, destinationDatabaseName, getDataSource(), this.databaseType);
            }

            // Unlike getIndexSizes, this logs the SQL with its bound object and index ids.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.SQLSERVER));
            }

            // Map the results to the IndexLastUsed class
            RowMapper<IndexLastUsed> indexLastUsedRowMapper = (rs, rowNum) -> {
                int objectId = rs.getInt("OBJECT_ID");
                int indexId = rs.getInt("INDEX_ID");
                long indexLastUsedNumber = rs.getLong("MILLIS_SINCE_LAST_USED");
                // Any value other than "y", compared case-insensitively, including null, maps to
                // false.
                boolean usedSinceStartup = "y".equalsIgnoreCase(rs.getString("USED_SINCE_STARTUP"));
                return new IndexLastUsed(destinationDatabaseName, objectId, indexId, indexLastUsedNumber, usedSinceStartup);
            };
            
            // Execute query and map results to IndexLastUsed class
            List<IndexLastUsed> results = executeObjectDataQuery(sql, params.toArray(), indexLastUsedRowMapper, destinationDatabaseName, "getIndexLastUsed");
            // The helper returns either the template's result list or an empty list, so the result
            // is appended without a null check.
            indexLastUsedResults.addAll(results);
        }
        
        // Results follow the grouped map's entry order; requested pairs with no row in the usage
        // statistics produce no entry.
        return indexLastUsedResults;
    }
    
    /*
     * Returns table churn data for the given table objects.
     * 
     * Each database name is first compared to the database the datasource is first connected to.
     * (for AzureSqlDb only that database is queried)
     * 
     * Then we check if they match and if destination database name is not empty.
     * 
     * Finally we generate a query to return table churn from the specific database
     * and execute the query.
     */
    @Override
    public List<ChurnData> getTableChurn(List<TableObject> objectNames) {
        // Input is grouped by getDatabase, and TableObjects with a null database are dropped.
        LOGGER.trace("getTableChurn(objectNames = [{}])", objectNames);
                            
        Map<String, List<TableObject>> tableObjectsByDbName =  objectNames
                                                                    .stream()
                                                                    .filter(object -> object.getDatabase() != null)
                                                                    .collect(Collectors.groupingBy(object -> object.getDatabase()));

        // Same catalog comparison and Azure rule as the other queries.
        String originalDatabaseName = SqlServerMonDbDaoSupport.getCatalog(getJdbcTemplate().getDataSource());
        boolean skipCrossDbQueries = DatabaseType.AZURESQLDB == databaseType;  
        
        List<ChurnData> churnResults = new ArrayList<>();
        for (Map.Entry<String, List<TableObject>> entry : tableObjectsByDbName.entrySet()) {
            String currentDatabase = entry.getKey();
            LOGGER.trace("currentDatabase: {}, originalDatabase: {}", currentDatabase, originalDatabaseName);
            if (skipCrossDbQueries && !currentDatabase.equalsIgnoreCase(originalDatabaseName)) {
                LOGGER.trace("Ignoring database currentDatabase != originalDatabase");
                continue;
            }
          
            // An empty database name is skipped here, at trace level only.
            if (StringUtils.isEmpty(currentDatabase)) {
                LOGGER.trace("Ignoring table churn query because database is empty {}", entry.getValue());
                continue;
            }

            // Maps each requested table's fully qualified name to its fqId so the row mapper can
            // attach the id to each result; a repeated table overwrites the earlier id.
            Map<String, Long> fileNameToFQIdMap = new HashMap<>();
            
            List<Object> params = new ArrayList<>();                            
            StringBuilder builder = new StringBuilder();

            String key;
            for (TableObject tableObject : entry.getValue()) {
                // A table needs both schema and table names to be queried; others are silently
                // left out.
                if (StringUtils.isNotEmpty(tableObject.getSchema()) && StringUtils.isNotEmpty(tableObject.getTable())) {
                    // Binds the schema name and then the table name, matching the schema_id(?) and
                    // t.name placeholders.
                    builder.append(builder.length() == 0 ? "" : "or ").append("(t.schema_id = schema_id(?) AND t.name = ?) ");
                    params.add(tableObject.getSchema());
                    params.add(tableObject.getTable());
                    key = IndexAnalysisUtils.getFullyQualifiedTableName(tableObject.getDatabase(), tableObject.getSchema(), tableObject.getTable());
                    fileNameToFQIdMap.put(key, tableObject.getFqId());
                }
            }
            
            // No query is sent when no table in this database had both names.
            if (params.isEmpty()) {
                LOGGER.trace("Ignoring table churn query because there were no valid tables: {}", entry.getValue());
                continue;
            }

            // By default operational stats are fetched per table, index and partition through
            // CROSS APPLY; for major version 10 or lower the function is called once with NULL
            // filters and inner-joined on object, index and partition instead.
            String crossApplyOrJt = "CROSS APPLY sys.dm_db_index_operational_stats(DB_ID(),t.object_id,i.index_id,p.partition_number) ios ";
            if (monitoredDatabaseProperties.getDatabaseVersion().getMajorVersionNumber() <= 10) {
                crossApplyOrJt =  "INNER JOIN sys.dm_db_index_operational_stats(DB_ID(),NULL,NULL,NULL) ios ON i.object_id = ios.object_id AND i.index_id = ios.index_id AND p.partition_number = ios.partition_number ";
            }
            
            // index_id <= 1 limits rows to the heap or clustered index, one row per partition;
            // DELETE_COUNT adds leaf deletes and ghost records, and the nolock hints read the
            // catalog views without waiting on locks.
            String sql =  "SELECT schema_name(t.schema_id) as SCHEMA_NAME, t.name AS TABLE_NAME, p.rows as ROW_COUNT,"
                            + " ios.leaf_insert_count as INSERT_COUNT, ios.leaf_update_count as UPDATE_COUNT,"
                            + " (ios.leaf_delete_count + ios.leaf_ghost_count) as DELETE_COUNT, ios.partition_number as PARTITION_NUMBER "
                            + " FROM sys.indexes i with (nolock) "
                            + " INNER JOIN sys.partitions p with (nolock) ON p.object_id = i.object_id AND p.index_id = i.index_id "
                            + " INNER JOIN sys.tables t with (nolock) ON i.object_id = t.object_id " + crossApplyOrJt
                            + " WHERE (" + builder + ") AND i.index_id <= 1";

            // Both the per-row and the joined operational-stats forms use DB_ID(), so the wrapping
            // decides which database's statistics are read.
            if (!skipCrossDbQueries) {
                sql = SqlServerMonDbDaoSupport.buildInCatalogSql(sql, currentDatabase, getDataSource(), this.databaseType);
            }

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(SQLUtils.getSqlString(sql, params.toArray(), DatabaseType.SQLSERVER));
            }
            
            // A local class that captures currentDatabase and fileNameToFQIdMap from this loop
            // pass, so each query maps its rows against its own database's ids.
            class ChurnDataRowMapper implements RowMapper<ChurnData> {
                
                @Override
                public ChurnData mapRow(ResultSet rs, int rowNum) throws SQLException {
                    String schemaName = rs.getString("SCHEMA_NAME");
                    String tableName = rs.getString("TABLE_NAME");
                    long rowCount = rs.getLong("ROW_COUNT");
                    long insert_count = rs.getLong("INSERT_COUNT");
                    long update_count = rs.getLong("UPDATE_COUNT");
                    long delete_count = rs.getLong("DELETE_COUNT");
                    String partitionNumber = rs.getString("PARTITION_NUMBER");
                    ObjectName objectName = new ObjectName(currentDatabase, schemaName, tableName, null);
                    // The key is rebuilt with the same utility used to fill the map, from the
                    // database being queried and the schema and table names returned by the
                    // server.
                    String key = IndexAnalysisUtils.getFullyQualifiedTableName(currentDatabase, objectName.getSchemaName().orElse(null), objectName.getTableName());
                    // fqId is null when no requested table produced the same key, for example if
                    // the server returns the names in a different form.
                    Long fqId = fileNameToFQIdMap.get(key);
                    
                    // One ChurnData per partition row; the fourth argument is always null and the
                    // partition number stays a string.
                    return new ChurnData(fqId, objectName, partitionNumber, null, rowCount, insert_count, update_count, delete_count);
                }
            }
            
            // Execute query and map results to ChurnData class
            List<ChurnData> results = executeObjectDataQuery(sql, params.toArray(), new ChurnDataRowMapper(), currentDatabase, "getTableChurn");
            
            if (CollectionUtils.isNotEmpty(results)) {
                churnResults.addAll(results);   
            }
        }
        
        // Logs the combined churn rows from all queried databases before returning them.
        LOGGER.trace("churnResults: {}", churnResults);
        
        return churnResults;
    }

    // ===== private methods =====
    
    private List<ObjectData> executeObjectDataQuery(String sql, Object[] params, String dbName, boolean isTable, String queryDescription) {
        // Wraps the shared helper with an ObjectRowMapper built from the database name and the
        // table/index flag used by the size queries.
        return executeObjectDataQuery(sql, params, new ObjectRowMapper(dbName, isTable), dbName, queryDescription);
    }
    
    /**
     * Only DataAccessException is examined; any other exception from the template propagates
     * unchanged.
     */
    private <T> List<T> executeObjectDataQuery(String sql, Object[] params, RowMapper<T> rowMapper, String dbName, String queryDescription) {
        try {
            // Binds params positionally to the placeholders, so the array order must match the
            // order in which the predicates were appended.
            return getJdbcTemplate().query(sql, params, rowMapper);
        } catch (DataAccessException x) {
            // An accepted error gives an empty, immutable list; otherwise the same exception is
            // rethrown after being logged at error level.
            if (ignoreException(dbName, queryDescription, x)) {
                return Collections.emptyList();
            }
            throw x;
        }        
    }

    /**
     * Handles various errors - some will be ignored and others will be re-thrown.
     * 
     * NOTE: If none of the ignore filters are met, then it is assumed that the SQL error should be rethrown.
     * This method will return false if the exception should be thrown, otherwise it should return true.
     * 
     * @param dbName the name of the database being queried
     * @param queryDescription used for debugging info in exceptions
     * @param t the caught exception
     * @return true if the exception should be ignored
     */
    private boolean ignoreException(String dbName, String queryDescription, Throwable t) {
        // The root SQLException is taken from the exception chain; when there is none, the error
        // cannot be classified and is never ignored.
        SQLException nestedSqlException = ExceptionUtils.getRootSQLException(t);
        // Shared log format with five placeholders; the throwable passed last is left over after
        // them, so SLF4J logs its stack trace.
        final String errMsg = "Unable to perform '{}' for database '{}'. SQL[code: '{}', state: '{}'] with message: {} ";
        if (nestedSqlException != null) {
            int errorCode = nestedSqlException.getErrorCode();
            String sqlState = nestedSqlException.getSQLState();
            // Code 911 is accepted only with state "08004" and is logged at warn level.
            if ("08004".equals(sqlState) && (911 == errorCode)) {
                LOGGER.warn(errMsg, queryDescription, dbName, errorCode, sqlState, nestedSqlException.getMessage(), t);
                return true;
            } else if ((("S1000".equals(sqlState) || "S0002".equalsIgnoreCase(sqlState)
                            || "S0001".equalsIgnoreCase(sqlState)) && (916 == errorCode))
                            || (("S1000".equals(sqlState)) && (921 == errorCode))
                            || (("S1000".equals(sqlState)) && (922 == errorCode))
                            || (("S1000".equals(sqlState)) && (923 == errorCode))
                            || (("S1000".equals(sqlState)) && (924 == errorCode))
                            || (("S1000".equals(sqlState)) && (926 == errorCode))
                            || (("S1000".equals(sqlState)) && (927 == errorCode))
                            || (("S1000".equals(sqlState)) && (942 == errorCode))
                            || (("S1000".equals(sqlState)) && (978 == errorCode))
                            || (("S1000".equals(sqlState)) && (4060 == errorCode))
                            || (("08S01".equals(sqlState)) && (0 == errorCode))
                            || (("HYT00".equals(sqlState)) && (0 == errorCode))
                            ) {
                LOGGER.warn(errMsg, queryDescription, dbName, errorCode, sqlState, nestedSqlException.getMessage(), t);
                return true;
            }
            // Unmatched codes are logged at error level before false is returned, so the caller
            // rethrows.
            LOGGER.error(errMsg, queryDescription, dbName, errorCode, sqlState, nestedSqlException.getMessage(), t);
        } else {
            // With no SQLException in the chain the error is logged without code or state and is
            // always rethrown.
            LOGGER.error("Unable to perform '{}' for database '{}'.", queryDescription, dbName, t);
        }
        return false;
    }
    
    /**
     * Sets the query timeout that is used by the underlying JdbcTemplate.
     * 
     * @param queryTimeout the query timeout in seconds
     */
    public void setQueryTimeout(int queryTimeout) {
        // getJdbcTemplate stays null until a DataSource or JdbcTemplate has been set on this bean,
        // so this must be called after that; the timeout then applies to every later query from
        // this DAO.
        JdbcTemplate jdbcTemplate = getJdbcTemplate();
        jdbcTemplate.setQueryTimeout(queryTimeout);
    }
}
