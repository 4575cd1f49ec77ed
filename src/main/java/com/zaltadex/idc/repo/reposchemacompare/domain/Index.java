/*
 * Describes one index as a table name, an index name and a map from column position to column
 * name. Equality and hashing look only at the column map, so sets of these objects treat two
 * indexes on the same columns in the same positions as one index, whatever their names. The schema
 * comparison relies on this when it subtracts one set from another.
 */
package com.zaltadex.idc.repo.reposchemacompare.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Index {

    private String tableName;
    private String indexName;
    /**
     * Keys are column positions; the script reader numbers them from 1 in declaration order.
     */
    private Map<Integer, String> columnNames = new HashMap<>();

    public String getTableName() {
        return tableName;
    }

    public Index setTableName(String tableName) {
        this.tableName = tableName;
        return this;
    }

    public String getIndexName() {
        return indexName;
    }

    public Index setIndexName(String indexName) {
        this.indexName = indexName;
        return this;
    }

    public Map<Integer, String> getColumnNames() {
        return columnNames;
    }

    public Index setColumnNames(Map<Integer, String> columnNames) {
        this.columnNames = columnNames;
        return this;
    }

    /**
     * Putting a position that is already used replaces the name stored there.
     */
    public Index addColumnName(int order, String columnName) {
        this.columnNames.put(order, columnName);
        return this;
    }

    /**
     * Table and index names are ignored here; a null column map equals only another null column
     * map.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        Index index = (Index) o;

        if (columnNames == null) {
            return (((Index) o).getColumnNames() == null);
        }
        return getColumnNames().equals(index.getColumnNames());
    }

    /**
     * Hashes the column map alone, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return Objects.hash(columnNames);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " [tableName: " + tableName + ", indexName: " + indexName
               + ", columnNames: " + columnNames + ", tableName: " + tableName + "]";
    }
}
