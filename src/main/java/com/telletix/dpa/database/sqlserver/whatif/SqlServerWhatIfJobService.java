/*
 * Supplies the SQL Server form of the index statement for the what-if index job: a CREATE
 * NONCLUSTERED INDEX with every identifier bracket-quoted.
 */
package com.telletix.dpa.database.sqlserver.whatif;

import com.telletix.dpa.database.whatif.AbstractWhatIfJobService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Index recommendations for SQL Server and Azure SQL databases.
 */
public class SqlServerWhatIfJobService extends AbstractWhatIfJobService {

    @Override
    protected String buildIndexSql(final String indexName, final String database, final String schema, final String table,
                                   final List<String> columns) {
        // Database and schema are optional and each adds a quoted prefix only when non-null:
        // database "sales", schema null and table "orders" give [sales].[orders].
        final String prefix = (database != null ? quote(database) + "." : "") + (schema != null ? quote(schema) + "." : "");
        return "CREATE NONCLUSTERED INDEX " + quote(indexName) + " ON " + prefix + quote(table) + " ("
                + columns.stream().map(SqlServerWhatIfJobService::quote).collect(Collectors.joining(", ")) + ")";
    }

    private static String quote(final String identifier) {
        // Doubling ] escapes it inside brackets, so a]b becomes [a]]b]; a null identifier, such as
        // a null column, throws NullPointerException.
        return "[" + identifier.replace("]", "]]") + "]";
    }
}
