/*
 * Maps each row of a locking query to an ordered list of name/value pairs named by column label.
 * By database type, a session or agent id is put first: AGENT_ID for DB2, Session ID for MySQL and
 * MariaDB, request_session_id for Azure SQL DB. For DB2, four lock columns have their codes turned
 * into text through lookup maps from DB2RealTimeDao. Columns given to setIgnoredColumns are
 * skipped, so that list should be set before mapping starts.
 */
package com.zaltadex.iwc.realtime.dao;

import com.zaltadex.idc.database.domain.DatabaseVersion;
import com.zaltadex.ignite.common.database.DatabaseType;
import com.zaltadex.iwc.database.MonitoredDatabase;
import com.zaltadex.iwc.realtime.RealTimeNameValuePair;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.RowMapper;

/**
 * Row mapper for locking results.
 *
 */
class LockingRowMapper implements RowMapper<List<RealTimeNameValuePair>> {
    /**
     * Read once from the first mapped row, so an instance should map only one result set.
     */
    private ResultSetMetaData rsmd = null;

    /* information used to handle DB2 specific data */
    private DatabaseType dbType;
    private DatabaseVersion dbVersion;

    /**
     * Empty by default; a null argument keeps the current list.
     */
    private List<String> ignoredColumns = Collections.emptyList();
    
    LockingRowMapper(MonitoredDatabase database) {
        dbType = database.getDatabaseType();
        dbVersion = database.getDatabaseVersion();
    }

    void setIgnoredColumns(List<String> ignoredColumns) {
        if (ignoredColumns != null) {
            this.ignoredColumns = ignoredColumns;
        }
    }

    @Override
    public List<RealTimeNameValuePair> mapRow(ResultSet rs, int rowNum) throws SQLException {
        if (null == rsmd)
            rsmd = rs.getMetaData();

        int colCnt = rsmd.getColumnCount();
        List<RealTimeNameValuePair> row = new ArrayList<RealTimeNameValuePair>();

        boolean isDB2 = (DatabaseType.DB2 == dbType);

        if (isDB2) {
            String agentId = rs.getString("AGENT_ID");
            row.add(new RealTimeNameValuePair("AGENT_ID", agentId));
        } else if ((DatabaseType.MYSQL == dbType) || (DatabaseType.MARIADB == dbType)) {
            String sessionId = rs.getString("Session ID");
            row.add(new RealTimeNameValuePair("Session ID", sessionId));
        } else if ((DatabaseType.AZURESQLDB == dbType)) {
            String requestSessionId = rs.getString("request_session_id");
            row.add(new RealTimeNameValuePair("request_session_id", requestSessionId));
        }

        // Stay empty except for DB2; they are fetched again for each row, and the mode and object
        // type maps depend on the database version.
        Map<String, String> db2LockModesMap = Collections.<String, String>emptyMap();
        Map<String, String> db2LockObjectTypesMap = Collections.<String, String>emptyMap();
        Map<String, String> db2LockStatusMap = Collections.<String, String>emptyMap();
        Map<String, String> db2LockAttributesMap = Collections.<String, String>emptyMap();

        if (isDB2) {
            db2LockModesMap = DB2RealTimeDao.getDb2LockModesMap(dbVersion);
            db2LockObjectTypesMap = DB2RealTimeDao.getDb2LockObjectTypesMap(dbVersion);
            db2LockStatusMap = DB2RealTimeDao.getDb2LockStatusMap();
            db2LockAttributesMap = DB2RealTimeDao.getDb2LockAttributesMap();
        }

        // Don't start at zero, rs column index starts at 1
        for (int i = 1; i < colCnt + 1; i++) {
            // Uses labels, so column aliases in the query become the pair names; the ignored list
            // is matched case-sensitively against them.
            String colName = rsmd.getColumnLabel(i);

            // Ignored columns get no pair at all, but this does not remove the id pair added
            // before the loop.
            if (ignoredColumns.contains(colName)) {
                continue;
            }

            String colVal = rs.getString(i);

            // This is DB2 specific
            if (isDB2) {
                // DB2 column names are matched case-insensitively.
                if ("LOCK_MODE".equalsIgnoreCase(colName)) {
                    colVal = getColumnValueFromMap(rs, i, db2LockModesMap);
                } else if ("LOCK_OBJECT_TYPE".equalsIgnoreCase(colName)) {
                    colVal = getColumnValueFromMap(rs, i, db2LockObjectTypesMap);
                } else if ("LOCK_STATUS".equalsIgnoreCase(colName)) {
                    colVal = getColumnValueFromMap(rs, i, db2LockStatusMap);
                } else if ("LOCK_ATTRIBUTES".equalsIgnoreCase(colName)) {
                    colVal = getColumnValueFromMap(rs, i, db2LockAttributesMap);
                }
            }

            row.add(new RealTimeNameValuePair(colName, colVal));
        }

        return row;
    }

    /*
     * Helper method for translating IDs into strings for DB2 IDs.
     */
    private String getColumnValueFromMap(ResultSet rs, int colIndex, Map<String, String> map) throws SQLException {
        // A code missing from the map is kept as the raw value, for example a lock mode code that
        // this version's map does not hold.
        String colVal = rs.getString(colIndex);

        String result = map.get(colVal);
        if (result == null) {
            result = colVal;
        }

        return result;
    }
}
