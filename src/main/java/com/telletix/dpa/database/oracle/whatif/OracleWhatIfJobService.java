/*
 * Turns an index recommendation into Oracle CREATE INDEX text, with the surrounding job left to
 * AbstractWhatIfJobService. Every identifier is wrapped in double quotes, and any quote inside it
 * is doubled.
 */
package com.telletix.dpa.database.oracle.whatif;

import com.telletix.dpa.database.whatif.AbstractWhatIfJobService;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Index recommendations for Oracle databases.
 */
public class OracleWhatIfJobService extends AbstractWhatIfJobService {

    @Override
    protected String buildIndexSql(final String indexName, final String database, final String schema, final String table,
                                   final List<String> columns) {
        // When a schema is given, it prefixes both the index and the table. The index name is
        // upper-cased, and because it is quoted, Oracle keeps that case. Example: index ix_a,
        // schema S, table T and columns a, b give CREATE INDEX "S"."IX_A" ON "S"."T" ("a", "b").
        return "CREATE INDEX " + (schema != null ? quote(schema) + "." : "") + quote(indexName.toUpperCase()) + " ON "
                + (schema != null ? quote(schema) + "." : "") + quote(table) + " ("
                + columns.stream().map(OracleWhatIfJobService::quote).collect(Collectors.joining(", ")) + ")";
    }

    private static String quote(final String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }
}
