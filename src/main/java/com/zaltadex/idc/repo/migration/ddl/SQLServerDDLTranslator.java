/*
 * Adapts DDL generation to SQL Server: identifiers are wrapped in square brackets, the catalog is
 * the repository database name, strings are joined with "+", and DROP INDEX statements need the
 * table name.
 */
package com.zaltadex.idc.repo.migration.ddl;

import org.springframework.util.StringUtils;

/**
 * DDL translator for SQL Server repositories.
 */
public class SQLServerDDLTranslator extends DDLTranslator {

    public SQLServerDDLTranslator() {
    }

    /** Catalog is repository DB. */
    public String getCatalog() {
        return getRepositoryProperties().getDatabaseName();
    }

    /**
     * A blank or null schema yields only the bracketed table, so ("dbo", "T") gives "[dbo].[T]"
     * and (null, "T") gives "[T]".
     */
    public String escapeTableName(String schema, String tableName) {
        if (!StringUtils.hasText(schema)) {
            return "[" + tableName + "]";
        }
        return "[" + schema + "].[" + tableName + "]";
    }

    public String escapeColumnName(String columnName) {
        return "[" + columnName + "]";
    }

    public boolean dropIndexRequiresTableName() {
        return true;
    }

    public String sqlConcatenate(String leftsql, String rightsql) {
        return leftsql + " + " + rightsql;
    }
}
