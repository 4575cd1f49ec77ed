/*
 * Immutable identifier of an index by database, schema, index name and table name, with no
 * behaviour beyond the getters.
 */
package com.zaltadex.iwc.rest.internal.indexanalysis.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Jackson leaves out any of the four names that is null, so consumers must treat each key as
 * optional rather than expect an explicit null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class IndexObjectDTO {
    private final String databaseName;
    private final String schemaName;
    private final String indexName;
    private final String tableName;

    public IndexObjectDTO(String databaseName,
                          String schemaName,
                          String indexName,
                          String tableName) {
        this.databaseName = databaseName;
        this.schemaName = schemaName;
        this.indexName = indexName;
        this.tableName = tableName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getTableName() {
        return tableName;
    }
}
