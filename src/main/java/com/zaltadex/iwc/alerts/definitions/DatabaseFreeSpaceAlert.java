/*
 * Reports the percentage of data space still free in each database as numeric results. runAlert
 * builds a FreeSpaceDao on one of two sources: the instance data source, or, for DB2 instances
 * watching every active database, a map holding one data source per database. It closes the map's
 * data sources when done. The DAO picks a strategy by type and version: a catalog query on SQL
 * Server 9 and later and on both Azure types, sp_spaceused on older SQL Server and on Sybase, and
 * tablespace functions on DB2. FreeSpaceRowCallbackHandler folds query rows into a percentage;
 * SpaceUsedStoredProcedure does the same for procedure output.
 */
package com.zaltadex.iwc.alerts.definitions;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.idc.util.Db2Utils;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.jdbc.datasource.MonitoredDatabaseSingleConnectionDataSource;
import com.zaltadex.iwc.alerts.AlertResultType;
import com.zaltadex.iwc.alerts.tasks.AbstractAlertTask;
import com.zaltadex.iwc.alerts.tasks.results.NumericAlertResultValue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SqlReturnResultSet;
import org.springframework.jdbc.object.StoredProcedure;

public class DatabaseFreeSpaceAlert extends AbstractAlertTask
{
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Selects only data files (type 0) that are online (state 0). FILEPROPERTY SpaceUsed returns
     * used pages, the same unit as size and max_size.
     */
    private static final String SQLSERVER_DB_FREESPACE_SQL = "select name,size,FILEPROPERTY(name,'SpaceUsed') space_used,growth,max_size from sys.database_files where type=0 and state=0";
    /**
     * This is a MessageFormat template: {0} is the argument, and each doubled quote becomes a
     * single literal quote after formatting. It multiplies partition page counts by the tablespace
     * page size to get bytes; the growth column is the auto-resize flag.
     */
    private static final String DB2_FREESPACE_SQL = "select part.tbsp_name name, part.tbsp_usable_pages * ts.TBSP_PAGE_SIZE size, part.tbsp_used_pages * ts.TBSP_PAGE_SIZE space_used, ts.TBSP_AUTO_RESIZE_ENABLED growth, part.TBSP_MAX_SIZE max_size from table(SNAP_GET_TBSP_PART(''{0}'', -2)) part left outer join table(SNAP_GET_TBSP(''{0}'', -2)) ts on part.tbsp_id = ts.tbsp_id where ts.tbsp_type=0";
    /**
     * Same five columns taken from MON_GET_TABLESPACE alone, limited to DMS tablespaces.
     */
    private static final String DB2_FREESPACE_SQL_TENFIVE_OR_HIGHER = "select part.tbsp_name name, part.tbsp_usable_pages * part.tbsp_page_size size, part.tbsp_used_pages * part.TBSP_PAGE_SIZE space_used, part.TBSP_AUTO_RESIZE_ENABLED growth, part.TBSP_MAX_SIZE max_size from table(MON_GET_TABLESPACE(''{0}'', -2)) part where part.tbsp_type=''DMS''";

    @Override
    public boolean containsMultipleResults()
    {
        return true;
    }

    @Override
    protected boolean supportsFiltering()
    {
        return true;
    }

    @Override
    public AlertResultType getResultType()
    {
        return AlertResultType.NUMBER;
    }

    @Override
    public boolean supportsDatabaseType(DatabaseType type)
    {
        return type == DatabaseType.SQLSERVER || type == DatabaseType.SYBASE || type == DatabaseType.DB2 || 
            type == DatabaseType.AZURESQLDB || type == DatabaseType.AZURESQLMI;
    }

    @Override
    protected void runAlert() throws Exception
    {
        FreeSpaceDao dao = null;
        try
        {
            // A DB2 instance that monitors all active databases needs one data source per
            // database; every other case uses the single instance data source.
            if (getDatabase().getDatabaseType() == DatabaseType.DB2 && !getDatabase().isDb2MonitorSingleDatabase())
            {
                List<String> activeDatabases = Db2Utils.getActiveDatabases(getDatabaseDataSource(), 
                    getDatabase().getDatabaseVersion());
                dao = new FreeSpaceDao(getDatabaseDataSourceMap(activeDatabases));
            }
                    
            else
            {
                dao = new FreeSpaceDao(getDatabaseDataSource());
            }
            
            Map<String, Double> databaseFreeSpace = dao.getDatabaseFreeSpace();

            // Only Azure managed instances and SQL Server 9 and later get the unrestricted-growth
            // message. It is attached when the value is exactly 100.0, which is what the row
            // handler returns once it finds an unrestricted file.
            boolean hasUnrestrictedDataFile = getDatabase().getDatabaseType() == DatabaseType.AZURESQLMI ||
                (getDatabase().getDatabaseType() == DatabaseType.SQLSERVER && 
                (getDatabase().getDatabaseVersion() != null && getDatabase().getDatabaseVersion().getMajorVersionNumber() >= 9));

            Set<Map.Entry<String, Double>> entrySet = databaseFreeSpace.entrySet();
            for (Map.Entry<String, Double> entry : entrySet)
            {
                String database = entry.getKey();
                double freeSpaceValue = entry.getValue();
                
                if (hasUnrestrictedDataFile && freeSpaceValue == 100.0)
                {
                    addResultValue(database, new NumericAlertResultValue(freeSpaceValue, 
                            "One or more data files are unrestricted in growth", 1));
                }
                else
                {
                    addResultValue(database, new NumericAlertResultValue(freeSpaceValue, 1));
                }
            }
        }
        finally
        {
            // The single-source constructor leaves the map empty, so only the per-database DB2
            // sources are closed here, and they are closed even when the query throws.
            if (dao != null && dao.getDataSourceMap() != null && dao.getDataSourceMap().size() > 0)
                closeDatabaseDataSourceMap(dao.getDataSourceMap());
        }
    }

    /**
     * Keeps the optional per-database data source map next to the JdbcTemplate reached through
     * getJdbcTemplate.
     */
    private class FreeSpaceDao extends AlertTaskDao
    {
        Map<String,MonitoredDatabaseSingleConnectionDataSource> dataSourceMap = 
                new HashMap<String,MonitoredDatabaseSingleConnectionDataSource>();

        public Map<String, MonitoredDatabaseSingleConnectionDataSource> getDataSourceMap()
        {
            return dataSourceMap;
        }

        FreeSpaceDao(DataSource dataSource)
        {
            super(dataSource);
        }

        FreeSpaceDao(Map<String,MonitoredDatabaseSingleConnectionDataSource> dsMap)
        {
            // The map must not be empty. Its first value becomes the starting data source, and on
            // an empty map next() throws NoSuchElementException.
            super(dsMap.values().iterator().next());
            dataSourceMap = dsMap;
        }

        /**
         * Any other type ends in IllegalArgumentException; supportsDatabaseType admits only the
         * five types handled here.
         */
        Map<String, Double> getDatabaseFreeSpace()
        {
            final DatabaseType databaseType = getDatabase().getDatabaseType();
            if (databaseType == DatabaseType.SQLSERVER)
            {
                DatabaseVersion dbVersion = getDatabase().getDatabaseVersion();

                // A null version falls back to the stored procedure.
                if (dbVersion != null && dbVersion.getMajorVersionNumber() >= 9)
                {
                    return getFreeSpaceFromSqlServer();
                }
                else
                {
                    return getFreeSpaceFromProcedure();
                }
            }
            else if (databaseType == DatabaseType.AZURESQLMI)
            {
                return getFreeSpaceFromSqlServer();
            }
            else if (databaseType == DatabaseType.AZURESQLDB)
            {
                return getFreeSpaceFromSqlServer();
            }
            else if (databaseType == DatabaseType.SYBASE)
            {
                return getFreeSpaceFromProcedure();
            }
            else if (databaseType == DatabaseType.DB2)
            {
                return getFreeSpaceFromDb2();
            }

            throw new IllegalArgumentException("Unsupported database type [" + databaseType + "]");
        }

        private Map<String, Double> getFreeSpaceFromSqlServer()
        {
            String[] databases = getDatabaseNames(true);
            
            Map<String, Double> resultMap = new HashMap<String, Double>();
            
            for (int i = 0; i < databases.length; i++)
            {
                String database = databases[i];
                // Azure SQL Database is queried on the current connection without switching
                // databases; for other types, a database that cannot be made current is skipped.
                if (getDatabaseType() == DatabaseType.AZURESQLDB || setCurrentDatabase(database))
                {
                    FreeSpaceRowCallbackHandler callback = new FreeSpaceRowCallbackHandler();
    
                    getJdbcTemplate().query(SQLSERVER_DB_FREESPACE_SQL, callback);
    
                    Double dbFreeSpace = callback.getDatabaseFreeSpaceAsPercent();
                    // A database that returns no data-file rows yields null and is left out of the
                    // map.
                    if (dbFreeSpace != null) resultMap.put(database, dbFreeSpace);
                }
            }
            
            return resultMap;
        }

        private Map<String, Double> getFreeSpaceFromProcedure()
        {
            // One procedure object serves every database; each call refills its result map under
            // the same keys.
            SpaceUsedStoredProcedure sup = new SpaceUsedStoredProcedure(getDataSource());
            
            String[] databases = getDatabaseNames(true);
            
            Map<String, Double> resultMap = new HashMap<String, Double>();
            
            for (int i = 0; i < databases.length; i++)
            {
                String database = databases[i];
                if (setCurrentDatabase(database))
                {
                    Double dbFreeSpace = sup.getDatabaseFreeSpaceAsPercent();
                    if (dbFreeSpace != null) resultMap.put(database, dbFreeSpace);
                }
            }
            
            return resultMap;
        }

        private Map<String, Double> getFreeSpaceFromDb2()
        {
            String freeSpaceSQL = null;
            
            // Version 10.5 and later uses MON_GET_TABLESPACE. Versions 10.1 up to 10.5 use the
            // snapshot query with the type compared to the text DMS, written with doubled quotes
            // so MessageFormat leaves single quotes. Older versions keep the numeric comparison.
            if (getDatabase().getDatabaseVersion().equalsOrGreater(new int[] { 10, 5 })) 
            {
                freeSpaceSQL = DB2_FREESPACE_SQL_TENFIVE_OR_HIGHER;
            }
            else
            {
                freeSpaceSQL = DB2_FREESPACE_SQL;
                    
                if ((getDatabase().getDatabaseVersion().equalsOrGreater(new int[] { 10, 1 })))
                {
                    freeSpaceSQL = freeSpaceSQL.replace("ts.tbsp_type=0", "ts.tbsp_type=''DMS''");
                }
            }
                        
            List<String> list = null;
            
            if (getDatabase().isDb2MonitorSingleDatabase())
            {
                list = Collections.singletonList(getDatabase().getDefaultDatabase());
            }
            else
            {
                list = Db2Utils.getActiveDatabases(getDatabaseDataSource(), getDatabase().getDatabaseVersion());
            }
            
            Map<String, Double> resultMap = new HashMap<String, Double>();
            
            for (String database : list)
            {
                String sql = MessageFormat.format(
                    freeSpaceSQL, 
                    ""
                );
                
                FreeSpaceRowCallbackHandler callback = new FreeSpaceRowCallbackHandler();
                
                // Points the shared JdbcTemplate at the database's own source when the map has
                // one; otherwise the DAO's data source stays in use. The switch persists after the
                // loop.
                if (dataSourceMap.get(database) != null)
                    getJdbcTemplate().setDataSource(dataSourceMap.get(database));
                
                getJdbcTemplate().query(sql, callback);
                
                Double dbFreeSpace = callback.getDatabaseFreeSpaceAsPercent();
                if (dbFreeSpace != null) resultMap.put(database, dbFreeSpace);
            }
            
            return resultMap;
        }
    }

    /**
     * Folds all rows of one query into a single free-space percentage. A new instance is needed
     * per database because the totals only accumulate.
     */
    private class FreeSpaceRowCallbackHandler implements RowCallbackHandler
    {
        boolean rowsReturned = false;
        long availableSpace = 0;
        long freeSpace = 0;
        boolean hasUnrestrictedFile = false;
        
        @Override
        public void processRow(ResultSet rs) throws SQLException
        {
            rowsReturned = true;
            logger.trace("hasUnrestrictedFile {} name {} ", hasUnrestrictedFile, rs.getString("NAME"));
            // Once a file with unlimited growth has been seen, later rows add nothing, since the
            // result is fixed at 100.
            if (!hasUnrestrictedFile)
            {
                long maxSize = rs.getLong("max_size");
                int growth = rs.getInt("growth");
                logger.trace("maxSize {} growth {}", maxSize, growth);
                // A max_size of -1 together with growth greater than 0 counts as unrestricted.
                if (maxSize == -1 && growth > 0)
                {
                    hasUnrestrictedFile = true;
                }
                else
                {
                    long size = rs.getLong("size");
                    long spaceUsed = rs.getLong("space_used");
                    
                    availableSpace += size;
                    freeSpace += size - spaceUsed;
                    
                    // The room a growable file can still reach counts as both available and free.
                    // Example: size 100, used 60, growth on and max 200 give available 100 + 100 =
                    // 200 and free 40 + 100 = 140, which is 70%. The percentage holds only when
                    // size, space_used and max_size share one unit.
                    if (growth > 0 && maxSize > size)
                    {
                        long growSpace = maxSize - size;
                        availableSpace += growSpace;
                        freeSpace += growSpace;
                    }
                }
            }
        }
        
        /**
         * Returns null when no rows came back, so callers omit the database. Returns 0.0 when rows
         * came back but no space was counted, which avoids dividing by zero.
         */
        public Double getDatabaseFreeSpaceAsPercent()
        {
            if (rowsReturned)
            {
                if (hasUnrestrictedFile)
                {
                    return 100.0;
                }
                else if (availableSpace > 0)
                {
                    return 100 * freeSpace / (double) availableSpace;
                }
                else
                {
                    return 0.0;
                }
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Calls sp_spaceused with no inputs and keeps the size texts from its two result sets in
     * resultMap.
     */
    private class SpaceUsedStoredProcedure extends StoredProcedure
    {
        final Map<String, String> resultMap = new HashMap<String, String>();

        SpaceUsedStoredProcedure(DataSource dataSource)
        {
            super(dataSource, "sp_spaceused");

            // Called as a procedure rather than as a function with a return value.
            setFunction(false);

            RowCallbackHandler rsh1 = new RowCallbackHandler()
            {
                @Override
                public void processRow(ResultSet rs) throws SQLException
                {
                    resultMap.put("database_size", rs.getString("database_size"));
                }
            };

            RowCallbackHandler rsh2 = new RowCallbackHandler()
            {
                @Override
                public void processRow(ResultSet rs) throws SQLException
                {
                    resultMap.put("reserved", rs.getString("reserved"));
                    resultMap.put("unused", rs.getString("unused"));
                }
            };

            // Declared in the order the procedure returns them: rs1 supplies database_size, and
            // rs2 supplies reserved and unused. compile must come after the declarations.
            declareParameter(new SqlReturnResultSet("rs1", rsh1));
            declareParameter(new SqlReturnResultSet("rs2", rsh2));
            compile();
        }

        double getDatabaseFreeSpaceAsPercent()
        {
            Map<String, Object> inputs = new HashMap<String, Object>();
            execute(inputs);

            double totalSize = getSizeInMBFromString(resultMap.get("database_size"));

            if (totalSize > 0)
            {
                double reserved = getSizeInMBFromString(resultMap.get("reserved"));
                double unused = getSizeInMBFromString(resultMap.get("unused"));

                // Free space is 100 minus the used share, where used is reserved minus unused.
                // Example: a total of 200 MB, reserved 81920 KB (80 MB) and unused 20480 KB (20
                // MB) give 100 - 60 / 200 * 100 = 70.
                return 100.0 - (reserved - unused) / totalSize * 100;
            }

            // A total of 0 returns 0.0 instead of dividing by zero.
            return 0.0;
        }

        private double getSizeInMBFromString(String size)
        {
            // size looks something like the following:
            // 13.25 MB

            String[] pieces = size.split(" ");

            double result = Double.parseDouble(pieces[0]);
            String unit = pieces[1];

            // KB values are converted to MB, so 2048 KB gives 2.0; any other unit, such as MB, is
            // taken unchanged.
            if ("KB".equalsIgnoreCase(unit.trim())) result /= 1024;

            return result;
        }
    }
}
