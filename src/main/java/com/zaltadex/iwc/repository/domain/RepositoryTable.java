/*
 * Immutable record of one repository table's name, size and row count. Jackson builds it through
 * the @JsonCreator constructor from the JSON properties tableName, size and rows.
 */
package com.zaltadex.iwc.repository.domain;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Represents a table used within the Repository.
 */
public class RepositoryTable {

    private final String tableName;
    private final long size;
    private final long rows;

    @JsonCreator
    public RepositoryTable(@JsonProperty("tableName") String tableName, @JsonProperty("size") long size, @JsonProperty("rows") long rows ) {
        this.tableName = tableName;
        this.size = size;
        this.rows = rows;
    }

    public String getTableName() {
        return tableName;
    }

    public long getSize() {
        return size;
    }

    public long getRows() {
        return rows;
    }

    @Override
    public String toString() {
        // The output is prefixed RepositoryTableInfo, not the class name, so log searches must use
        // that prefix.
        return "RepositoryTableInfo{" +
                "tableName='" + tableName + '\'' +
                ", size=" + size +
                ", rows=" + rows +
                '}';
    }
}
