/*
 * Runs a stored procedure that takes no inputs and returns lock rows, and turns each row into a
 * list of name/value pairs gathered in one result object that getLockingData returns. A row
 * handler, set up in the constructor, replaces id columns with names: table_id and ObjId become
 * object names looked up in sysobjects or through object_name, and dbid becomes a database name
 * through db_name. Two instance maps cache names across rows, so a repeated id skips its lookup.
 * The result, both caches and the row counter are never reset, so each later call to
 * getLockingData adds to the rows of earlier calls.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.core.dao.MultiDatabaseTypeSQLExceptionTranslator;
import com.zaltadex.iwc.realtime.RealTimeLockingDataStoredProcResult;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.SqlReturnResultSet;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.object.StoredProcedure;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * SP for getting locking data from a database.
 *
 */
class LockingDataStoredProcedure extends StoredProcedure {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockingDataStoredProcedure.class);
    /**
     * Default name kept when an object id lookup finds no row or fails with a SQLException; seeing
     * it on a KEY, TAB or PAG lock marks the result as having unknown object names.
     */
    private static final String UNKNOWN_OBJECT_NAME_VALUE_STR = "Unknown*";
    
    private final RealTimeLockingDataStoredProcResult spResults = new RealTimeLockingDataStoredProcResult();
    /**
     * getObjectName reads this map by database name followed by object id, for example "pubs" +
     * "117575457" gives the key "pubs117575457".
     */
    private final Map<String, String> objectNames = new HashMap<>();
    private final Map<String, String> dbNames = new HashMap<>(); //cache of database ids to names
    private final DatabaseType dbType;
    /**
     * Counts handled rows; once the count passes maxRows, the handler drops every later row.
     */
    private int recCount = 0;
    
    LockingDataStoredProcedure(final DataSource dataSource, final String spName,
            final DatabaseType dbType, final int maxRows) {
        super(dataSource, spName);
        // A non-function call uses plain procedure syntax with no return value.
        setFunction(false);
        setMaxRows(maxRows);
        this.dbType = dbType;

        RowCallbackHandler rowHandler = new RowCallbackHandler() {
            // Read from the first row and reused for every later row, since all rows of the result
            // set share the same columns.
            private ResultSetMetaData rsmd = null;

            public void processRow(ResultSet rs) throws SQLException {
                
                if (recCount > maxRows)
                    return;
                
                recCount++;
                
                if (null == rsmd)
                    rsmd = rs.getMetaData();

                int colCnt = rsmd.getColumnCount();
                List<RealTimeNameValuePair> row = new ArrayList<RealTimeNameValuePair>();
                // Put ahead of the column loop; the loop also adds every column, so spid appears a
                // second time in the row.
                String spidStr = rs.getString("spid");
                row.add(new RealTimeNameValuePair("spid", spidStr));

                // Stops the unknown-names flag from being set more than once within a row.
                boolean unknownObjectNameFoundOnce = false;
                
                // Don't start at zero
                for (int i = 1; i < colCnt + 1; i++) {
                    String colName = rsmd.getColumnName(i);
                    String colVal = rs.getString(i);

                    // Change column name for table_id field
                    if ("table_id".equals(colName)) {
                        // The lookup uses this row's dbname column, so a result set with table_id
                        // must also have dbname.
                        colVal = getObjectName(colVal, dataSource, rs.getString("dbname"));
                        
                        // Cache the table name, if found
                        if (StringUtils.hasText(colVal))
                            objectNames.put(rs.getString(i), colVal);
                        colName = "tableName";
                    } else if ("ObjId".equals(colName)) {
                        // Only KEY, TAB and PAG locks are resolved; other lock types get an
                        // ObjectName pair with a null value, and the raw ObjId pair is still added
                        // after it.
                        String objectName = null;
                        String type = rs.getString("Type");
                        // The name comes only from the cache, which fills as dbid columns are
                        // handled; if this id has not been seen yet, the name is null and
                        // getObjectName uses object_name in the current database.
                        String dbNameFromDBID = dbNames.get(rs.getString("dbid"));
                        if (("KEY".equals(type)) || ("TAB".equals(type)) || ("PAG".equals(type)))
                        {
                            objectName = getObjectName(colVal, dataSource, dbNameFromDBID);

                            // Cache table name, if found
                            if (StringUtils.hasText(objectName)) 
                            {
                                
                                if ((!unknownObjectNameFoundOnce) && (objectName.equals(UNKNOWN_OBJECT_NAME_VALUE_STR)))
                                {
                                    spResults.setUnknownObjectNames(true);
                                    unknownObjectNameFoundOnce = true;
                                }
                                
                                objectNames.put(dbNameFromDBID + rs.getString(i), objectName);
                            }
                        }
                        row.add(new RealTimeNameValuePair("ObjectName", objectName));
                    } else if ("dbid".equals(colName)) {
                        // Stays null if db_name returns no row, and then nothing is cached.
                        colVal = getDBName(colVal, dataSource);

                        // Cache the database name, if found
                        if (StringUtils.hasText(colVal))
                            dbNames.put(rs.getString(i), colVal);
                        colName = "DbName";
                    }

                    row.add(new RealTimeNameValuePair(colName, colVal));
                }

                spResults.add(row);
            }
        };

        // The procedure's result set goes to the handler, so execute returns no useful output;
        // compile has to follow the declaration before anything can run.
        declareParameter(new SqlReturnResultSet("rs", rowHandler));
        compile();
    }

    /**
     * Rows reach spResults through the handler, so every call returns the same object.
     */
    RealTimeLockingDataStoredProcResult getLockingData() {
        Map<String, Object> inParameters = new HashMap<String, Object>();

        execute(inParameters);

        return spResults;
    }

    /*
     * Sybase and SQL Server need different sql for dynamically building a
     * system object select query for sysobjects. The database name has to be
     * given before the object name.
     */
    private String getObjectName(String objectId, DataSource dataSource, String dbName) {
        String objectName = objectNames.get(dbName + objectId);

        if (objectName != null)
            return objectName;

        objectName = UNKNOWN_OBJECT_NAME_VALUE_STR; //set the default when no objectID can be found
        
        String sqlOI = null;
        // SQL Server and Azure SQL MI wrap the name in brackets and double any closing bracket, so
        // a]b becomes [a]]b]; other types put the name in the query unquoted.
        if (dbName != null) {
            if (dbType == DatabaseType.SQLSERVER || dbType == DatabaseType.AZURESQLMI)
                sqlOI = "select name objectName from [" + dbName.replace("]", "]]") + "]..sysobjects WITH(NOLOCK) where id = ?";
            else
                sqlOI = "select name objectName from " + dbName + "..sysobjects where id = ?";
        } else {
            // With no database name, the id is resolved in the connection's current database.
            sqlOI = "select object_name(?) objectName";
        }

        Connection conn = null;
        PreparedStatement psOI = null;
        ResultSet rsOI = null;

        try {
            conn = DataSourceUtils.getConnection(dataSource);
            psOI = conn.prepareStatement(sqlOI);
            // A null or non-numeric id throws NumberFormatException, which this catch does not
            // handle.
            psOI.setInt(1, Integer.parseInt(objectId));
            rsOI = psOI.executeQuery();

            if (rsOI.next()) {
                objectName = rsOI.getString("objectName");
            }
        } catch (SQLException e) {
            JdbcUtils.closeResultSet(rsOI);
            JdbcUtils.closeStatement(psOI);
            psOI = null;
            DataSourceUtils.releaseConnection(conn, dataSource);

            // Not translated; the data is still shown with the default name.
            LOGGER.info("An object name could not be found for dbname='{}', objectid='{}'.  {}", dbName, objectId, e.getLocalizedMessage()); 
        } finally {
            // Also runs after the catch block, so the resources are closed and the connection
            // released a second time.
            JdbcUtils.closeResultSet(rsOI);
            JdbcUtils.closeStatement(psOI);
            DataSourceUtils.releaseConnection(conn, dataSource);
        }

        return objectName;
    }

    /*
     * Convert Sybase db_id to a db name.
     */
    private String getDBName(String dbId, DataSource dataSource) {
        String dbName = dbNames.get(dbId);
        if (dbName != null)
            return dbName;

        String sql = "select db_name(?) dbName";

        Connection conn = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            conn = DataSourceUtils.getConnection(dataSource);
            ps = conn.prepareStatement(sql);
            ps.setInt(1, Integer.parseInt(dbId));
            rs = ps.executeQuery();

            if (rs.next()) {
                dbName = rs.getString("dbName");
            }
        } catch (SQLException e) {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            ps = null;
            DataSourceUtils.releaseConnection(conn, dataSource);
            // Unlike getObjectName, a failure here is thrown, always through the Sybase
            // translator, so it leaves the row handler and ends the procedure call.
            throw MultiDatabaseTypeSQLExceptionTranslator.getExceptionTranslator(DatabaseType.SYBASE).translate(
                    "StatementCallback", sql, e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            JdbcUtils.closeStatement(ps);
            DataSourceUtils.releaseConnection(conn, dataSource);
        }

        return dbName;
    }
}
