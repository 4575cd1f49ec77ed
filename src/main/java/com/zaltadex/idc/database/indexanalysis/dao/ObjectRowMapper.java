/*
 * Maps one row to ObjectData by reading OWNER, TABLE_NAME and SIZE_IN_KB, plus ROW_COUNT for table
 * rows or INDEX_NAME for index rows. The database name is fixed when the mapper is built rather
 * than read from the row, and index rows get a row count of zero.
 */
package com.zaltadex.idc.database.indexanalysis.dao;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectData;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class ObjectRowMapper implements RowMapper<ObjectData> {

    private final boolean isTable;
    private final String databaseName;

    /**
     * The constructor is package-private, so only code in this package can create these mappers.
     */
    ObjectRowMapper(String databaseName, boolean isTable) {
        this.databaseName = databaseName;
        this.isTable = isTable;
    }

    @Override
    public ObjectData mapRow(ResultSet rs, int rowNum) throws SQLException {
        String owner = rs.getString("OWNER");
        String tableName = rs.getString("TABLE_NAME");
        long sizeInKb = rs.getLong("SIZE_IN_KB");
        if(isTable) {
            long rowCount = rs.getLong("ROW_COUNT");
            return new ObjectData(databaseName, owner, tableName, null, rowCount, sizeInKb);
        } else {
            String indexName = rs.getString("INDEX_NAME");
            return new ObjectData(databaseName, owner, tableName, indexName, 0, sizeInKb);
        }
    }

}
