package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Fully qualified name of a table; a null database or schema name is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TablePropertiesDTO {
    /**
     * NON_NULL covers every field, so a null tableName is left out of the JSON as well.
     */
    private final String databaseName;
    private final String schemaName;
    private final String tableName;

    public TablePropertiesDTO(String databaseName,
                              String schemaName,
                              String tableName) {
        this.databaseName = databaseName;
        this.schemaName = schemaName;
        this.tableName = tableName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getTableName() {
        return tableName;
    }
}
