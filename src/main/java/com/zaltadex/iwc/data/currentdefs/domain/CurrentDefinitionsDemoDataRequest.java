package com.zaltadex.iwc.data.currentdefs.domain;

import com.zaltadex.idc.database.indexanalysis.domain.ObjectName;
import com.zaltadex.iwc.demo.DemoDataRequest;

/**
 * A POJO that represents a demo data request for the current definitions of a table.
 *
 */
public class CurrentDefinitionsDemoDataRequest implements DemoDataRequest {

    /** The database ID of the table. */
    private final String dbId;

    /** The database name of the table. */
    private final String databaseName;

    /** The schema of the table. */
    private final String schemaName;

    /** The name of the table. */
    private final String tableName;

    /**
     * An absent database name becomes null but an absent schema becomes an empty string, so the
     * two fields reach toFileNameItems differently.
     */
    public CurrentDefinitionsDemoDataRequest(final String dbId, final ObjectName tableObjName) {
        this.dbId = dbId;
        this.databaseName = tableObjName.getDatabaseName().orElse(null);
        this.schemaName = tableObjName.getSchemaName().orElse("");
        this.tableName = tableObjName.getTableName();
    }

    public String getDbId() {
        return dbId;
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

    @Override
    public String[] toFileNameItems() {
        // The order is dbId, database, schema, table; reordering changes the resulting file name
        // items, and databaseName may be null here.
        return new String[] { dbId, databaseName, schemaName, tableName };
    }
}
