/*
 * Shared base for the current-definitions DAOs. It runs the column-key and table-existence
 * lookups, each with a new JdbcTemplate over the caller's DataSource. Subclasses supply the SQL
 * for each lookup through the two abstract query builders, and they implement the remaining
 * interface methods, including fragmentation. Each lookup asks the subclass for a SqlQuery, then
 * runs its text with its bound parameters.
 */
package com.zaltadex.iwc.data.currentdefs.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.idc.database.util.sqlquery.SqlQuery;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.ignite.common.exceptions.DpaException;
import com.zaltadex.ignite.common.exceptions.ExceptionCode;
import com.zaltadex.ignite.common.exceptions.MessageSeverity;
import com.zaltadex.iwc.data.currentdefs.domain.IndexFragmentation;
import com.zaltadex.iwc.data.currentdefs.domain.TableColumnKeyInfo;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.microsoft.sqlserver.jdbc.SQLServerException;
import com.telletix.dpa.rest.HttpStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.UncategorizedSQLException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

public abstract class AbstractCurrentDefinitionsDaoImpl implements CurrentDefinitionsDao {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCurrentDefinitionsDaoImpl.class);

    @Override
    public Map<String, TableColumnKeyInfo> getTableColumnKeyInfoMap(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName) {
        LOGGER.trace("getTableColumnKeyInfoMap(dbType = [{}], monitoredDatabase = [{}], fqTableName = [{}]", monitoredDatabase.getDatabaseType(),
            monitoredDatabase, objectName);
        // The subclass query must return a column_name column and an integer key_bitmap column on
        // each row, since both are read by name below.
        SqlQuery sqlQuery = getTableColumnKeysQuery(objectName, dataSource, monitoredDatabase.getDatabaseType());
        LOGGER.trace("getTableColumnKeyInfoMap(query = [{}], monitoredDatabase = [{}], fqTableName = [{}]", sqlQuery.getQuery(),
            monitoredDatabase, objectName);
        // Filled row by row by the callback. An empty result gives an empty map, and a column name
        // that appears twice keeps the flags from its last row.
        Map<String, TableColumnKeyInfo> tableColumnKeyInfoMap = new HashMap<>();
        new JdbcTemplate(dataSource).query(sqlQuery.getQuery(), sqlQuery.getParameters(), (RowCallbackHandler) rs -> {
            int keyBitmap = rs.getInt("key_bitmap");
            // Only 1, 2 and 3 are recognised. 1 gives (true, false), 2 gives (false, true) and 3
            // gives (true, true); 0 or any other value, such as 4 or 5, gives both false.
            boolean hasKey1 = (keyBitmap == 1) || (keyBitmap == 3);
            boolean hasKey2 = (keyBitmap == 2) || (keyBitmap == 3);
            tableColumnKeyInfoMap.put(rs.getString("column_name"), new TableColumnKeyInfo(
                hasKey1, hasKey2
            ));
        });
        return tableColumnKeyInfoMap;
    }

    @Override
    public boolean checkTableExists(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName) {
        DatabaseType dbType = monitoredDatabase.getDatabaseType();
        LOGGER.trace("checkTableExists(dbType = [{}], monitoredDatabase = [{}], fqTableName = [{}])", dbType, monitoredDatabase, objectName);
        // Unlike the keys query, this builder receives the whole MonitoredDatabase rather than
        // only its type.
        SqlQuery query = getTableExistsQuery(objectName, dataSource, monitoredDatabase);
        LOGGER.trace("checkTableExists(query = [{}], monitoredDatabase = [{}], fqTableData = [{}])", query.getQuery(), monitoredDatabase, objectName);
        try{
            // The query must yield exactly one value convertible to Boolean, and that value is the
            // result.
            return new JdbcTemplate(dataSource).queryForObject(query.getQuery(), query.getParameters(), Boolean.class);
        }catch (UncategorizedSQLException ex){
            // Only a SQL Server driver error with code 916 and SQL state S1000 or S0002 (compared
            // case-insensitively) becomes an INSUFFICIENT_MONITORING_PERMISSIONS DpaException,
            // reported as HTTP 500. Every other uncategorized failure is rethrown unchanged.
            if (ex.getCause() instanceof SQLServerException) {
                SQLServerException sqlServerException = (SQLServerException) ex.getCause();
                if (sqlServerException.getErrorCode() == 916 && ("S1000".equalsIgnoreCase(sqlServerException.getSQLState()) || "S0002".equalsIgnoreCase(sqlServerException.getSQLState())))
                    throw new DpaException(ExceptionCode.INSUFFICIENT_MONITORING_PERMISSIONS, MessageSeverity.ERROR, HttpStatus.INTERNAL_SERVER_ERROR);
            }
            throw ex;
        }
    }

    abstract protected SqlQuery getTableColumnKeysQuery(ObjectName objectName, DataSource dataSource, DatabaseType dbType);

    abstract protected SqlQuery getTableExistsQuery(ObjectName objectName, DataSource dataSource, MonitoredDatabase monitoredDatabase);

    @Override
    abstract public List<IndexFragmentation> getFragmentation(DataSource dataSource, MonitoredDatabase monitoredDatabase, ObjectName objectName, String scanningMode);

}
