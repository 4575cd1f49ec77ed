package com.zaltadex.ignite.common.database;

/**
 * An enum for column data type.
 */
public enum ColumnDataType {
    /**
     * A textual data type.
     */
    TEXTUAL,
    /**
     * A numeric data type.
     */
    NUMERIC
}
